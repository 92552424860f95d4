// Stand-in for the game's shears item (net.minecraft.world.item.ShearsItem).
package net.minecraft.world.item;

/**
 * No shearing or mining speed, unlike the game's shears.
 */
public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
