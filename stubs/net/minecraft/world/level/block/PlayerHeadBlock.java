// Stand-in for the game's player head block (net.minecraft.world.level.block.PlayerHeadBlock).
package net.minecraft.world.level.block;

public class PlayerHeadBlock extends SkullBlock {
    public PlayerHeadBlock() {
        super(SkullBlock.Types.PLAYER);
    }
}
