// Stand-in for the game's cushion item (net.minecraft.world.item.CushionItem).
package net.minecraft.world.item;

public class CushionItem extends Item {
    public CushionItem(Item.Properties properties) {
        super(properties);
    }
}
