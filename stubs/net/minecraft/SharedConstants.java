// Stand-in for the game's build constants (net.minecraft.SharedConstants): the running version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /**
     * Fixed here; the game reports the running build's version.
     */
    private static final WorldVersion CURRENT = () -> new DataVersion(4671);

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
