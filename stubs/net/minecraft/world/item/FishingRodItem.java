// Stand-in for the game's fishing rod item (net.minecraft.world.item.FishingRodItem).
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
