// Stand-in for the game's bars and panes (net.minecraft.world.level.block.IronBarsBlock).
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
}
