// Stand-in for the game's dead coral wall fan block (net.minecraft.world.level.block.BaseCoralWallFanBlock).
package net.minecraft.world.level.block;

public class BaseCoralWallFanBlock extends BaseCoralFanBlock {
}
