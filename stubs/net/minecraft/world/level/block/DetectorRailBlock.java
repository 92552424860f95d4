// Stand-in for the game's detector rail (net.minecraft.world.level.block.DetectorRailBlock).
package net.minecraft.world.level.block;

public class DetectorRailBlock extends Block {
}
