// Stand-in for the game's provider choosing by block tests (net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedStateProvider).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

/** The first rule whose test holds gives the block; otherwise the fallback (null when there is none). */
public class RuleBasedStateProvider extends BlockStateProvider {
    private final Holder<BlockStateProvider> fallback;
    private final List<Rule> rules;

    public RuleBasedStateProvider(Holder<BlockStateProvider> fallback, List<Rule> rules) {
        this.fallback = fallback;
        this.rules = List.copyOf(rules);
    }

    public Holder<BlockStateProvider> fallback() {
        return fallback;
    }

    public List<Rule> rules() {
        return rules;
    }

    /** One test and the provider used when it holds. */
    public record Rule(BlockPredicate ifTrue, Holder<BlockStateProvider> then) {
    }
}
