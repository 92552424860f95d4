// Stand-in for the game's bucket item (net.minecraft.world.item.BucketItem).
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
