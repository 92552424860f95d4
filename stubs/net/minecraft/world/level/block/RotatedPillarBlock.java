// Stand-in for the game's pillar block (logs) (net.minecraft.world.level.block.RotatedPillarBlock).
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends Block {
}
