// Stand-in for the game's target block (net.minecraft.world.level.block.TargetBlock).
package net.minecraft.world.level.block;

public class TargetBlock extends Block {
}
