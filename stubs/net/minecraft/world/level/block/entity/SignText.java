// Stand-in for the game's text of one sign side (net.minecraft.world.level.block.entity.SignText).
package net.minecraft.world.level.block.entity;

public final class SignText {
    public static final SignText EMPTY = new SignText();

    private SignText() {}
}
