// Stand-in for the game's standing skull block (net.minecraft.world.level.block.SkullBlock) and its skull types.
package net.minecraft.world.level.block;

public class SkullBlock extends AbstractSkullBlock {
    public SkullBlock(SkullBlock.Type type) {
        super(type);
    }

    /** A kind of head. */
    public interface Type {
    }

    /** The game's heads. */
    public enum Types implements Type {
        SKELETON,
        WITHER_SKELETON,
        PLAYER,
        ZOMBIE,
        CREEPER,
        PIGLIN,
        DRAGON
    }
}
