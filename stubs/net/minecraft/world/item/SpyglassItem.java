// Stand-in for the game's spyglass item (net.minecraft.world.item.SpyglassItem).
package net.minecraft.world.item;

/**
 * Cannot be used to zoom, unlike the game's.
 */
public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties);
    }
}
