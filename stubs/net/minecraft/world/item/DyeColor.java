// Stand-in for the game's sixteen dye colours (net.minecraft.world.item.DyeColor).
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    /** The colour's id word, e.g. "light_blue". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
