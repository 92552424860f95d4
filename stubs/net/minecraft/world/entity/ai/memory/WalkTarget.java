// Stand-in for the game's walk target memory value (net.minecraft.world.entity.ai.memory.WalkTarget).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

/**
 * The game's walk target holds a position tracker, not a block position.
 */
public record WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
}
