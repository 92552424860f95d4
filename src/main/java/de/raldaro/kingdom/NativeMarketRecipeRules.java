/*
 * Converts vanilla recipe objects into RecipeConversion rules for the market: one InputChoice per
 * consumed slot plus the goods returned. Results are all-or-nothing, so any unsupported or
 * malformed recipe makes the whole Reading unsupported with no rules. Special recipes are handed
 * to NativeMarketSpecialRecipeRules first. Brewing is expanded per bottle count, while transmute,
 * dye and imbue recipes are encoded to JSON and their fields re-parsed. The seven fixed recipe
 * classes are read from their placement info. Fixed recipes map items through a snapshot of the
 * lookup's item registry, whereas the other paths resolve through the built-in registry and admit
 * only minecraft items.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import de.raldaro.kingdom.MarketAcquisitionBounds.Goods;
import de.raldaro.kingdom.MarketAcquisitionBounds.InputChoice;
import de.raldaro.kingdom.MarketAcquisitionBounds.RecipeConversion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.BrewingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.DyeRecipe;
import net.minecraft.world.item.crafting.ImbueRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.TransmuteRecipe;
import net.minecraft.world.item.crafting.TransmuteResult;

public final class NativeMarketRecipeRules {
    public record Reading(boolean supported, List<RecipeConversion> rules) {
        /**
         * Enforces that at most 8192 rules are held and that an unsupported reading carries none;
         * List.copyOf stores an unmodifiable copy and rejects null elements.
         */
        public Reading { if (rules == null || rules.size() > 8192 || (!supported && !rules.isEmpty())) throw new IllegalArgumentException("Partial recipe proof"); rules = List.copyOf(rules); }
    }

    /**
     * Matched by exact class, so subclasses of these recipe types fall through to unknown.
     */
    private static final Set<Class<?>> FIXED = Set.of(
        ShapedRecipe.class, ShapelessRecipe.class, SmeltingRecipe.class,
        BlastingRecipe.class, SmokingRecipe.class, CampfireCookingRecipe.class,
        StonecutterRecipe.class
    );

    private NativeMarketRecipeRules() {}

    public static Reading readAll(Collection<? extends Recipe<?>> recipes) {
        return readAll(recipes, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    public static Reading readAll(Collection<? extends Recipe<?>> recipes, HolderLookup.Provider lookup) {
        // Null or empty input, or more than 4096 recipes, gives an unsupported reading rather than
        // an empty supported one.
        if (recipes == null || recipes.isEmpty() || recipes.size() > 4096 || lookup == null) return unknown();
        Map<Item, Identifier> items;
        // The item snapshot is built once and shared by every recipe; an oversized, empty or
        // ambiguous registry makes the whole batch unknown.
        try { items = registeredItems(lookup); } catch (RuntimeException missing) { return unknown(); }
        ArrayList<RecipeConversion> rules = new ArrayList<>();
        for (Recipe<?> recipe : recipes) {
            Reading reading = read(recipe, lookup, items);
            // One unsupported recipe discards everything gathered so far. Checking the size before
            // adding keeps the total at or below 8192, so the final Reading constructor does not
            // throw.
            if (!reading.supported() || rules.size() + reading.rules().size() > 8192) return unknown();
            rules.addAll(reading.rules());
        }
        return new Reading(true, rules);
    }

    public static Reading read(Recipe<?> recipe) {
        return read(recipe, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    public static Reading read(Recipe<?> recipe, HolderLookup.Provider lookup) {
        if (recipe == null || lookup == null) return unknown();
        // Unlike readAll, each single call rebuilds the item snapshot.
        try { return read(recipe, lookup, registeredItems(lookup)); }
        catch (RuntimeException missing) { return unknown(); }
    }

    private static Reading read(Recipe<?> recipe, HolderLookup.Provider lookup, Map<Item, Identifier> items) {
        if (recipe == null) return unknown();
        try {
            // The special handler is consulted before any class check, so it takes precedence over
            // every branch below.
            if (NativeMarketSpecialRecipeRules.handles(recipe)) return NativeMarketSpecialRecipeRules.read(recipe, lookup);
            if (recipe.getClass() == BrewingRecipe.class) {
                return brewing((BrewingRecipe) recipe);
            } else if (recipe.getClass() == TransmuteRecipe.class || recipe.getClass() == DyeRecipe.class
                    || recipe.getClass() == ImbueRecipe.class) {
                return dynamic(recipe, RegistryOps.create(JsonOps.INSTANCE, lookup));
            } else if (!FIXED.contains(recipe.getClass())) {
                return unknown();
            }

            PlacementInfo placement = recipe.placementInfo();
            // More than nine ingredients cannot fit a 3x3 grid and is treated as unsupported.
            if (placement.isImpossibleToPlace() || placement.ingredients().isEmpty()
                    || placement.ingredients().size() > 9) {
                return unknown();
            }

            ArrayList<InputChoice> inputs = new ArrayList<>();
            // Sorted by identifier, so the output list order is the same for identical recipes.
            TreeMap<Identifier, Integer> returned = new TreeMap<>();
            // Only crafting-table recipes return crafting remainders; cooking and stonecutting
            // outputs get just the result.
            boolean crafting = recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe;
            for (Ingredient ingredient : placement.ingredients()) {
                InputChoice choice = fixedChoice(ingredient, items);
                inputs.add(choice);
                if (crafting) fixedRemainders(choice, returned, lookup, items);
            }
            // Fixed recipes ignore their input, so an empty probe yields the recipe result.
            ItemStack output = recipe instanceof ShapedRecipe shaped
                ? shaped.assemble(CraftingInput.of(1, 1, List.of(ItemStack.EMPTY))) : null;
            // Shapeless and single-item recipes replace the probe value, so at most one assemble
            // result is used.
            if (recipe instanceof ShapelessRecipe shapeless) {
                output = shapeless.assemble(CraftingInput.of(1, 1, List.of(ItemStack.EMPTY)));
            } else if (recipe instanceof SingleItemRecipe) {
                output = ((SingleItemRecipe) recipe).assemble(new SingleRecipeInput(ItemStack.EMPTY));
            }
            // A recipe that produces nothing on the empty probe is unsupported.
            if (output.isEmpty()) return unknown();
            // The result merges with any remainder of the same item: one remainder bucket plus a
            // result of one bucket becomes a single Goods of two buckets.
            returned.merge(registered(output.getItem(), items), output.getCount(), Integer::sum);
            List<Goods> outputs = returned.entrySet().stream().map(entry -> new Goods(entry.getKey(), entry.getValue())).toList();
            return new Reading(true, List.of(new RecipeConversion(inputs, outputs)));
        } catch (RuntimeException malformed) {
            // Exceptions from registry misses, air items, oversized ingredients or recipe code all
            // collapse into an unsupported reading.
            return unknown();
        }
    }

    private static Map<Item, Identifier> registeredItems(HolderLookup.Provider lookup) {
        IdentityHashMap<Item, Identifier> result = new IdentityHashMap<>();
        // Taking one element past the cap detects an oversized registry without draining an
        // unbounded stream.
        List<Holder.Reference<Item>> holders = lookup.lookupOrThrow(Registries.ITEM).listElements().limit(16_385).toList();
        if (holders.isEmpty() || holders.size() > 16_384) throw new IllegalArgumentException("Unbounded item registry");
        for (Holder.Reference<Item> holder : holders) {
            // Keyed by Item instance, so the same item object registered under two identifiers is
            // rejected.
            if (result.put(holder.value(), holder.key().identifier()) != null) {
                throw new IllegalArgumentException("Ambiguous item identity");
            }
        }
        return result;
    }

    private static Identifier registered(Item item, Map<Item, Identifier> items) {
        Identifier id = items.get(item);
        // Air is rejected both by instance and by its default identifier.
        if (id == null || item == Items.AIR || id.equals(Identifier.withDefaultNamespace("air"))) {
            throw new IllegalArgumentException("Unregistered fixed item");
        }
        return id;
    }

    private static InputChoice fixedChoice(Ingredient ingredient, Map<Item, Identifier> items) {
        // Limit 257 detects ingredients with more than 256 alternatives.
        List<Holder<Item>> holders = ingredient.items().limit(257).toList();
        if (holders.isEmpty() || holders.size() > 256) throw new IllegalArgumentException("Unbounded native ingredient");
        // Each alternative item stands for one unit of that item in its slot.
        return new InputChoice(holders.stream()
            .map(holder -> new Goods(registered(holder.value(), items), 1))
            .toList());
    }

    private static void fixedRemainders(InputChoice input, TreeMap<Identifier, Integer> outputs,
                                        HolderLookup.Provider lookup, Map<Item, Identifier> items) {
        // Within one slot only one alternative is actually used, so remainders are combined by
        // maximum, not sum; a slot taking milk or water bucket yields one bucket. Slots are then
        // summed into outputs.
        TreeMap<Identifier, Integer> perPosition = new TreeMap<>();
        for (Goods candidate : input.choices()) {
            // Resolves the identifier back through the lookup, not the snapshot map; a missing
            // entry throws and makes the recipe unknown.
            Item item = lookup.lookupOrThrow(Registries.ITEM).get(ResourceKey.create(Registries.ITEM, candidate.item())).orElseThrow().value();
            var remainder = item.getCraftingRemainder();
            if (remainder != null && remainder.count() > 0 && remainder.item().value() != Items.AIR) {
                perPosition.merge(registered(remainder.item().value(), items), remainder.count(), Math::max);
            }
        }
        perPosition.forEach((id, count) -> outputs.merge(id, count, Integer::sum));
    }

    private static Reading brewing(BrewingRecipe recipe) {
        InputChoice input = choice(recipe.getInput().ingredient());
        InputChoice reagent = choice(recipe.getReagent().ingredient());
        ArrayList<RecipeConversion> rules = new ArrayList<>();
        // Builds rules for one, two and three bottles. For count 2 the inputs are [input, input,
        // reagent], the result count is doubled, and the reagent remainder is added once.
        for (int count = 1; count <= 3; count++) {
            ArrayList<InputChoice> inputs = new ArrayList<>();
            for (int position = 0; position < count; position++) inputs.add(input);
            inputs.add(reagent);
            TreeMap<Identifier, Integer> outputs = new TreeMap<>();
            remainders(reagent, outputs);
            addOutput(recipe.getOutput(), count, outputs);
            rules.add(conversion(inputs, outputs));
        }
        return new Reading(true, rules);
    }

    private static Reading dynamic(Recipe<?> recipe, RegistryOps<JsonElement> ops) {
        // Encoding with registry ops makes fields readable by name; a missing field makes a parse
        // throw, caught by read as unknown.
        JsonObject data = Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow().getAsJsonObject();
        ArrayList<RecipeConversion> rules = new ArrayList<>();
        if (recipe.getClass() == ImbueRecipe.class) {
            InputChoice source = choice(Ingredient.CODEC.parse(ops, data.get("source")).getOrThrow());
            InputChoice material = choice(Ingredient.CODEC.parse(ops, data.get("material")).getOrThrow());
            ArrayList<InputChoice> inputs = new ArrayList<>();
            inputs.add(source);
            // Imbue: one source slot surrounded by eight material slots.
            for (int i = 0; i < 8; i++) inputs.add(material);
            rules.add(craftingConversion(inputs, ItemStackTemplate.CODEC.parse(ops, data.get("result")).getOrThrow()));
        } else if (recipe.getClass() == DyeRecipe.class) {
            InputChoice target = choice(Ingredient.CODEC.parse(ops, data.get("target")).getOrThrow());
            InputChoice dye = choice(Ingredient.CODEC.parse(ops, data.get("dye")).getOrThrow());
            ItemStackTemplate output = ItemStackTemplate.CODEC.parse(ops, data.get("result")).getOrThrow();
            // Dye: the target plus one to eight dye slots, each rule giving the same result.
            for (int count = 1; count <= 8; count++) {
                ArrayList<InputChoice> inputs = new ArrayList<>();
                inputs.add(target);
                for (int i = 0; i < count; i++) inputs.add(dye);
                rules.add(craftingConversion(inputs, output));
            }
        } else {
            InputChoice input = choice(Ingredient.CODEC.parse(ops, data.get("input")).getOrThrow());
            InputChoice material = choice(Ingredient.CODEC.parse(ops, data.get("material")).getOrThrow());
            // Without a material_count field exactly one material is accepted.
            MinMaxBounds.Ints counts = data.has("material_count")
                    ? MinMaxBounds.Ints.CODEC.parse(ops, data.get("material_count")).getOrThrow()
                    : MinMaxBounds.Ints.exactly(1);
            TransmuteResult result = TransmuteResult.CODEC.parse(ops, data.get("result")).getOrThrow();
            boolean scaled = data.has("add_material_count_to_result")
                    && data.get("add_material_count_to_result").getAsBoolean();
            // Only counts 1 to 8 that the bounds accept get rules; bounds 2..3 give rules for two
            // and three materials.
            for (int count = 1; count <= 8; count++) {
                if (!counts.matches(count)) continue;
                // When the result names no item it is derived from the input, so each input
                // alternative becomes its own rule with its own resolved result.
                List<InputChoice> variants = result.item().isPresent()
                        ? List.of(input)
                        : input.choices().stream().map(g -> new InputChoice(List.of(g))).toList();
                for (InputChoice variant : variants) {
                    ArrayList<InputChoice> inputs = new ArrayList<>();
                    inputs.add(variant);
                    for (int i = 0; i < count; i++) inputs.add(material);
                    // The first choice of the variant supplies the holder the result is resolved
                    // against.
                    Holder.Reference<Item> holder = BuiltInRegistries.ITEM.get(variant.choices().getFirst().item()).orElseThrow();
                    // With scaling, a base count of 1 and three materials gives a result count of
                    // 4.
                    rules.add(craftingConversion(inputs, result.resolve(holder, result.count() + (scaled ? count : 0))));
                }
            }
        }
        // Bounds that match none of 1..8 leave no rules, which is reported as unknown.
        return rules.isEmpty() ? unknown() : new Reading(true, rules);
    }

    private static RecipeConversion craftingConversion(List<InputChoice> inputs, ItemStackTemplate result) {
        TreeMap<Identifier, Integer> outputs = new TreeMap<>();
        // Every slot, including each repeated material slot, contributes its remainders
        // separately.
        inputs.forEach(input -> remainders(input, outputs));
        addOutput(result, 1, outputs);
        return conversion(inputs, outputs);
    }

    /**
     * Same per-slot maximum rule as fixedRemainders, but resolved through the built-in registry
     * and limited to minecraft items.
     */
    private static void remainders(InputChoice input, TreeMap<Identifier, Integer> outputs) {
        TreeMap<Identifier, Integer> perPosition = new TreeMap<>();
        for (Goods candidate : input.choices()) {
            Item item = BuiltInRegistries.ITEM.get(candidate.item()).orElseThrow().value();
            var remainder = item.getCraftingRemainder();
            if (remainder != null && remainder.count() > 0 && remainder.item().value() != Items.AIR) {
                perPosition.merge(vanilla(BuiltInRegistries.ITEM.getKey(remainder.item().value())), remainder.count(), Math::max);
            }
        }
        perPosition.forEach((id, count) -> outputs.merge(id, count, Integer::sum));
    }

    private static void addOutput(ItemStackTemplate result, int multiplier, TreeMap<Identifier, Integer> outputs) {
        // multiplyExact and addExact throw ArithmeticException on overflow, which read turns into
        // unknown.
        if (result.count() <= 0) throw new IllegalArgumentException("Empty recipe result");
        outputs.merge(vanilla(BuiltInRegistries.ITEM.getKey(result.item().value())), Math.multiplyExact(result.count(), multiplier), Math::addExact);
    }

    private static RecipeConversion conversion(List<InputChoice> inputs, TreeMap<Identifier, Integer> outputs) {
        return new RecipeConversion(inputs, outputs.entrySet().stream().map(entry -> new Goods(entry.getKey(), entry.getValue())).toList());
    }

    static InputChoice choice(Ingredient ingredient) {
        List<Holder<Item>> items = ingredient.items().limit(257).toList();
        if (items.isEmpty() || items.size() > 256) throw new IllegalArgumentException("Unbounded native ingredient");
        // Items outside the minecraft namespace, or air, make vanilla throw and the recipe
        // unsupported.
        return new InputChoice(items.stream()
            .map(holder -> new Goods(vanilla(BuiltInRegistries.ITEM.getKey(holder.value())), 1))
            .toList());
    }

    private static Identifier vanilla(Identifier item) {
        if (item == null || !item.getNamespace().equals("minecraft") || item.getPath().equals("air")) {
            throw new IllegalArgumentException("Unknown ingredient/output");
        }
        return item;
    }

    /**
     * The single form of unsupported reading: false with an empty rule list.
     */
    private static Reading unknown() { return new Reading(false, List.of()); }
}
