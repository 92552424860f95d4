/*
 * Recognizes vanilla door items and turns one door into conversion rules toward every door in the
 * game. member checks a single item or block by exact class, by namespace and by an item-to-block
 * round trip. family walks every block in the lookup and throws unless each door there passes
 * member, the set matches the built-in registry's doors, and the set stays closed under copper
 * weathering and waxing. read catches those failures and returns an unsupported reading.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperDoorBlock;

final class NativeMarketDoorRules {
	private NativeMarketDoorRules() {
	}

	static boolean member(Item item) {
		return item != null && item.getClass() == DoubleHighBlockItem.class
			&& member(((DoubleHighBlockItem) item).getBlock());
	}

	/**
	 * Exact class tests keep out door subclasses, and the item round trip rejects doors whose item
	 * places a different block.
	 */
	static boolean member(Block block) {
		if (block == null
			|| block.getClass() != DoorBlock.class && block.getClass() != WeatheringCopperDoorBlock.class)
			return false;
		var id = BuiltInRegistries.BLOCK.getKey(block);
		return id != null && id.getNamespace().equals("minecraft")
			&& block.asItem().getClass() == DoubleHighBlockItem.class
			&& ((DoubleHighBlockItem) block.asItem()).getBlock() == block;
	}

	// All doors must be proven vanilla and closed under weathering and waxing.
	static Set<Block> family(HolderLookup.Provider lookup) {
		var family = new LinkedHashSet<Block>();
		// Any DoorBlock that fails member, or that arrives once 64 doors are already held, throws;
		// so a 65th door fails the whole family.
		for (var holder : lookup.lookupOrThrow(Registries.BLOCK).listElements().toList())
			if (holder.value() instanceof DoorBlock)
				if (member(holder.value()) && family.size() < 64)
					family.add(holder.value());
				else
					throw new IllegalArgumentException("Unproved native door partner");
		var actual = new LinkedHashSet<Block>();
		for (var block : BuiltInRegistries.BLOCK)
			if (block instanceof DoorBlock)
				actual.add(block);
		// LinkedHashSet equality ignores order, so this only requires both sources to hold the
		// same doors.
		if (family.isEmpty() || !family.equals(actual))
			throw new IllegalArgumentException("Incomplete door family");
		for (var block : family) {
			// getNext and getPrevious give the neighbouring oxidation stages. A stage outside the
			// family, or a wax target outside it below, means the set is not closed.
			for (var next : List.of(WeatheringCopper.getNext(block), WeatheringCopper.getPrevious(block)))
				if (next.isPresent() && !family.contains(next.get()))
					throw new IllegalArgumentException("Unproved door weathering");
			for (var map : List.of(HoneycombItem.WAXABLES.get(), HoneycombItem.WAX_OFF_BY_BLOCK.get()))
				if (map.containsKey(block) && !family.contains(map.get(block)))
					throw new IllegalArgumentException("Unproved door wax target");
		}
		return Set.copyOf(family);
	}

	static NativeMarketRecipeRules.Reading read(Identifier item, HolderLookup.Provider lookup) {
		try {
			if (item == null || !member(BuiltInRegistries.ITEM.get(item).orElseThrow().value())
				|| lookup == null)
				return unknown();
			var input = List.of(new MarketAcquisitionBounds.InputChoice(
				List.of(new MarketAcquisitionBounds.Goods(item, 1))));
			var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
			// Adds one rule per family door: one of this door goes in, and the same door plus one
			// of the family door come out. A family of N doors gives N rules.
			for (var block : family(lookup))
				rules.add(new MarketAcquisitionBounds.RecipeConversion(input, List.of(
					new MarketAcquisitionBounds.Goods(item, 1),
					new MarketAcquisitionBounds.Goods(
						BuiltInRegistries.ITEM.getKey(block.asItem()), 1))));
			return new NativeMarketRecipeRules.Reading(true, rules);
		} catch (RuntimeException invalid) {
			return unknown();
		}
	}

	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}
}
