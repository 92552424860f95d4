/*
 * Reads what a vanilla candle can become through its candle-cake block. The result combines the
 * transformation rules for that cake with the rules read from the cake's loot table, with
 * duplicates removed. Any failed check or runtime exception gives an unsupported, empty reading.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.storage.loot.LootTable;

final class NativeMarketCandleRules {
	private NativeMarketCandleRules() {}

	static NativeMarketRecipeRules.Reading read(
		Identifier item, HolderLookup.Provider provider,
		NativeMarketTransformerCatalog.Reading transformers) {
		try {
			// The transformer catalog must itself be a supported reading before anything is looked
			// up.
			if (item == null || !item.getNamespace().equals("minecraft")
				|| provider == null || transformers == null || !transformers.supported())
				return unknown();
			var object = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
			// Exact class tests mean only a plain BlockItem whose block is exactly CandleBlock
			// passes; the checks below then require the item and the block to share one
			// identifier.
			if (object.getClass() != BlockItem.class
				|| ((BlockItem) object).getBlock().getClass() != CandleBlock.class)
				return unknown();
			var candle = (CandleBlock) ((BlockItem) object).getBlock();
			if (candle.asItem() != object
				|| !item.equals(BuiltInRegistries.BLOCK.getKey(candle)))
				return unknown();
			// The cake block paired with this candle must be exactly CandleCakeBlock and have a
			// minecraft key.
			var cake = CandleCakeBlock.byCandle(candle).getBlock();
			if (cake.getClass() != CandleCakeBlock.class || !BuiltInRegistries.BLOCK
				.getKey(cake).getNamespace().equals("minecraft"))
				return unknown();
			var transformed = NativeMarketBlockTransformRules.readVariant(
				item, cake, transformers.definitions(), provider);
			if (!transformed.supported())
				return unknown();
			var rules = new ArrayList<>(transformed.rules());
			var drop = cake.getLootTable();
			// With no loot table key only the transform rules remain; a key missing from the
			// provider is unsupported, and the empty table adds nothing.
			if (drop.isPresent()) {
				var table = provider.lookupOrThrow(Registries.LOOT_TABLE).get(drop.get());
				if (table.isEmpty())
					return unknown();
				if (table.get().value() != LootTable.EMPTY) {
					var harvest = NativeMarketDropRules.read(
						item, table.get().value(), provider);
					if (!harvest.supported())
						return unknown();
					rules.addAll(harvest.rules());
				}
			}
			// distinct removes rules that both the transform and the loot sources produced.
			return new NativeMarketRecipeRules.Reading(true,
				rules.stream().distinct().toList());
		} catch (RuntimeException unproved) {
			return unknown();
		}
	}

	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}
}
