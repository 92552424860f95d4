// Stand-in for the game's effect of eating or drinking an item (net.minecraft.world.item.consume_effects.ConsumeEffect).
package net.minecraft.world.item.consume_effects;

public interface ConsumeEffect {
}
