// Stand-in for the game's wither skeleton skull block (net.minecraft.world.level.block.WitherSkullBlock).
package net.minecraft.world.level.block;

public class WitherSkullBlock extends SkullBlock {
    public WitherSkullBlock() {
        super(SkullBlock.Types.WITHER_SKELETON);
    }
}
