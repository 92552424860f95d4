// Stand-in for the game's minecart item (net.minecraft.world.item.MinecartItem).
package net.minecraft.world.item;

/**
 * Places no minecart on a rail, unlike the game's.
 */
public class MinecartItem extends Item {
    public MinecartItem(Item.Properties properties) {
        super(properties);
    }
}
