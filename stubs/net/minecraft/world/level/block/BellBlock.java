// Stand-in for the game's bell block (net.minecraft.world.level.block.BellBlock).
package net.minecraft.world.level.block;

public class BellBlock extends Block implements EntityBlock {
}
