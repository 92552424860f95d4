// Stand-in for the game's ink sac item (net.minecraft.world.item.InkSacItem).
package net.minecraft.world.item;

public class InkSacItem extends Item {
    public InkSacItem(Item.Properties properties) {
        super(properties);
    }
}
