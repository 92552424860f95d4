// Stand-in for the game's wall torch block (net.minecraft.world.level.block.WallTorchBlock).
package net.minecraft.world.level.block;

public class WallTorchBlock extends TorchBlock {
}
