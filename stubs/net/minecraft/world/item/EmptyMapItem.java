// Stand-in for the game's empty map item (net.minecraft.world.item.EmptyMapItem).
package net.minecraft.world.item;

public class EmptyMapItem extends Item {
    public EmptyMapItem(Item.Properties properties) {
        super(properties);
    }
}
