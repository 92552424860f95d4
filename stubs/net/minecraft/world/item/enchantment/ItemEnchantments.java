// Stand-in for the game's enchantments component (net.minecraft.world.item.enchantment.ItemEnchantments): levels by enchantment.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * Holds enchantment levels in a map that cannot be changed, and turns them to and from a map of id
 * strings to whole numbers; any result with no entries is the shared EMPTY.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /** A map from enchantment id to level; reading needs registry-aware ops to find the enchantments. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments value) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (Map.Entry<Holder<Enchantment>, Integer> entry : value.levels.entrySet()) {
                var key = entry.getKey().unwrapKey();
                if (key.isEmpty()) return DataResult.error(() -> "Unregistered enchantment");
                entries.put(ops.createString(key.get().identifier().toString()), ops.createInt(entry.getValue()));
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Enchantments need registries");
            return ops.getMapValues(input).flatMap(entries -> {
                Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
                for (Pair<T, T> entry : entries.toList()) {
                    DataResult<String> id = ops.getStringValue(entry.getFirst());
                    DataResult<Number> level = ops.getNumberValue(entry.getSecond());
                    if (id.isError() || level.isError()) return DataResult.error(() -> "Invalid enchantment entry");
                    var holder = registryOps.lookupProvider().lookupOrThrow(Registries.ENCHANTMENT)
                            .get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(id.getOrThrow())));
                    if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment " + id.getOrThrow());
                    // Levels are kept as parsed, with no range check, so a level of 0 or below is
                    // accepted in this stub, unlike the game, whose codec accepts only levels from
                    // 1 to 255.
                    levels.put(holder.get(), level.getOrThrow().intValue());
                }
                return DataResult.success(levels.isEmpty() ? EMPTY : new ItemEnchantments(levels));
            });
        }
    };

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /** These enchantments with one set to {@code level} (removed at 0 or below). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> next = new LinkedHashMap<>(levels);
        if (level > 0) next.put(enchantment, level);
        else next.remove(enchantment);
        return next.isEmpty() ? EMPTY : new ItemEnchantments(next);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }
}
