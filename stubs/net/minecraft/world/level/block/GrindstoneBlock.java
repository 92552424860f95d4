// Stand-in for the game's grindstone block (net.minecraft.world.level.block.GrindstoneBlock).
package net.minecraft.world.level.block;

public class GrindstoneBlock extends Block {
}
