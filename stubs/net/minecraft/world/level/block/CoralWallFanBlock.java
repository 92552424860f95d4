// Stand-in for the game's living coral wall fan block (net.minecraft.world.level.block.CoralWallFanBlock): decays into its dead block.
package net.minecraft.world.level.block;

public class CoralWallFanBlock extends BaseCoralWallFanBlock {
    private final Block deadBlock;

    public CoralWallFanBlock(Block deadBlock) {
        this.deadBlock = deadBlock;
    }
}
