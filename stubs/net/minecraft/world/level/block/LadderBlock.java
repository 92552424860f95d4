// Stand-in for the game's ladder (net.minecraft.world.level.block.LadderBlock).
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
}
