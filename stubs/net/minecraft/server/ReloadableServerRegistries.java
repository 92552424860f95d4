// Stand-in for the game's data-pack registries of a server (net.minecraft.server.ReloadableServerRegistries).
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** The registries loaded with the data packs; the host has no data packs, so the server's own. */
    public static class Holder {
        private final HolderLookup.Provider lookup;

        public Holder(HolderLookup.Provider lookup) {
            this.lookup = lookup;
        }

        public HolderLookup.Provider lookup() {
            return lookup;
        }
    }
}
