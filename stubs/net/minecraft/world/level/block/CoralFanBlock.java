// Stand-in for the game's living coral fan block (net.minecraft.world.level.block.CoralFanBlock): decays into its dead block.
package net.minecraft.world.level.block;

public class CoralFanBlock extends BaseCoralFanBlock {
    private final Block deadBlock;

    public CoralFanBlock(Block deadBlock) {
        this.deadBlock = deadBlock;
    }
}
