// Stand-in for the game's glow ink sac item (net.minecraft.world.item.GlowInkSacItem).
package net.minecraft.world.item;

public class GlowInkSacItem extends Item {
    public GlowInkSacItem(Item.Properties properties) {
        super(properties);
    }
}
