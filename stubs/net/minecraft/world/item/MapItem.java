// Stand-in for the game's filled map item (net.minecraft.world.item.MapItem).
package net.minecraft.world.item;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }
}
