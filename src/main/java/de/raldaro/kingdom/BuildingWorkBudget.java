/*
 * Hands out a per-tick allowance of block and path work that callers draw from until the next tick
 * refills it. begin must be called with a new tick before any work can be taken; until then both
 * counts are zero.
 */
package de.raldaro.kingdom;

/** Shared per-game-tick territorial work budget. */
public final class BuildingWorkBudget {
    private long tick = -1;
    private int blocks;
    private int paths;

    public void begin(long gameTick) {
        // Only a strictly later tick refills, so repeated calls within one tick cannot restore
        // spent work.
        if (gameTick < 0 || gameTick <= tick) return;
        tick = gameTick;
        blocks = 256;
        paths = 12;
    }

    public int blocks() {
        return blocks;
    }

    public int paths() {
        return paths;
    }

    public boolean takeBlock() {
        return takeBlocks(1);
    }

    public boolean takeBlocks(int requested) {
        // All or nothing: a request larger than what remains takes nothing and returns false, and
        // negative requests are refused so they cannot add work.
        if (requested < 0 || requested > blocks) return false;
        blocks -= requested;
        return true;
    }

    public boolean takePaths(int requested) {
        if (requested < 0 || requested > paths) return false;
        paths -= requested;
        return true;
    }
}
