// Stand-in for the game's font (net.minecraft.client.gui.Font): a plain fixed-width measure and a word-wrapping line splitter.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Every code point is this many pixels wide, spacing included. */
    private static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Each code point counts 6 px, formatting codes too; the game sums per-glyph widths.
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    /** Splits the text at line breaks, then wraps each line at spaces to at most maxWidth (long words are cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> result = new ArrayList<>();
        int maxChars = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            for (String line : wrap(paragraph, maxChars)) {
                // Styles are dropped here.
                result.add(() -> line);
            }
        }
        return result;
    }

    private static List<String> wrap(String paragraph, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ", -1)) {
            int lineChars = line.codePointCount(0, line.length());
            int wordChars = word.codePointCount(0, word.length());
            if (lineChars > 0 && lineChars + 1 + wordChars > maxChars) {
                lines.add(line.toString());
                line.setLength(0);
                lineChars = 0;
            }
            if (lineChars > 0) line.append(' ');
            // A word longer than a whole line is cut into line-sized pieces.
            while (word.codePointCount(0, word.length()) > maxChars) {
                int cut = word.offsetByCodePoints(0, maxChars);
                lines.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
