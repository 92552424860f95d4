// Stand-in for the game's lead item (net.minecraft.world.item.LeadItem).
package net.minecraft.world.item;

/**
 * Attaches no leashes, unlike the game's lead.
 */
public class LeadItem extends Item {
    public LeadItem(Item.Properties properties) {
        super(properties);
    }
}
