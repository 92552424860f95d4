// Stand-in for the game's recipe serializers: the data-pack form of each recipe class the stand-in has.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.world.item.ItemStackTemplate;

/**
 * The recipes here carry only ingredients and results. The game's serializers also read and write
 * fields such as group and category, and experience and cookingtime for cooking recipes. This stub
 * neither keeps these nor parses them, so data-pack recipes that hold them lose those values when
 * they pass through here.
 */
final class RecipeCodecs {
    private RecipeCodecs() {}

    /** One field of a recipe's encoding; optional fields hold an Optional and are left out when empty. */
    private record Field(String name, Codec<?> codec, boolean optional, Function<Object, Object> getter) {
    }

    private record Type(String id, Class<?> type, List<Field> fields, Function<Object[], Recipe<?>> factory) {
    }

    private static final Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    private static final Codec<List<String>> PATTERN = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<String> rows) {
            return DataResult.success(ops.createList(rows.stream().map(ops::createString)));
        }

        // Any list of strings parses here; the game's shaped pattern codec rejects empty patterns,
        // rows of differing width, and more than three rows or columns.
        @Override
        public <T> DataResult<List<String>> parse(DynamicOps<T> ops, T input) {
            var rows = ops.getStream(input);
            if (rows.isError()) {
                return DataResult.error(() -> "Not a pattern: " + input);
            }
            List<String> result = new ArrayList<>();
            for (T row : rows.getOrThrow().toList()) {
                var text = ops.getStringValue(row);
                if (text.isError()) {
                    return DataResult.error(() -> "Not a pattern row: " + row);
                }
                result.add(text.getOrThrow());
            }
            return DataResult.success(result);
        }
    };

    private static final Codec<List<Ingredient>> INGREDIENTS = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<Ingredient> ingredients) {
            List<T> values = new ArrayList<>();
            for (Ingredient ingredient : ingredients) {
                values.add(Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow());
            }
            return DataResult.success(ops.createList(values.stream()));
        }

        @Override
        public <T> DataResult<List<Ingredient>> parse(DynamicOps<T> ops, T input) {
            var values = ops.getStream(input);
            if (values.isError()) {
                return DataResult.error(() -> "Not an ingredient list: " + input);
            }
            List<Ingredient> result = new ArrayList<>();
            for (T value : values.getOrThrow().toList()) {
                var ingredient = Ingredient.CODEC.parse(ops, value);
                if (ingredient.isError()) {
                    return DataResult.error(() -> ingredient.errorMessage().orElse("Invalid ingredient"));
                }
                result.add(ingredient.getOrThrow());
            }
            return DataResult.success(result);
        }
    };

    /** A map of string keys to ingredients (shaped keys are one character long). */
    private static final Codec<Map<String, Ingredient>> INGREDIENT_MAP = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<String, Ingredient> map) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (var entry : map.entrySet()) {
                entries.put(ops.createString(entry.getKey()), Ingredient.CODEC.encodeStart(ops, entry.getValue()).getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        // Keys of any length parse here; the game's shaped key codec takes only one-character keys
        // other than a space, and it errors when a key and the pattern do not match up.
        @Override
        public <T> DataResult<Map<String, Ingredient>> parse(DynamicOps<T> ops, T input) {
            var entries = ops.getMapValues(input);
            if (entries.isError()) {
                return DataResult.error(() -> "Not an ingredient map: " + input);
            }
            Map<String, Ingredient> result = new LinkedHashMap<>();
            for (Pair<T, T> entry : entries.getOrThrow().toList()) {
                var key = ops.getStringValue(entry.getFirst());
                var ingredient = Ingredient.CODEC.parse(ops, entry.getSecond());
                if (key.isError() || ingredient.isError()) {
                    return DataResult.error(() -> "Invalid ingredient map entry in " + input);
                }
                result.put(key.getOrThrow(), ingredient.getOrThrow());
            }
            return DataResult.success(result);
        }
    };

    /**
     * The game has no brewing recipe type, since its potion mixes are built in code, so only this
     * stub reads and writes them as recipes. smithing_trim also takes no fields here, where the
     * game's form has template, base and addition.
     */
    private static final List<Type> TYPES = List.of(
            type("crafting_shaped", ShapedRecipe.class,
                    v -> new ShapedRecipe(list(v[0]), map(v[1]), (ItemStackTemplate) v[2]),
                    field("pattern", PATTERN, r -> ((ShapedRecipe) r).pattern()),
                    field("key", INGREDIENT_MAP, r -> ((ShapedRecipe) r).key()),
                    field("result", ItemStackTemplate.CODEC, r -> ((ShapedRecipe) r).result())),
            type("crafting_shapeless", ShapelessRecipe.class,
                    v -> new ShapelessRecipe(list(v[0]), (ItemStackTemplate) v[1]),
                    field("ingredients", INGREDIENTS, r -> ((ShapelessRecipe) r).ingredients()),
                    field("result", ItemStackTemplate.CODEC, r -> ((ShapelessRecipe) r).result())),
            single("smelting", SmeltingRecipe.class, v -> new SmeltingRecipe((Ingredient) v[0], (ItemStackTemplate) v[1])),
            single("blasting", BlastingRecipe.class, v -> new BlastingRecipe((Ingredient) v[0], (ItemStackTemplate) v[1])),
            single("smoking", SmokingRecipe.class, v -> new SmokingRecipe((Ingredient) v[0], (ItemStackTemplate) v[1])),
            single("campfire_cooking", CampfireCookingRecipe.class,
                    v -> new CampfireCookingRecipe((Ingredient) v[0], (ItemStackTemplate) v[1])),
            single("stonecutting", StonecutterRecipe.class,
                    v -> new StonecutterRecipe((Ingredient) v[0], (ItemStackTemplate) v[1])),
            type("brewing", BrewingRecipe.class,
                    v -> new BrewingRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("input", Ingredient.CODEC, r -> ((BrewingRecipe) r).getInput().ingredient()),
                    field("reagent", Ingredient.CODEC, r -> ((BrewingRecipe) r).getReagent().ingredient()),
                    field("result", ItemStackTemplate.CODEC, r -> ((BrewingRecipe) r).getOutput())),
            type("crafting_transmute", TransmuteRecipe.class,
                    v -> new TransmuteRecipe((Ingredient) v[0], (Ingredient) v[1],
                            optional(v[2], MinMaxBounds.Ints.exactly(1)), (TransmuteResult) v[3], optional(v[4], false)),
                    field("input", Ingredient.CODEC, r -> ((TransmuteRecipe) r).input()),
                    field("material", Ingredient.CODEC, r -> ((TransmuteRecipe) r).material()),
                    optionalField("material_count", MinMaxBounds.Ints.CODEC,
                            r -> unlessDefault(((TransmuteRecipe) r).materialCount(), MinMaxBounds.Ints.exactly(1))),
                    field("result", TransmuteResult.CODEC, r -> ((TransmuteRecipe) r).result()),
                    optionalField("add_material_count_to_result", BOOL,
                            r -> unlessDefault(((TransmuteRecipe) r).addMaterialCountToResult(), false))),
            type("crafting_dye", DyeRecipe.class,
                    v -> new DyeRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("target", Ingredient.CODEC, r -> ((DyeRecipe) r).target()),
                    field("dye", Ingredient.CODEC, r -> ((DyeRecipe) r).dye()),
                    field("result", ItemStackTemplate.CODEC, r -> ((DyeRecipe) r).result())),
            type("crafting_imbue", ImbueRecipe.class,
                    v -> new ImbueRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("source", Ingredient.CODEC, r -> ((ImbueRecipe) r).source()),
                    field("material", Ingredient.CODEC, r -> ((ImbueRecipe) r).material()),
                    field("result", ItemStackTemplate.CODEC, r -> ((ImbueRecipe) r).result())),
            type("smithing_transform", SmithingTransformRecipe.class,
                    v -> new SmithingTransformRecipe(opt(v[0]), (Ingredient) v[1], opt(v[2]), (ItemStackTemplate) v[3]),
                    optionalField("template", Ingredient.CODEC, r -> ((SmithingTransformRecipe) r).templateIngredient()),
                    field("base", Ingredient.CODEC, r -> ((SmithingTransformRecipe) r).baseIngredient()),
                    optionalField("addition", Ingredient.CODEC, r -> ((SmithingTransformRecipe) r).additionIngredient()),
                    field("result", ItemStackTemplate.CODEC, r -> ((SmithingTransformRecipe) r).result())),
            type("smithing_trim", SmithingTrimRecipe.class, v -> new SmithingTrimRecipe()),
            type("crafting_special_bannerduplicate", BannerDuplicateRecipe.class,
                    v -> new BannerDuplicateRecipe((Ingredient) v[0], (ItemStackTemplate) v[1]),
                    field("banner", Ingredient.CODEC, r -> ((BannerDuplicateRecipe) r).banner()),
                    field("result", ItemStackTemplate.CODEC, r -> ((BannerDuplicateRecipe) r).result())),
            type("crafting_special_bookcloning", BookCloningRecipe.class,
                    v -> new BookCloningRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("source", Ingredient.CODEC, r -> ((BookCloningRecipe) r).source()),
                    field("material", Ingredient.CODEC, r -> ((BookCloningRecipe) r).material()),
                    field("result", ItemStackTemplate.CODEC, r -> ((BookCloningRecipe) r).result())),
            type("crafting_decorated_pot", DecoratedPotRecipe.class,
                    v -> new DecoratedPotRecipe((Ingredient) v[0], (Ingredient) v[1], (Ingredient) v[2],
                            (Ingredient) v[3], (ItemStackTemplate) v[4]),
                    field("back", Ingredient.CODEC, r -> ((DecoratedPotRecipe) r).back()),
                    field("front", Ingredient.CODEC, r -> ((DecoratedPotRecipe) r).front()),
                    field("left", Ingredient.CODEC, r -> ((DecoratedPotRecipe) r).left()),
                    field("right", Ingredient.CODEC, r -> ((DecoratedPotRecipe) r).right()),
                    field("result", ItemStackTemplate.CODEC, r -> ((DecoratedPotRecipe) r).result())),
            type("crafting_special_mapextending", MapExtendingRecipe.class,
                    v -> new MapExtendingRecipe((Ingredient) v[0], (Ingredient) v[1], (TransmuteResult) v[2]),
                    field("map", Ingredient.CODEC, r -> ((MapExtendingRecipe) r).map()),
                    field("material", Ingredient.CODEC, r -> ((MapExtendingRecipe) r).material()),
                    field("result", TransmuteResult.CODEC, r -> ((MapExtendingRecipe) r).result())),
            type("crafting_special_shielddecoration", ShieldDecorationRecipe.class,
                    v -> new ShieldDecorationRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("banner", Ingredient.CODEC, r -> ((ShieldDecorationRecipe) r).banner()),
                    field("target", Ingredient.CODEC, r -> ((ShieldDecorationRecipe) r).target()),
                    field("result", ItemStackTemplate.CODEC, r -> ((ShieldDecorationRecipe) r).result())),
            type("crafting_special_repairitem", RepairItemRecipe.class, v -> new RepairItemRecipe()),
            type("crafting_special_firework_rocket", FireworkRocketRecipe.class,
                    v -> new FireworkRocketRecipe((Ingredient) v[0], (Ingredient) v[1], (Ingredient) v[2],
                            (ItemStackTemplate) v[3]),
                    field("shell", Ingredient.CODEC, r -> ((FireworkRocketRecipe) r).shell()),
                    field("fuel", Ingredient.CODEC, r -> ((FireworkRocketRecipe) r).fuel()),
                    field("star", Ingredient.CODEC, r -> ((FireworkRocketRecipe) r).star()),
                    field("result", ItemStackTemplate.CODEC, r -> ((FireworkRocketRecipe) r).result())),
            type("crafting_special_firework_star", FireworkStarRecipe.class,
                    v -> new FireworkStarRecipe(map(v[0]), (Ingredient) v[1], (Ingredient) v[2], (Ingredient) v[3],
                            (Ingredient) v[4], (ItemStackTemplate) v[5]),
                    field("shapes", INGREDIENT_MAP, r -> ((FireworkStarRecipe) r).shapes()),
                    field("fuel", Ingredient.CODEC, r -> ((FireworkStarRecipe) r).fuel()),
                    field("dye", Ingredient.CODEC, r -> ((FireworkStarRecipe) r).dye()),
                    field("trail", Ingredient.CODEC, r -> ((FireworkStarRecipe) r).trail()),
                    field("twinkle", Ingredient.CODEC, r -> ((FireworkStarRecipe) r).twinkle()),
                    field("result", ItemStackTemplate.CODEC, r -> ((FireworkStarRecipe) r).result())),
            type("crafting_special_firework_star_fade", FireworkStarFadeRecipe.class,
                    v -> new FireworkStarFadeRecipe((Ingredient) v[0], (Ingredient) v[1], (ItemStackTemplate) v[2]),
                    field("target", Ingredient.CODEC, r -> ((FireworkStarFadeRecipe) r).target()),
                    field("dye", Ingredient.CODEC, r -> ((FireworkStarFadeRecipe) r).dye()),
                    field("result", ItemStackTemplate.CODEC, r -> ((FireworkStarFadeRecipe) r).result())));

    static final Codec<Recipe<?>> DIRECT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Recipe<?> recipe) {
            Type type = TYPES.stream().filter(t -> t.type() == recipe.getClass()).findFirst().orElse(null);
            if (type == null) {
                return DataResult.error(() -> "No encoding for " + recipe.getClass().getName());
            }
            Map<T, T> entries = new LinkedHashMap<>();
            entries.put(ops.createString("type"), ops.createString("minecraft:" + type.id()));
            for (Field field : type.fields()) {
                Object value = field.getter().apply(recipe);
                if (field.optional()) {
                    if (((Optional<?>) value).isEmpty()) {
                        continue;
                    }
                    value = ((Optional<?>) value).get();
                }
                DataResult<T> encoded = encode(ops, field.codec(), value);
                if (encoded.isError()) {
                    return DataResult.error(() -> field.name() + ": " + encoded.errorMessage().orElse(""));
                }
                entries.put(ops.createString(field.name()), encoded.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<Recipe<?>> parse(DynamicOps<T> ops, T input) {
            // The type must be written with its minecraft: prefix here; the game parses it as an
            // identifier, so a bare name such as smelting works there too.
            String id = ops.get(input, "type").flatMap(ops::getStringValue).result().orElse("");
            Type type = TYPES.stream().filter(t -> ("minecraft:" + t.id()).equals(id)).findFirst().orElse(null);
            if (type == null) {
                return DataResult.error(() -> "Unknown recipe type " + id);
            }
            Object[] values = new Object[type.fields().size()];
            for (int i = 0; i < values.length; i++) {
                Field field = type.fields().get(i);
                DataResult<T> raw = ops.get(input, field.name());
                if (raw.isError()) {
                    if (!field.optional()) {
                        return DataResult.error(() -> "Missing " + field.name() + " in " + input);
                    }
                    values[i] = Optional.empty();
                    continue;
                }
                DataResult<?> parsed = field.codec().parse(ops, raw.getOrThrow());
                if (parsed.isError()) {
                    return DataResult.error(() -> field.name() + ": " + parsed.errorMessage().orElse(""));
                }
                values[i] = field.optional() ? Optional.of(parsed.getOrThrow()) : parsed.getOrThrow();
            }
            try {
                return DataResult.success(type.factory().apply(values));
            } catch (IllegalArgumentException invalid) {
                return DataResult.error(invalid::getMessage);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encode(DynamicOps<T> ops, Codec<V> codec, Object value) {
        return codec.encodeStart(ops, (V) value);
    }

    private static Type type(String id, Class<?> type, Function<Object[], Recipe<?>> factory, Field... fields) {
        return new Type(id, type, List.of(fields), factory);
    }

    /** The form shared by cooking and stonecutting: {"ingredient", "result"}. */
    private static Type single(String id, Class<? extends SingleItemRecipe> type, Function<Object[], Recipe<?>> factory) {
        return type(id, type, factory,
                field("ingredient", Ingredient.CODEC, r -> ((SingleItemRecipe) r).input()),
                field("result", ItemStackTemplate.CODEC, r -> ((SingleItemRecipe) r).result()));
    }

    private static Field field(String name, Codec<?> codec, Function<Object, Object> getter) {
        return new Field(name, codec, false, getter);
    }

    private static Field optionalField(String name, Codec<?> codec, Function<Object, Object> getter) {
        return new Field(name, codec, true, getter);
    }

    private static <V> Optional<V> unlessDefault(V value, V fallback) {
        return value.equals(fallback) ? Optional.empty() : Optional.of(value);
    }

    @SuppressWarnings("unchecked")
    private static <V> V optional(Object value, V fallback) {
        return ((Optional<V>) value).orElse(fallback);
    }

    @SuppressWarnings("unchecked")
    private static <V> Optional<V> opt(Object value) {
        return (Optional<V>) value;
    }

    @SuppressWarnings("unchecked")
    private static <V> List<V> list(Object value) {
        return (List<V>) value;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object value) {
        return (Map<String, V>) value;
    }
}
