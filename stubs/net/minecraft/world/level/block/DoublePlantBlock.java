// Stand-in for the game's two-block-tall plant (net.minecraft.world.level.block.DoublePlantBlock).
package net.minecraft.world.level.block;

public class DoublePlantBlock extends Block {
}
