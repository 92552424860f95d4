// Stand-in for the game's lightning rod (net.minecraft.world.level.block.LightningRodBlock).
package net.minecraft.world.level.block;

public class LightningRodBlock extends Block {
}
