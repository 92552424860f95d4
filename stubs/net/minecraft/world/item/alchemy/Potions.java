// Stand-in for the game's potion constants (net.minecraft.world.item.alchemy.Potions), registered in BuiltInRegistries.POTION:
// the potions the mod names.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these three potions are registered here, unlike the game.
 */
public final class Potions {
    private Potions() {}

    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing");
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness");

    private static Holder<Potion> register(String name) {
        return BuiltInRegistries.POTION.wrapAsHolder(
                Registry.register(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), new Potion()));
    }
}
