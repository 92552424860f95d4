// Stand-in for the game's carrot or fungus on a stick item (net.minecraft.world.item.FoodOnAStickItem).
package net.minecraft.world.item;

public class FoodOnAStickItem extends Item {
    public FoodOnAStickItem(Item.Properties properties) {
        super(properties);
    }
}
