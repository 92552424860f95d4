// Stand-in for the game's loot table a container is filled from component (net.minecraft.world.item.component.SeededContainerLoot); only its presence is read.
package net.minecraft.world.item.component;

public final class SeededContainerLoot {
    private SeededContainerLoot() {}
}
