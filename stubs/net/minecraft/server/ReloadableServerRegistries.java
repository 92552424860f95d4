// Stand-in for the game's data-pack registries of a server (net.minecraft.server.ReloadableServerRegistries).
package net.minecraft.server;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /**
     * The registries loaded with the data packs: the server's own plus the data-pack loot tables and block
     * transformers (host data, empty unless a test or run loads some). A reload makes a new holder.
     */
    public static class Holder {
        private final HolderLookup.Provider lookup;

        public Holder(RegistryAccess registries) {
            this(registries, new Registry<>(Registries.LOOT_TABLE), new Registry<>(Registries.BLOCK_TRANSFORMER));
        }

        public Holder(RegistryAccess registries, Registry<LootTable> lootTables,
                Registry<BlockTransformer> transformers) {
            this.lookup = new RegistryAccess() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    if (key.equals(Registries.LOOT_TABLE)) {
                        return Optional.of((Registry<T>) (Registry<?>) lootTables);
                    }
                    if (key.equals(Registries.BLOCK_TRANSFORMER)) {
                        return Optional.of((Registry<T>) (Registry<?>) transformers);
                    }
                    return registries.lookup(key);
                }
            };
        }

        public HolderLookup.Provider lookup() {
            return lookup;
        }
    }
}
