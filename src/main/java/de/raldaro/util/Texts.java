package de.raldaro.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Small text builders shared by quest messages. */
public final class Texts {
    private Texts() {
    }

    /** A completed quest's title: a check mark and the title, in the given colour. */
    public static Component completedTitle(Component title, ChatFormatting color) {
        // The colour is applied to the whole line, the check mark and the title alike.
        return Component.literal("\u2714 ").append(title.copy()).withStyle(color);
    }
}
