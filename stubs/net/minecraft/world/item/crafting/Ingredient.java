// Stand-in for the game's recipe ingredient (net.minecraft.world.item.crafting.Ingredient): a list of items or an item tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The game's Ingredient is a Predicate of ItemStack that tests stacks directly; this stub has no
 * test and can only list its items.
 */
public final class Ingredient {
    /** An item id, a list of item ids, or "#" and an item tag id. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient ingredient) {
            if (ingredient.tag != null) {
                return DataResult.success(ops.createString("#" + ingredient.tag.location()));
            }
            List<T> ids = ingredient.items.stream()
                    .map(holder -> ops.createString(BuiltInRegistries.ITEM.getKey(holder.value()).toString()))
                    .toList();
            return DataResult.success(ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            var text = ops.getStringValue(input);
            if (text.isSuccess() && text.getOrThrow().startsWith("#")) {
                Identifier id = Identifier.tryParse(text.getOrThrow().substring(1));
                return id == null ? DataResult.error(() -> "Invalid tag " + text.getOrThrow())
                        : DataResult.success(new Ingredient(List.of(), TagKey.create(Registries.ITEM, id)));
            }
            List<T> entries = text.isSuccess() ? List.of(input)
                    : ops.getStream(input).result().map(Stream::toList).orElse(List.of());
            List<Holder<Item>> items = new ArrayList<>();
            for (T entry : entries) {
                Identifier id = ops.getStringValue(entry).result().map(Identifier::tryParse).orElse(null);
                var holder = id == null ? null : BuiltInRegistries.ITEM.get(id).orElse(null);
                if (holder == null || holder.value() == Items.AIR) {
                    return DataResult.error(() -> "Unknown ingredient item " + entry);
                }
                items.add(holder);
            }
            return items.isEmpty() ? DataResult.error(() -> "Empty ingredient " + input)
                    : DataResult.success(new Ingredient(items, null));
        }
    };

    private final List<Holder<Item>> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Holder<Item>> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    /** Any one of these items. */
    public static Ingredient of(Item... items) {
        if (items.length == 0) {
            throw new IllegalArgumentException("Empty ingredient");
        }
        return new Ingredient(Stream.of(items).map(BuiltInRegistries.ITEM::wrapAsHolder).toList(), null);
    }

    /** The accepted items; a tag is read when asked (so later bindings count), and one not bound gives none. */
    public Stream<Holder<Item>> items() {
        if (tag == null) {
            return items.stream();
        }
        return BuiltInRegistries.ITEM.get(tag).map(set -> set.stream()).orElse(Stream.empty());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && items.equals(other.items) && java.util.Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + java.util.Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return tag != null ? "Ingredient{#" + tag.location() + "}" : "Ingredient" + items;
    }
}
