// Stand-in for the game's dead coral plant block (net.minecraft.world.level.block.BaseCoralPlantBlock).
package net.minecraft.world.level.block;

public class BaseCoralPlantBlock extends BaseCoralPlantTypeBlock {
}
