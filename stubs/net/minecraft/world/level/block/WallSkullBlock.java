// Stand-in for the game's wall skull block (net.minecraft.world.level.block.WallSkullBlock).
package net.minecraft.world.level.block;

public class WallSkullBlock extends AbstractSkullBlock {
    public WallSkullBlock(SkullBlock.Type type) {
        super(type);
    }
}
