// Stand-in for the game's ender chest of a player (net.minecraft.world.inventory.PlayerEnderChestContainer): 27 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
