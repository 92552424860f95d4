// Stand-in for the game's redstone dust block (net.minecraft.world.level.block.RedstoneWireBlock).
package net.minecraft.world.level.block;

public class RedstoneWireBlock extends Block {
}
