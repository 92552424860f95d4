/*
 * Gathers the distinct block transformer definitions visible to the market. These come from the
 * block transformer registry and from the `BLOCK_TRANSFORMER` component of each listed item's
 * prototype, and are returned as a `Reading`. Any null argument, oversized input, missing
 * prototype or runtime failure turns the whole result into an unsupported, empty reading instead
 * of a partial one. Definitions are de-duplicated by object identity and capped at 256.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class NativeMarketTransformerCatalog {
    private NativeMarketTransformerCatalog() {
    }

    /**
     * Invariant: a non-null list of at most 256 entries, empty whenever `supported` is false,
     * stored as an unmodifiable copy.
     */
    public record Reading(boolean supported, List<BlockTransformer> definitions) {
        public Reading {
            if (definitions == null || definitions.size() > 256
                    || !supported && !definitions.isEmpty()) {
                throw new IllegalArgumentException("Partial transformer proof");
            }
            definitions = List.copyOf(definitions);
        }
    }

    public static Reading read(
            HolderLookup.Provider lookup, Collection<Identifier> items,
            Function<Identifier, DataComponentMap> prototypes) {
        try {
            // More than 4096 items is treated the same as missing input.
            if (lookup == null || items == null || items.size() > 4096 || prototypes == null) {
                return unknown();
            }
            var definitions = new ArrayList<BlockTransformer>();
            var seen = new IdentityHashMap<BlockTransformer, Boolean>();
            // Taking at most 257 rows is enough to detect an overflow past 256 without listing the
            // entire registry.
            var rows = lookup.lookupOrThrow(Registries.BLOCK_TRANSFORMER)
                    .listElements().limit(257).toList();
            if (rows.size() > 256) {
                return unknown();
            }
            for (var holder : rows) {
                add(holder.value(), definitions, seen);
            }
            // `List.copyOf` snapshots the items and throws on a null element; the catch below
            // turns that into an unknown reading.
            for (var item : List.copyOf(items)) {
                var prototype = prototypes.apply(item);
                // One item without a prototype invalidates the whole reading rather than being
                // skipped.
                if (prototype == null) {
                    return unknown();
                }
                var transformer = prototype.get(DataComponents.BLOCK_TRANSFORMER);
                if (transformer != null) {
                    add(transformer.value(), definitions, seen);
                }
            }
            return new Reading(true, definitions);
        } catch (RuntimeException unavailable) {
            return unknown();
        }
    }

    /**
     * Dedupes by identity, so equal but distinct instances are both kept. The size check runs
     * after insertion, so the 257th distinct definition throws.
     */
    private static void add(
            BlockTransformer value, List<BlockTransformer> definitions,
            IdentityHashMap<BlockTransformer, Boolean> seen) {
        if (value == null) {
            throw new IllegalArgumentException("Missing transformer");
        }
        if (seen.put(value, Boolean.TRUE) == null) {
            definitions.add(value);
        }
        if (definitions.size() > 256) {
            throw new IllegalArgumentException("Too many transformers");
        }
    }

    private static Reading unknown() {
        return new Reading(false, List.of());
    }
}
