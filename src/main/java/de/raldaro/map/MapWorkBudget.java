/*
 * Rations per-tick work: begin(now) resets the sample, tile and disk-read counters whenever the
 * tick changes. After that, sample allows 384 calls per tick, tile 3 and diskRead 1. upload is
 * paced across ticks instead, allowing at most one every UPLOAD_INTERVAL ticks.
 */
package de.raldaro.map;

/** Per-tick caps on sampling, tile work, disk reads and uploads. */
public final class MapWorkBudget {
    public static final int SAMPLES = 384;
    public static final int TILES = 3;
    public static final int UPLOAD_INTERVAL = 4;

    private long tick = Long.MIN_VALUE;
    private long lastUpload = Long.MIN_VALUE;
    private int samples;
    private int tiles;
    private int reads;

    public void begin(long now) {
        if (now != tick) {
            // If the tick goes backwards, upload pacing is cleared; otherwise uploads would stay
            // blocked until the old tick was passed.
            if (now < tick) lastUpload = Long.MIN_VALUE;
            tick = now;
            reads = tiles = samples = 0;
        }
    }

    /**
     * With post-increment, the first SAMPLES calls return true and later calls keep counting but
     * return false.
     */
    public boolean sample() { return samples++ < SAMPLES; }
    public boolean tile() { return tiles++ < TILES; }
    public boolean diskRead() { return reads++ < 1; }

    public boolean upload() {
        // Example: an upload at tick 10 blocks ticks 11 to 13 and is allowed again at 14.
        if (lastUpload != Long.MIN_VALUE && tick - lastUpload < UPLOAD_INTERVAL) return false;
        lastUpload = tick;
        return true;
    }
}
