// Stand-in for the game's dead coral fan block (net.minecraft.world.level.block.BaseCoralFanBlock).
package net.minecraft.world.level.block;

public class BaseCoralFanBlock extends BaseCoralPlantTypeBlock {
}
