// Stand-in for the game's bow item (net.minecraft.world.item.BowItem).
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
