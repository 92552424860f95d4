// Stand-in for the game's sweet berry bush block (net.minecraft.world.level.block.SweetBerryBushBlock).
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block implements BonemealableBlock {
}
