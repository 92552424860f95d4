// Stand-in for the game's glass bottle item (net.minecraft.world.item.BottleItem).
package net.minecraft.world.item;

public class BottleItem extends Item {
    public BottleItem(Item.Properties properties) {
        super(properties);
    }
}
