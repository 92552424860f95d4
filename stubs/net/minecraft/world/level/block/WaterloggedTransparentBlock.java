// Stand-in for the game's waterloggable glass-like block (net.minecraft.world.level.block.WaterloggedTransparentBlock).
package net.minecraft.world.level.block;

public class WaterloggedTransparentBlock extends TransparentBlock {
}
