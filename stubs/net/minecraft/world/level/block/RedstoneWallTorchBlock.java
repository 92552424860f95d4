// Stand-in for the game's redstone wall torch block (net.minecraft.world.level.block.RedstoneWallTorchBlock).
package net.minecraft.world.level.block;

public class RedstoneWallTorchBlock extends RedstoneTorchBlock {
}
