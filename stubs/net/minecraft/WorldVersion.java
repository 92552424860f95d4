// Stand-in for the game's version description (net.minecraft.WorldVersion).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion dataVersion();
}
