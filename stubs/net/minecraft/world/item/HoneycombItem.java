// Stand-in for the game's honeycomb item (net.minecraft.world.item.HoneycombItem): which blocks wax into which.
package net.minecraft.world.item;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopperBlocks;

public class HoneycombItem extends Item {
    /** Unwaxed block to its waxed form, for the copper blocks of the stand-in. */
    public static final Supplier<BiMap<Block, Block>> WAXABLES = Suppliers.memoize(() -> {
        BiMap<Block, Block> waxables = HashBiMap.create();
        WeatheringCopperBlocks.Stages plain = Blocks.COPPER_GOLEM_STATUE.weathering();
        WeatheringCopperBlocks.Stages waxed = Blocks.COPPER_GOLEM_STATUE.waxed();
        waxables.put(plain.unaffected(), waxed.unaffected());
        waxables.put(plain.exposed(), waxed.exposed());
        waxables.put(plain.weathered(), waxed.weathered());
        waxables.put(plain.oxidized(), waxed.oxidized());
        return waxables;
    });
    /** Waxed block to its unwaxed form. */
    public static final Supplier<BiMap<Block, Block>> WAX_OFF_BY_BLOCK = Suppliers.memoize(() -> WAXABLES.get().inverse());

    public HoneycombItem(Item.Properties properties) {
        super(properties);
    }
}
