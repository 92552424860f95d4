// Stand-in for the game's dye item (net.minecraft.world.item.DyeItem).
package net.minecraft.world.item;

public class DyeItem extends Item {
    public DyeItem(Item.Properties properties) {
        super(properties);
    }
}
