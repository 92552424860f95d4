// Stand-in for the game's chat formatting codes (net.minecraft.ChatFormatting): the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF),
    DARK_GRAY(0x555555),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** RGB colour, or null for a non-colour format. */
    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
