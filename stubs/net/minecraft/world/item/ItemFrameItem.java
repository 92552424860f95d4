// Stand-in for the game's item frame item (net.minecraft.world.item.ItemFrameItem).
package net.minecraft.world.item;

public class ItemFrameItem extends HangingEntityItem {
    public ItemFrameItem(Item.Properties properties) {
        super(properties);
    }
}
