// Stand-in for the game's torch block (net.minecraft.world.level.block.TorchBlock).
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
}
