// Stand-in for the game's stained glass block (net.minecraft.world.level.block.StainedGlassBlock).
package net.minecraft.world.level.block;

public class StainedGlassBlock extends TransparentBlock {
}
