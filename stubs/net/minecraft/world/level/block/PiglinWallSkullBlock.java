// Stand-in for the game's piglin wall head block (net.minecraft.world.level.block.PiglinWallSkullBlock).
package net.minecraft.world.level.block;

public class PiglinWallSkullBlock extends WallSkullBlock {
    public PiglinWallSkullBlock() {
        super(SkullBlock.Types.PIGLIN);
    }
}
