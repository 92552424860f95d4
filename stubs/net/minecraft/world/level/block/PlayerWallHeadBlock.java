// Stand-in for the game's player wall head block (net.minecraft.world.level.block.PlayerWallHeadBlock).
package net.minecraft.world.level.block;

public class PlayerWallHeadBlock extends WallSkullBlock {
    public PlayerWallHeadBlock() {
        super(SkullBlock.Types.PLAYER);
    }
}
