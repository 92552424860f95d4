// Stand-in for the game's menu of the player's own inventory (net.minecraft.world.inventory.InventoryMenu), in the game's slot order.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Slot 0 is the crafting result, 1-4 the 2x2 crafting grid, 5-8 armour (head to feet), 9-35 the
 * main inventory, 36-44 the hotbar and 45 the offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        // Nothing ever fills this result slot from the grid, unlike the game's crafting.
        addSlot(new Slot(new SimpleContainer(1), 0));
        SimpleContainer craftSlots = new SimpleContainer(4);
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(craftSlots, i));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i));
        }
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(inventory, i));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND));
    }
}
