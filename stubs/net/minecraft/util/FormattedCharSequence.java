// Stand-in for the game's drawable text line (net.minecraft.util.FormattedCharSequence): here just its plain text.
package net.minecraft.util;

/**
 * The game's interface has no text() and feeds styled characters to a sink instead.
 */
public interface FormattedCharSequence {
    /** The plain text of the line, for whoever records what was drawn. */
    String text();
}
