// Stand-in for the game's bees-in-a-hive component (net.minecraft.world.item.component.Bees).
package net.minecraft.world.item.component;

/**
 * Holds no bees; the game's lists hive occupants.
 */
public final class Bees {
    public static final Bees EMPTY = new Bees();

    private Bees() {}
}
