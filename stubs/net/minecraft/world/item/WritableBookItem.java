// Stand-in for the game's book and quill item (net.minecraft.world.item.WritableBookItem).
package net.minecraft.world.item;

/**
 * Opens no editing screen, unlike the game's.
 */
public class WritableBookItem extends Item {
    public WritableBookItem(Item.Properties properties) {
        super(properties);
    }
}
