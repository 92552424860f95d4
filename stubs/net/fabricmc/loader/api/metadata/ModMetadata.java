// Stand-in for a mod's fabric.mod.json metadata (net.fabricmc.loader.api.metadata.ModMetadata).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
