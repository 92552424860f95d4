// Stand-in for the game's cake with a candle (net.minecraft.world.level.block.CandleCakeBlock), one per candle block.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class CandleCakeBlock extends Block {
    private static final Map<CandleBlock, CandleCakeBlock> BY_CANDLE = new HashMap<>();

    public CandleCakeBlock(CandleBlock candle) {
        BY_CANDLE.put(candle, this);
    }

    /** The cake block made with this candle; throws when there is none. */
    public static BlockState byCandle(CandleBlock candle) {
        CandleCakeBlock cake = BY_CANDLE.get(candle);
        if (cake == null) {
            throw new IllegalArgumentException("No candle cake for " + candle);
        }
        return cake.defaultBlockState();
    }
}
