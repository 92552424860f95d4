// Stand-in for the game's barrier block (net.minecraft.world.level.block.BarrierBlock).
package net.minecraft.world.level.block;

public class BarrierBlock extends Block {
}
