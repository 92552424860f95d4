/*
 * Geometry and timing helpers for speech bubbles, in unscaled GUI units that NpcSpeechHud later
 * scales.
 */
package de.raldaro.client.hud;

/** Shared projected speech-bubble geometry. */
public final class NpcSpeechLayout {
    public static final int WIDTH = 208;
    public static final int LINES = 4;
    public static final int BODY_Y = 23;
    public static final int LINE_STEP = 10;
    public static final int TAIL = 10;
    public static final int BORDER = 8;

    private NpcSpeechLayout() {
    }

    /**
     * Gives 0.75 up to 3 blocks, then 0.75 × 3 / distance, so 0.375 at 6 blocks; beyond 16 or for
     * invalid input it gives 0, which the caller skips.
     */
    public static float scale(double distance) {
        if (!Double.isFinite(distance) || distance < 0.0 || distance > 16.0) return 0.0F;
        return (float) (0.75 * Math.min(1.0, 3.0 / Math.max(3.0, distance)));
    }

    public static int height(int shown, boolean paged) {
        // For example, 4 lines with paging: 23 + 40 + 6 + 12 + 8 + 10 = 99.
        return BODY_Y + Math.max(1, shown) * LINE_STEP + 6 + (paged ? 12 : 0) + BORDER + TAIL;
    }

    public static int page(int lines, long elapsed, int duration) {
        int pages = Math.max(1, (lines + LINES - 1) / LINES);
        // Splits the duration evenly across pages; 9 lines, duration 90 and elapsed 45 give page 1
        // of 0..2.
        return (int) Math.min(pages - 1, Math.max(0L, elapsed) * pages / Math.max(1, duration));
    }

    public static String body(String speaker, String line) {
        String prefix = speaker + ": ";
        return line.startsWith(prefix) ? line.substring(prefix.length()) : line;
    }
}
