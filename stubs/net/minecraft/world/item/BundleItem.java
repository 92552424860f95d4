// Stand-in for the game's bundle item (net.minecraft.world.item.BundleItem).
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Item.Properties properties) {
        super(properties);
    }
}
