// Stand-in for the game's consume effect that clears all status effects (net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect).
package net.minecraft.world.item.consume_effects;

public record ClearAllStatusEffectsConsumeEffect() implements ConsumeEffect {
}
