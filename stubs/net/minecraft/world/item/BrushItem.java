// Stand-in for the game's brush item (net.minecraft.world.item.BrushItem).
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Item.Properties properties) {
        super(properties);
    }
}
