// Stand-in for the game's map data (net.minecraft.world.level.saveddata.maps.MapItemSavedData).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public final class MapItemSavedData {
    private MapItemSavedData() {}

    /** Map markers only show: the stand-in adds none. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String type, Holder<MapDecorationType> decoration) {
    }
}
