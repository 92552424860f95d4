// Stand-in for the game's consumable component (net.minecraft.world.item.component.Consumable): what happens when the item is eaten or drunk.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * Only effects; the game's also has use time, animation and sound.
 */
public record Consumable(List<ConsumeEffect> onConsumeEffects) {
    public Consumable {
        onConsumeEffects = List.copyOf(onConsumeEffects);
    }
}
