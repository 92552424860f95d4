package de.raldaro.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Marks maps handed out by quests. The custom-data key {@code village_quest_map} is also how a
 * personal reset recognises them.
 */
public final class QuestMapHelper {
    private static final String KEY = "village_quest_map";

    private QuestMapHelper() {
    }

    public static void tag(ItemStack stack, String marker) {
        // One key holds one marker, so tagging again overwrites the earlier marker.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(KEY, marker));
    }

    public static boolean isTagged(ItemStack stack, String marker) {
        // An empty stack never matches. Otherwise only the exact marker string matches.
        return !stack.isEmpty() && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr(KEY, "").equals(marker);
    }
}
