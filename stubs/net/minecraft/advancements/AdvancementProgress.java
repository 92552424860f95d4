// Stand-in for the game's advancement progress (net.minecraft.advancements.AdvancementProgress): done once a criterion is granted.
package net.minecraft.advancements;

public final class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    /** True when this grant completed the advancement. */
    public boolean grantProgress(String criterion) {
        // Any criterion completes it here; the game needs every requirement met.
        boolean changed = !done;
        done = true;
        return changed;
    }
}
