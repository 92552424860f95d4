// Stand-in for the game's egg item (net.minecraft.world.item.EggItem).
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Item.Properties properties) {
        super(properties);
    }
}
