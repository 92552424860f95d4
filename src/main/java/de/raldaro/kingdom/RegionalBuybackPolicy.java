/*
 * Holds a fixed table of sixteen buyback candidates, each an item name with a lot size and a sale
 * value.
 */
package de.raldaro.kingdom;

import java.util.List;

final class RegionalBuybackPolicy {
    private RegionalBuybackPolicy() {}

    record Candidate(String item, int lot, long sale) {}

    /**
     * List.of makes the table unmodifiable and keeps this declaration order for anyone iterating
     * or indexing it.
     */
    static final List<Candidate> CANDIDATES = List.of(
            new Candidate("wheat", 32, 4), new Candidate("wheat_seeds", 64, 4),
            new Candidate("potato", 32, 4), new Candidate("bread", 32, 6),
            new Candidate("coal", 32, 6), new Candidate("copper_ingot", 16, 7),
            new Candidate("iron_ingot", 8, 8), new Candidate("hay_block", 8, 4),
            new Candidate("white_wool", 16, 4), new Candidate("leather", 8, 4),
            new Candidate("dandelion", 32, 4), new Candidate("honey_bottle", 16, 8),
            new Candidate("honeycomb", 8, 4), new Candidate("paper", 32, 4),
            new Candidate("feather", 32, 6), new Candidate("ink_sac", 8, 4));
}
