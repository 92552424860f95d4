/*
 * Derives a per-unit credit ceiling, in millionths, for each item reachable from fixed-price
 * purchases and recipe rules. solve marks every mentioned item unknown and lets each purchase set
 * its outputs' credits so their total fits the price. It then lets each netted recipe cap its
 * outputs by the cheapest cost of its inputs, repeating until a full pass changes nothing. One
 * work counter covers both phases, and running out yields a Result marked incomplete, whose
 * payouts and sources are zero. Lists are sorted by content-derived string keys first, so the
 * outcome does not depend on caller order.
 */
package de.raldaro.kingdom;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/**
 * Computes conservative upper bounds on item credits from declared market purchases and recipe
 * conversions.
 */
public final class MarketAcquisitionBounds {
    /**
     * Credits are fixed-point with six decimal places, so 1_500_000 means 1.5 per item.
     */
    private static final long SCALE = 1_000_000L;
    private static final long MAX_PRICE = 1_000_000_000L;
    /**
     * Ceiling for any known credit: one item priced at MAX_PRICE, expressed in SCALE units.
     */
    private static final long MAX_CREDIT = MAX_PRICE * SCALE;
    /**
     * Sentinel for items no purchase or rule has bounded yet; Result rejects every other value
     * outside 0..MAX_CREDIT.
     */
    private static final long UNKNOWN = Long.MAX_VALUE;
    private static final int MAX_NODES = 4_096;
    private static final int MAX_RULES = 8_192;
    /**
     * Default number of purchase applications plus rule visits that solve may spend before giving
     * up.
     */
    private static final int WORK_BUDGET = 200_000;

    private MarketAcquisitionBounds() {}

    /**
     * Only items in these two namespaces may appear in goods or in a credit snapshot.
     */
    private static boolean sourceNamespace(Identifier item) {
        return item != null
                && (item.getNamespace().equals("minecraft")
                        || item.getNamespace().equals("village-quest"));
    }

    public record Goods(Identifier item, int quantity) {
        public Goods {
            if (!sourceNamespace(item) || quantity < 1 || quantity > 4_096)
                throw new IllegalArgumentException("Invalid acquisition goods");
        }
    }

    public record Acquisition(long price, List<Goods> outputs) {
        public Acquisition {
            if (price < 0 || price > MAX_PRICE) throw new IllegalArgumentException("Invalid acquisition price");
            outputs = canonical(outputs);
        }
    }

    public record Conversion(List<Goods> inputs, List<Goods> outputs) {
        public Conversion {
            inputs = canonical(inputs);
            outputs = canonical(outputs);
        }
    }

    /** One recipe ingredient position and the goods that may fill it. */
    public record InputChoice(List<Goods> choices) {
        public InputChoice {
            if (choices == null || choices.isEmpty() || choices.size() > 256
                    || choices.stream().anyMatch(Objects::isNull))
                throw new IllegalArgumentException("Unbounded ingredient choices");
            // Duplicates are dropped and choices sorted by item then quantity, so a position's
            // text form is stable.
            choices = choices.stream().distinct()
                    .sorted(java.util.Comparator.comparing((Goods g) -> g.item())
                            .thenComparingInt(Goods::quantity))
                    .toList();
        }
    }

    public record RecipeConversion(List<InputChoice> inputs, List<Goods> outputs) {
        public RecipeConversion {
            if (inputs == null || inputs.isEmpty() || inputs.size() > 64
                    || inputs.stream().anyMatch(Objects::isNull))
                throw new IllegalArgumentException("Invalid recipe positions");
            // Positions are ordered by their choice list text, so the rule's string form ignores
            // ingredient order.
            inputs = inputs.stream().sorted(java.util.Comparator.comparing(c -> key(c.choices()))).toList();
            outputs = canonical(outputs);
        }
    }

    public record Result(boolean complete, Map<Identifier, Long> credits) {
        public Result {
            // Each value must be UNKNOWN or within 0..MAX_CREDIT; the copy keeps later writes to
            // the solver's map out of the result.
            if (credits == null || credits.size() > MAX_NODES) throw new IllegalArgumentException("Invalid credit snapshot");
            for (var entry : credits.entrySet())
                if (!sourceNamespace(entry.getKey()) || entry.getValue() == null
                        || entry.getValue() != UNKNOWN && (entry.getValue() < 0 || entry.getValue() > MAX_CREDIT))
                    throw new IllegalArgumentException("Invalid credit snapshot");
            credits = Map.copyOf(credits);
        }

        /** Largest payout for the given quantity; incomplete results and unknown credits yield zero. */
        public long maximumPayout(Identifier item, int quantity) {
            if (quantity < 1 || quantity > 4_096) throw new IllegalArgumentException("Invalid payout quantity");
            // Items never seen count as UNKNOWN. The product is floored: credit 2_500_000 for
            // quantity 3 gives 7_500_000 / SCALE = 7.
            long credit = credits.getOrDefault(item, UNKNOWN);
            return !complete || credit == UNKNOWN ? 0
                    : BigInteger.valueOf(credit).multiply(BigInteger.valueOf(quantity))
                            .divide(BigInteger.valueOf(SCALE)).longValueExact();
        }

        public MarketPricePolicy.Source source(Identifier item) {
            long credit = credits.getOrDefault(item, UNKNOWN);
            // Incomplete or unknown yields amount 0 over denominator 1.
            if (!complete || credit == UNKNOWN) return new MarketPricePolicy.Source(0L, 1);
            // Starts at 4_096 and halves until the scaled amount fits MAX_PRICE; MAX_CREDIT ×
            // 4_096 is about 4.1e18, below Long.MAX_VALUE, so the product cannot overflow.
            // Example: credit 2_500_000 gives 2_500_000 × 4_096 / SCALE = 10_240 over 4_096.
            int denominator = 4_096;
            while (denominator > 1 && credit * denominator / SCALE > MAX_PRICE) denominator /= 2;
            return new MarketPricePolicy.Source(credit * denominator / SCALE, denominator);
        }
    }

    public static Result solve(List<Acquisition> acquisitions, List<Conversion> conversions) {
        return solve(acquisitions, conversions, WORK_BUDGET);
    }

    public static Result solve(List<Acquisition> acquisitions,
            List<Conversion> conversions, int workBudget) {
        return solve(acquisitions, conversions, List.of(), workBudget);
    }

    public static Result solve(List<Acquisition> acquisitions, List<Conversion> conversions,
            List<RecipeConversion> recipes) {
        return solve(acquisitions, conversions, recipes, WORK_BUDGET);
    }

    private static Result solve(List<Acquisition> acquisitions, List<Conversion> conversions,
            List<RecipeConversion> recipes, int workBudget) {
        // Caps the graph at 512 purchases and MAX_RULES rules combined, and the budget at
        // 1..1_000_000 steps; null lists or elements are rejected.
        if (acquisitions == null || conversions == null || recipes == null || acquisitions.size() > 512
                || conversions.size() + recipes.size() > MAX_RULES || workBudget < 1 || workBudget > 1_000_000
                || acquisitions.stream().anyMatch(Objects::isNull)
                || conversions.stream().anyMatch(Objects::isNull) || recipes.stream().anyMatch(Objects::isNull))
            throw new IllegalArgumentException("Unbounded price graph");

        // The key compares as text, so a price of 10 sorts before 9; it only needs to fix a
        // repeatable order.
        var purchases = acquisitions.stream()
                .sorted(java.util.Comparator.comparing(a -> a.price() + ":" + key(a.outputs()))).toList();
        var allRules = new java.util.ArrayList<RecipeConversion>(recipes);
        // Plain conversions become recipes with exactly one choice per position, so a single loop
        // handles both kinds.
        for (var transform : conversions) {
            allRules.add(new RecipeConversion(transform.inputs().stream()
                    .map(g -> new InputChoice(List.of(g))).toList(), transform.outputs()));
        }
        var originalRules = allRules.stream()
                .sorted(java.util.Comparator.comparing(c -> c.inputs().toString() + ">" + key(c.outputs()))).toList();
        var credits = new TreeMap<Identifier, Long>();
        // Every item mentioned anywhere starts as UNKNOWN, so the later credits.get calls never
        // return null.
        for (var purchase : purchases) addNodes(credits, purchase.outputs());
        for (var transform : originalRules) {
            for (var input : transform.inputs()) addNodes(credits, input.choices());
            addNodes(credits, transform.outputs());
        }
        var rules = originalRules.stream().map(MarketAcquisitionBounds::net).toList();
        int remaining = workBudget;
        // Each purchase bounds its outputs' total credit by price × SCALE; a price of 3 gives a
        // budget of 3_000_000.
        for (var purchase : purchases) {
            if (remaining-- <= 0) return new Result(false, credits);
            constrain(credits, purchase.outputs(),
                    BigInteger.valueOf(purchase.price()).multiply(BigInteger.valueOf(SCALE)));
        }
        boolean changed;
        // Once known, a credit only goes down, so passes settle; the work counter bounds them
        // regardless.
        do {
            changed = false;
            for (var transform : rules) {
                if (remaining-- <= 0) return new Result(false, credits);
                // A rule whose outputs all cancel against its inputs bounds nothing.
                if (transform.outputs().isEmpty()) continue;
                var inputCredit = recipeBudget(credits, transform.inputs());
                // Skipped while some position has no known choice; a later pass retries it once
                // that input is bounded.
                if (inputCredit == null) continue;
                changed |= constrain(credits, transform.outputs(), inputCredit);
            }
        } while (changed);
        return new Result(true, credits);
    }

    private record NetRule(List<InputChoice> inputs, List<Goods> outputs) {}

    /**
     * Cancels single-choice inputs against the same item among the rule's outputs, so a rule
     * cannot raise the credit of goods it merely hands back.
     */
    private static NetRule net(RecipeConversion transform) {
        // TreeMap keeps the remaining outputs sorted by identifier, as canonical lists are.
        var outputs = new TreeMap<Identifier, Integer>();
        for (var output : transform.outputs()) outputs.put(output.item(), output.quantity());
        var inputs = new java.util.ArrayList<InputChoice>();
        for (var input : transform.inputs()) {
            // Multi-choice positions stay whole, since which choice is consumed is not known.
            if (input.choices().size() != 1) {
                inputs.add(input);
                continue;
            }
            var goods = input.choices().getFirst();
            // Example: input A×2 with outputs A×1 and B×1 nets to input A×1 and output B×1.
            int returned = Math.min(goods.quantity(), outputs.getOrDefault(goods.item(), 0));
            if (returned > 0) outputs.put(goods.item(), outputs.get(goods.item()) - returned);
            if (goods.quantity() > returned)
                inputs.add(new InputChoice(List.of(new Goods(goods.item(), goods.quantity() - returned))));
        }
        return new NetRule(List.copyOf(inputs), outputs.entrySet().stream()
                .filter(e -> e.getValue() > 0).map(e -> new Goods(e.getKey(), e.getValue())).toList());
    }

    /**
     * Sums, per position, the cheapest known candidate credit × quantity; null if some position
     * has no known candidate. Example: choices A×2 at 1_000_000 and B×1 at 3_000_000 cost
     * 2_000_000.
     */
    private static BigInteger recipeBudget(Map<Identifier, Long> credits, List<InputChoice> inputs) {
        var total = BigInteger.ZERO;
        for (var input : inputs) {
            BigInteger cheapest = null;
            for (var candidate : input.choices()) {
                long credit = credits.get(candidate.item());
                if (credit == UNKNOWN) continue;
                var cost = BigInteger.valueOf(credit).multiply(BigInteger.valueOf(candidate.quantity()));
                cheapest = cheapest == null ? cost : cheapest.min(cost);
            }
            if (cheapest == null) return null;
            total = total.add(cheapest);
        }
        return total;
    }

    /**
     * Lowers output credits so their quantity-weighted total stays within budget; returns whether
     * any credit was set or reduced.
     */
    private static boolean constrain(Map<Identifier, Long> credits, List<Goods> outputs, BigInteger budget) {
        var known = BigInteger.ZERO;
        int unknownQuantity = 0;
        boolean changed = false;
        for (var goods : outputs) {
            long credit = credits.get(goods.item());
            if (credit == UNKNOWN) {
                unknownQuantity += goods.quantity();
            } else {
                known = known.add(BigInteger.valueOf(credit)
                        .multiply(BigInteger.valueOf(goods.quantity())));
            }
        }
        if (unknownQuantity > 0) {
            // Unknown outputs split what the known ones leave, per unit, floored and capped at
            // MAX_CREDIT. Example: budget 10_000_000, A×2 known at 3_000_000 and B×1 unknown gives
            // B 4_000_000.
            long share = budget.subtract(known).max(BigInteger.ZERO)
                    .divide(BigInteger.valueOf(unknownQuantity))
                    .min(BigInteger.valueOf(MAX_CREDIT))
                    .longValueExact();
            for (var goods : outputs) {
                if (credits.get(goods.item()) == UNKNOWN) {
                    credits.put(goods.item(), share);
                    changed = true;
                }
            }
        }
        var current = total(credits, outputs);
        // If the total still exceeds budget, each credit is scaled by budget / current, floored.
        // Example: A×2 at 4_000_000 with budget 6_000_000 gives unknown B a share of 0 and A
        // 4_000_000 × 6_000_000 / 8_000_000 = 3_000_000.
        if (current.compareTo(budget) > 0) {
            for (var goods : outputs) {
                long before = credits.get(goods.item());
                long after = BigInteger.valueOf(before).multiply(budget)
                        .divide(current).longValueExact();
                // Only decreases are written, which keeps known credits monotone.
                if (after < before) {
                    credits.put(goods.item(), after);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static BigInteger total(Map<Identifier, Long> credits, List<Goods> goods) {
        var total = BigInteger.ZERO;
        for (var entry : goods) {
            total = total.add(BigInteger.valueOf(credits.get(entry.item()))
                    .multiply(BigInteger.valueOf(entry.quantity())));
        }
        return total;
    }

    private static void addNodes(Map<Identifier, Long> credits, List<Goods> goods) {
        for (var entry : goods) credits.putIfAbsent(entry.item(), UNKNOWN);
        // Limits the graph to MAX_NODES distinct items.
        if (credits.size() > MAX_NODES) throw new IllegalArgumentException("Unbounded price nodes");
    }

    /**
     * Rejects null, empty or over-64-entry lists, sums quantities of repeated items and returns
     * entries sorted by identifier, so [A×2, B×1, A×3] becomes [A×5, B×1]; a merged quantity above
     * 4_096 or a total above MAX_RULES throws.
     */
    private static List<Goods> canonical(List<Goods> goods) {
        if (goods == null || goods.isEmpty() || goods.size() > 64
                || goods.stream().anyMatch(Objects::isNull))
            throw new IllegalArgumentException("Invalid conversion contents");
        var quantities = new TreeMap<Identifier, Integer>();
        int total = 0;
        for (var entry : goods) {
            quantities.merge(entry.item(), entry.quantity(), Integer::sum);
            total += entry.quantity();
        }
        if (total > MAX_RULES || quantities.values().stream().anyMatch(q -> q > 4_096))
            throw new IllegalArgumentException("Unbounded contents");
        return quantities.entrySet().stream().map(e -> new Goods(e.getKey(), e.getValue())).toList();
    }

    /**
     * A list's text form serves as a sort key.
     */
    private static String key(List<Goods> goods) { return goods.toString(); }
}
