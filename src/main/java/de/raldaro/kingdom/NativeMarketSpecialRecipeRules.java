/*
 * Turns a fixed set of special crafting and smithing recipes into market conversion rules, each a
 * list of input slot choices and the goods they yield. `handles` tests the recipe's exact class,
 * and `read` is then called for it. `read` encodes the recipe to JSON through
 * `Recipe.DIRECT_CODEC` and parses named fields back into ingredients and result templates. For
 * recipes that take a variable number of ingredients, it emits one rule per valid slot count. The
 * `rule` helpers merge the results with the crafting remainders of the inputs, sorted by item id.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BannerDuplicateRecipe;
import net.minecraft.world.item.crafting.BookCloningRecipe;
import net.minecraft.world.item.crafting.DecoratedPotRecipe;
import net.minecraft.world.item.crafting.FireworkRocketRecipe;
import net.minecraft.world.item.crafting.FireworkStarFadeRecipe;
import net.minecraft.world.item.crafting.FireworkStarRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.MapExtendingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.item.crafting.ShieldDecorationRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;
import net.minecraft.world.item.crafting.TransmuteResult;

final class NativeMarketSpecialRecipeRules {
    /**
     * Compared by exact class in `handles`, so a subclass of any listed recipe is not matched.
     */
    private static final Set<Class<?>> KNOWN = Set.of(
            SmithingTransformRecipe.class, SmithingTrimRecipe.class,
            BannerDuplicateRecipe.class, BookCloningRecipe.class,
            DecoratedPotRecipe.class, MapExtendingRecipe.class,
            ShieldDecorationRecipe.class, RepairItemRecipe.class,
            FireworkRocketRecipe.class, FireworkStarRecipe.class,
            FireworkStarFadeRecipe.class);

    private NativeMarketSpecialRecipeRules() {
    }

    static boolean handles(Recipe<?> recipe) {
        // Uses `getClass()` equality rather than `instanceof`, in line with the exact-class
        // branches in `read`.
        return KNOWN.contains(recipe.getClass());
    }

    /**
     * Callers check `handles` first, because the final `else` branch treats every class not
     * matched earlier as a banner duplicate. Any codec, parse or registry failure throws out of
     * this method.
     */
    static NativeMarketRecipeRules.Reading read(Recipe<?> recipe, HolderLookup.Provider lookup) {
        // Trim and repair recipes are reported as supported but with no conversion rules at all.
        if (recipe.getClass() == SmithingTrimRecipe.class ||
                recipe.getClass() == RepairItemRecipe.class) {
            return new NativeMarketRecipeRules.Reading(true, List.of());
        }
        // Registry-aware ops let the codec write and read registry-backed values, such as items
        // and tags, as JSON.
        var ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
        // Encoding the whole recipe gives access to its fields by their serialized keys, which the
        // branches below read back.
        var data = Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow()
                .getAsJsonObject();
        var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
        if (recipe.getClass() == FireworkRocketRecipe.class) {
            var shell = ingredient(data, "shell", ops);
            var fuel = ingredient(data, "fuel", ops);
            var star = ingredient(data, "star", ops);
            var result = output(template(data, ops), 0);
            // `shell` + `fuels` + `stars` never exceeds 9 grid slots. For example, `fuels`=3
            // allows 0..5 stars, for 21 rules over all fuel counts (8+7+6).
            for (int fuels = 1; fuels <= 3; fuels++) {
                for (int stars = 0; stars <= 8 - fuels; stars++) {
                    var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
                    inputs.add(shell);
                    for (int i = 0; i < fuels; i++) inputs.add(fuel);
                    for (int i = 0; i < stars; i++) inputs.add(star);
                    rules.add(rule(inputs, result, true));
                }
            }
        } else if (recipe.getClass() == FireworkStarRecipe.class) {
            var fuel = ingredient(data, "fuel", ops);
            var dye = ingredient(data, "dye", ops);
            var trail = ingredient(data, "trail", ops);
            var twinkle = ingredient(data, "twinkle", ops);
            var shapes = new ArrayList<MarketAcquisitionBounds.Goods>();
            // Every entry of the `shapes` object contributes its ingredient's items to one merged,
            // de-duplicated slot choice.
            if (data.has("shapes")) {
                for (var shape : data.getAsJsonObject("shapes").entrySet()) {
                    shapes.addAll(NativeMarketRecipeRules.choice(Ingredient.CODEC
                            .parse(ops, shape.getValue()).getOrThrow()).choices());
                }
            }
            // With no shapes, `shape` stays null, and the loop below skips every mask that would
            // need it.
            var shape = shapes.isEmpty()
                    ? null : new MarketAcquisitionBounds.InputChoice(shapes.stream().distinct().toList());
            var result = output(template(data, ops), 0);
            // Mask bit 1 adds the shape slot, bit 2 the trail, bit 4 the twinkle. Dyes run from 1
            // up to the slots left: mask 7 allows 1..5 dyes, since 1 fuel + 5 dyes + 3 extras = 9.
            for (int mask = 0; mask < 8; mask++) {
                if ((mask & 1) != 0 && shape == null) continue;
                for (int dyes = 1; dyes <= 8 - Integer.bitCount(mask); dyes++) {
                    var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
                    inputs.add(fuel);
                    for (int i = 0; i < dyes; i++) inputs.add(dye);
                    if ((mask & 1) != 0) inputs.add(shape);
                    if ((mask & 2) != 0) inputs.add(trail);
                    if ((mask & 4) != 0) inputs.add(twinkle);
                    rules.add(rule(inputs, result, true));
                }
            }
        } else if (recipe.getClass() == FireworkStarFadeRecipe.class) {
            var target = ingredient(data, "target", ops);
            var dye = ingredient(data, "dye", ops);
            var result = output(template(data, ops), 0);
            // One fading target plus 1..8 dyes, filling at most the 9 crafting slots.
            for (int count = 1; count <= 8; count++) {
                var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
                inputs.add(target);
                for (int i = 0; i < count; i++) inputs.add(dye);
                rules.add(rule(inputs, result, true));
            }
        } else if (recipe.getClass() == SmithingTransformRecipe.class) {
            // Smithing ingredients come from typed accessors, not JSON. The template and addition
            // are optional and are added only when present. This rule skips remainders.
            var smithing = (SmithingTransformRecipe) recipe;
            var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
            smithing.templateIngredient().ifPresent(part ->
                    inputs.add(NativeMarketRecipeRules.choice(part)));
            inputs.add(NativeMarketRecipeRules.choice(smithing.baseIngredient()));
            smithing.additionIngredient().ifPresent(part ->
                    inputs.add(NativeMarketRecipeRules.choice(part)));
            rules.add(rule(inputs, output(template(data, ops), 0), false));
        } else if (recipe.getClass() == DecoratedPotRecipe.class) {
            // Four sherd slots in the order back, front, left, right.
            var inputs = List.of(
                    ingredient(data, "back", ops), ingredient(data, "front", ops),
                    ingredient(data, "left", ops), ingredient(data, "right", ops));
            rules.add(rule(inputs, output(template(data, ops), 0), true));
        } else if (recipe.getClass() == ShieldDecorationRecipe.class) {
            rules.add(rule(List.of(ingredient(data, "banner", ops), ingredient(data, "target", ops)),
                    output(template(data, ops), 0), true));
        } else if (recipe.getClass() == MapExtendingRecipe.class) {
            var input = ingredient(data, "map", ops);
            var material = ingredient(data, "material", ops);
            // The result is a transmute result, so each accepted map item gets its own rule with
            // the output resolved from that item, plus 8 material slots.
            var result = TransmuteResult.CODEC.parse(ops, data.get("result")).getOrThrow();
            for (var candidate : input.choices()) {
                var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
                inputs.add(single(candidate));
                for (int i = 0; i < 8; i++) inputs.add(material);
                // Throws when a candidate id is not in the item registry.
                var holder = BuiltInRegistries.ITEM
                        .get(candidate.item()).orElseThrow();
                rules.add(rule(inputs, output(result.resolve(holder), 0), true));
            }
        } else {
            // Covers `BookCloningRecipe` and `BannerDuplicateRecipe`. Books take a source plus
            // 1..8 materials; a banner takes one extra copy of the same banner.
            boolean books = recipe.getClass() == BookCloningRecipe.class;
            var source = ingredient(data, books ? "source" : "banner", ops);
            var material = books ? ingredient(data, "material", ops) : source;
            var result = template(data, ops);
            // The source candidate is also listed as an output, so the original is returned. With
            // books and `count`=3, the outputs are template count + 2 copies plus the source book.
            for (int count = 1; count <= (books ? 8 : 1); count++) {
                for (var candidate : source.choices()) {
                    var inputs = new ArrayList<MarketAcquisitionBounds.InputChoice>();
                    inputs.add(single(candidate));
                    for (int i = 0; i < count; i++) inputs.add(books ? material : single(candidate));
                    var outputs = new ArrayList<MarketAcquisitionBounds.Goods>();
                    outputs.add(output(result, books ? count - 1 : 0));
                    outputs.add(candidate);
                    rules.add(rule(inputs, outputs, true));
                }
            }
        }
        return new NativeMarketRecipeRules.Reading(true, rules);
    }

    /**
     * Parses the ingredient stored under `key` and turns it into a slot choice. It throws if the
     * key is absent or invalid.
     */
    private static MarketAcquisitionBounds.InputChoice ingredient(
            JsonObject data, String key,
            RegistryOps<JsonElement> ops) {
        return NativeMarketRecipeRules.choice(Ingredient.CODEC.parse(ops, data.get(key)).getOrThrow());
    }

    private static ItemStackTemplate template(
            JsonObject data, RegistryOps<JsonElement> ops) {
        // Every branch that needs a result reads it from the same `result` key.
        return ItemStackTemplate.CODEC.parse(ops, data.get("result")).getOrThrow();
    }

    /**
     * Maps a template to registry id and count. `addExact` throws `ArithmeticException` rather
     * than wrapping on overflow.
     */
    private static MarketAcquisitionBounds.Goods output(ItemStackTemplate template, int extraCount) {
        return new MarketAcquisitionBounds.Goods(BuiltInRegistries.ITEM.getKey(template.item().value()),
                Math.addExact(template.count(), extraCount));
    }

    private static MarketAcquisitionBounds.InputChoice single(MarketAcquisitionBounds.Goods candidate) {
        return new MarketAcquisitionBounds.InputChoice(List.of(candidate));
    }

    /**
     * Single-result convenience overload.
     */
    private static MarketAcquisitionBounds.RecipeConversion rule(
            List<MarketAcquisitionBounds.InputChoice> inputs, MarketAcquisitionBounds.Goods result,
            boolean remainders) {
        return rule(inputs, List.of(result), remainders);
    }

    /**
     * Outputs go into a `TreeMap`, so duplicate ids are summed and the final list is ordered by
     * identifier.
     */
    private static MarketAcquisitionBounds.RecipeConversion rule(
            List<MarketAcquisitionBounds.InputChoice> inputs,
            List<MarketAcquisitionBounds.Goods> results, boolean remainders) {
        var outputs = new TreeMap<Identifier, Integer>();
        results.forEach(result -> outputs.merge(result.item(), result.quantity(), Math::addExact));
        if (remainders) {
            for (var input : inputs) {
                // Per input slot, only the largest remainder among its alternatives counts
                var perPosition = new TreeMap<Identifier, Integer>();
                for (var candidate : input.choices()) {
                    var remainder = BuiltInRegistries.ITEM
                            .get(candidate.item()).orElseThrow().value().getCraftingRemainder();
                    // Null remainders, air, and zero counts add nothing.
                    if (remainder != null && remainder.item().value() != Items.AIR && remainder.count() > 0) {
                        var goods = output(remainder, 0);
                        perPosition.merge(goods.item(), goods.quantity(), Math::max);
                    }
                }
                // Per-slot maxima are summed across slots. If both alternatives of a slot leave
                // one of the same item, that slot adds 1, not 2; two such slots add 2.
                perPosition.forEach((id, count) -> outputs.merge(id, count, Math::addExact));
            }
        }
        return new MarketAcquisitionBounds.RecipeConversion(inputs,
                outputs.entrySet().stream()
                        .map(entry -> new MarketAcquisitionBounds.Goods(entry.getKey(), entry.getValue()))
                        .toList());
    }
}
