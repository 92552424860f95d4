// Stand-in for the game's head and skull blocks (net.minecraft.world.level.block.AbstractSkullBlock), of one skull type.
package net.minecraft.world.level.block;

public abstract class AbstractSkullBlock extends Block implements EntityBlock {
    private final SkullBlock.Type type;

    protected AbstractSkullBlock(SkullBlock.Type type) {
        this.type = type;
    }

    public SkullBlock.Type getType() {
        return type;
    }
}
