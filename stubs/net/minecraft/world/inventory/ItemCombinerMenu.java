// Stand-in for the game's two-input menus such as anvil and smithing table (net.minecraft.world.inventory.ItemCombinerMenu).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final Container inputSlots;

    protected ItemCombinerMenu(int inputCount) {
        this.inputSlots = new SimpleContainer(inputCount);
        for (int i = 0; i < inputCount; i++) {
            addSlot(new Slot(inputSlots, i));
        }
    }
}
