// Stand-in for the game's written book item (net.minecraft.world.item.WrittenBookItem).
package net.minecraft.world.item;

/**
 * Opens no book on use, unlike the game's.
 */
public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }
}
