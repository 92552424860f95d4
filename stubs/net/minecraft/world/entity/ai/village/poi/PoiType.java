// Stand-in for the game's point-of-interest kind (net.minecraft.world.entity.ai.village.poi.PoiType): which blocks it is, tickets and range.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class PoiType {
    private final Predicate<BlockState> matchingStates;
    private final int maxTickets;
    private final int validRange;

    public PoiType(Predicate<BlockState> matchingStates, int maxTickets, int validRange) {
        this.matchingStates = matchingStates;
        this.maxTickets = maxTickets;
        this.validRange = validRange;
    }

    public boolean is(BlockState state) {
        return matchingStates.test(state);
    }

    public int maxTickets() {
        return maxTickets;
    }

    public int validRange() {
        return validRange;
    }
}
