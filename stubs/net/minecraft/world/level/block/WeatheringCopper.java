// Stand-in for the game's copper ageing (net.minecraft.world.level.block.WeatheringCopper): each block's next and previous stage.
package net.minecraft.world.level.block;

import java.util.Optional;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public interface WeatheringCopper {
    /** Unaffected -> exposed -> weathered -> oxidized, for the copper blocks of the stand-in. */
    Supplier<BiMap<Block, Block>> NEXT_BY_BLOCK = Suppliers.memoize(() -> {
        BiMap<Block, Block> next = HashBiMap.create();
        // Only golem statue stages are chained here; the game chains every copper family.
        WeatheringCopperBlocks.Stages stages = Blocks.COPPER_GOLEM_STATUE.weathering();
        next.put(stages.unaffected(), stages.exposed());
        next.put(stages.exposed(), stages.weathered());
        next.put(stages.weathered(), stages.oxidized());
        return next;
    });
    Supplier<BiMap<Block, Block>> PREVIOUS_BY_BLOCK = Suppliers.memoize(() -> NEXT_BY_BLOCK.get().inverse());

    static Optional<Block> getNext(Block block) {
        return Optional.ofNullable(NEXT_BY_BLOCK.get().get(block));
    }

    static Optional<Block> getPrevious(Block block) {
        return Optional.ofNullable(PREVIOUS_BY_BLOCK.get().get(block));
    }
}
