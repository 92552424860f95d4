// Stand-in for the game's consume effect that removes some status effects (net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect).
package net.minecraft.world.item.consume_effects;

public record RemoveStatusEffectsConsumeEffect() implements ConsumeEffect {
}
