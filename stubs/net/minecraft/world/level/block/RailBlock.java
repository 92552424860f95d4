// Stand-in for the game's rail (net.minecraft.world.level.block.RailBlock).
package net.minecraft.world.level.block;

public class RailBlock extends Block {
}
