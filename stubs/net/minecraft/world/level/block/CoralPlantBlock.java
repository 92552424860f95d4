// Stand-in for the game's living coral plant block (net.minecraft.world.level.block.CoralPlantBlock): decays into its dead block.
package net.minecraft.world.level.block;

public class CoralPlantBlock extends BaseCoralPlantTypeBlock {
    private final Block deadBlock;

    public CoralPlantBlock(Block deadBlock) {
        this.deadBlock = deadBlock;
    }
}
