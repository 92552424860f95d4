// Stand-in for the game's filled map item (net.minecraft.world.item.MapItem).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    /** A filled map; its picture and map data only show, so the stand-in keeps none. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking) {
        // Ignores every argument; the game's stack carries a map id.
        return new ItemStack(Items.FILLED_MAP);
    }

    /** Only draws the map's picture: nothing here. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
