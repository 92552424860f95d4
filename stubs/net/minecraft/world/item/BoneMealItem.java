// Stand-in for the game's bone meal item (net.minecraft.world.item.BoneMealItem).
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }
}
