// Stand-in for the game's painting and frame item (net.minecraft.world.item.HangingEntityItem).
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    public HangingEntityItem(Item.Properties properties) {
        super(properties);
    }
}
