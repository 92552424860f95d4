// Stand-in for the game's compass item (net.minecraft.world.item.CompassItem).
package net.minecraft.world.item;

public class CompassItem extends Item {
    public CompassItem(Item.Properties properties) {
        super(properties);
    }
}
