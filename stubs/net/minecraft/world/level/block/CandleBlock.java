// Stand-in for the game's candle block (net.minecraft.world.level.block.CandleBlock).
package net.minecraft.world.level.block;

public class CandleBlock extends Block {
}
