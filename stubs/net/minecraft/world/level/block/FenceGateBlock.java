// Stand-in for the game's fence gate (net.minecraft.world.level.block.FenceGateBlock).
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
