/*
 * Describes the eight vanilla copper chest blocks as one closed family. member tests a single
 * block by exact class and name. boundedFamily checks that the registry tag, the weathering steps
 * and the waxing maps all stay inside those eight. conversions lists a conversion from one unit of
 * an item to each chest.
 */
package de.raldaro.kingdom;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

final class NativeMarketCopperChestRules {
	/**
	 * Paths in the minecraft namespace; their order sets the order of the conversions.
	 */
	static final List<String> NAMES = List.of("copper_chest",
		"exposed_copper_chest", "weathered_copper_chest", "oxidized_copper_chest",
		"waxed_copper_chest", "waxed_exposed_copper_chest",
		"waxed_weathered_copper_chest", "waxed_oxidized_copper_chest");

	private NativeMarketCopperChestRules() {}

	static boolean member(Block block) {
		// && binds tighter than ||, so this rejects null and any block whose exact class is
		// neither chest class.
		if (block == null || block.getClass() != CopperChestBlock.class
			&& block.getClass() != WeatheringCopperChestBlock.class)
			return false;
		var id = BuiltInRegistries.BLOCK.getKey(block);
		return id != null && id.getNamespace().equals("minecraft")
			&& NAMES.contains(id.getPath());
	}

	static boolean boundedFamily(HolderLookup.Provider entries) {
		try {
			if (entries == null) return false;
			// Collected into a set, so two names resolving to the same block shrink it below eight
			// and fail the size check.
			var family = NAMES.stream().map(name -> BuiltInRegistries.BLOCK.getValue(
				Identifier.withDefaultNamespace(name))).collect(Collectors.toSet());
			var tag = entries.lookupOrThrow(Registries.BLOCK).get(BlockTags.COPPER_CHESTS);
			// The COPPER_CHESTS tag must hold exactly these blocks, no more and no fewer.
			if (family.size() != 8 || tag.isEmpty() || !tag.get().stream()
				.map(holder -> holder.value()).collect(Collectors.toSet()).equals(family))
				return false;
			for (var block : family) {
				// Each chest needs an item form and must default to a single chest that is not
				// waterlogged.
				if (!member(block) || block.asItem() == Items.AIR
					|| block.defaultBlockState().getValue(ChestBlock.TYPE) != ChestType.SINGLE
					|| block.defaultBlockState().getValue(ChestBlock.WATERLOGGED))
					return false;
				// Weathering and waxing must stay within the eight chests.
				for (var other : List.of(WeatheringCopper.getNext(block),
					WeatheringCopper.getPrevious(block)))
					if (other.isPresent() && !family.contains(other.get()))
						return false;
				// Waxing and wax removal must map each chest onto another member, just as the
				// weathering steps must.
				for (var change : List.of(HoneycombItem.WAXABLES.get(),
					HoneycombItem.WAX_OFF_BY_BLOCK.get()))
					if (change.containsKey(block) && !family.contains(change.get(block)))
						return false;
			}
			return true;
		} catch (RuntimeException invalid) {
			// An exception from any lookup makes the family count as unbounded.
			return false;
		}
	}

	/**
	 * Gives eight conversions in NAMES order, each turning one unit of the given item into one of
	 * that chest; the item itself is not checked here.
	 */
	static List<MarketAcquisitionBounds.RecipeConversion> conversions(Identifier item) {
		return NAMES.stream().map(name -> new MarketAcquisitionBounds.RecipeConversion(
			List.of(new MarketAcquisitionBounds.InputChoice(
				List.of(new MarketAcquisitionBounds.Goods(item, 1)))),
			List.of(new MarketAcquisitionBounds.Goods(
				Identifier.withDefaultNamespace(name), 1)))).toList();
	}
}
