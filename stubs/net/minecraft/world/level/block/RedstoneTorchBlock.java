// Stand-in for the game's redstone torch block (net.minecraft.world.level.block.RedstoneTorchBlock).
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends Block {
}
