// Stand-in for the game's loaded crossbow projectiles component (net.minecraft.world.item.component.ChargedProjectiles).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    /**
     * Here only EMPTY exists, unlike the game's class.
     */
    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
