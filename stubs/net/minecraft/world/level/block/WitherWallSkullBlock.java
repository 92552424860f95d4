// Stand-in for the game's wither skeleton wall skull block (net.minecraft.world.level.block.WitherWallSkullBlock).
package net.minecraft.world.level.block;

public class WitherWallSkullBlock extends WallSkullBlock {
    public WitherWallSkullBlock() {
        super(SkullBlock.Types.WITHER_SKELETON);
    }
}
