// Stand-in for the game's dead coral plant-type block (net.minecraft.world.level.block.BaseCoralPlantTypeBlock).
package net.minecraft.world.level.block;

public class BaseCoralPlantTypeBlock extends Block {
}
