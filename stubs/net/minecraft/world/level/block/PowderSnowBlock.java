// Stand-in for the game's powder snow block (net.minecraft.world.level.block.PowderSnowBlock).
package net.minecraft.world.level.block;

public class PowderSnowBlock extends Block {
}
