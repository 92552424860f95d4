// Stand-in for the game's consume effect that plays a sound (net.minecraft.world.item.consume_effects.PlaySoundConsumeEffect).
package net.minecraft.world.item.consume_effects;

public record PlaySoundConsumeEffect() implements ConsumeEffect {
}
