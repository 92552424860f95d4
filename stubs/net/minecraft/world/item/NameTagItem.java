// Stand-in for the game's name tag item (net.minecraft.world.item.NameTagItem).
package net.minecraft.world.item;

/**
 * Names no entity, unlike the game's name tag.
 */
public class NameTagItem extends Item {
    public NameTagItem(Item.Properties properties) {
        super(properties);
    }
}
