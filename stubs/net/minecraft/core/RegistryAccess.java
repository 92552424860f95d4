// Stand-in for the game's registry access (net.minecraft.core.RegistryAccess): the registries named in a registry of registries.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Missing registries throw IllegalStateException here as in the game; only the message
        // wording may differ.
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }

    /** Every registry registered in {@code registries}, looked up live. */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        // Returns a plain RegistryAccess, where the game's version returns a frozen one.
        return new RegistryAccess() {
            @Override
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                Object found = registries.getValue(key.identifier());
                return Optional.ofNullable((Registry<T>) found);
            }
        };
    }
}
