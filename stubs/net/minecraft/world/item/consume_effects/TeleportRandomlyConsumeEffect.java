// Stand-in for the game's consume effect that teleports the eater (net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect).
package net.minecraft.world.item.consume_effects;

public record TeleportRandomlyConsumeEffect() implements ConsumeEffect {
}
