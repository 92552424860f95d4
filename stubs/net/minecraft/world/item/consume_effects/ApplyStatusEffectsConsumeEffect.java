// Stand-in for the game's consume effect that gives status effects (net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect).
package net.minecraft.world.item.consume_effects;

public record ApplyStatusEffectsConsumeEffect() implements ConsumeEffect {
}
