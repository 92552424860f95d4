/*
 * Reads what consuming an item leaves behind, from its data components. Registered project plaques
 * are delegated elsewhere. Any other vanilla item needs a stack size from 1 to 99, and it is
 * supported with no conversions when it has neither a consumable nor a use remainder. It is also
 * supported with no conversions when all its consume effects are of accepted kinds and it has no
 * remainder. A remainder becomes one conversion from one item to the remainder stack.
 */
package de.raldaro.kingdom;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.PlaySoundConsumeEffect;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect;

public final class NativeMarketConsumptionRules {
	/**
	 * Matched by exact class, so subclasses of these effect types are not accepted.
	 */
	private static final Set<Class<?>> EFFECTS = Set.of(ApplyStatusEffectsConsumeEffect.class,
		ClearAllStatusEffectsConsumeEffect.class, PlaySoundConsumeEffect.class,
		RemoveStatusEffectsConsumeEffect.class, TeleportRandomlyConsumeEffect.class);

	private NativeMarketConsumptionRules() {}

	public static NativeMarketRecipeRules.Reading read(
		Identifier item, DataComponentMap components) {
		try {
			// Plaques are handled before the null, namespace and component checks below, so those
			// checks do not apply to them.
			if (NativeMarketProjectPlaques.registered(item))
				return NativeMarketProjectPlaques.consumption(item,
					BuiltInRegistries.ITEM.get(item).orElseThrow().value(),
					components);
			if (item == null || !item.getNamespace().equals("minecraft")
				|| !BuiltInRegistries.ITEM.containsKey(item)
				|| item.getPath().equals("air")
				|| components == null)
				return unknown();
			var maxStackSize = components.get(DataComponents.MAX_STACK_SIZE);
			// A missing stack size, or one outside 1 to 99, makes the item unsupported.
			if (maxStackSize == null || maxStackSize < 1 || maxStackSize > 99)
				return unknown();
			var food = components.get(DataComponents.CONSUMABLE);
			var remainder = components.get(DataComponents.USE_REMAINDER);
			// A use remainder without a consumable component is unsupported; an item with neither
			// has nothing to convert.
			if (food == null)
				return remainder == null
					? new NativeMarketRecipeRules.Reading(true, List.of()) : unknown();
			if (food.onConsumeEffects().stream().anyMatch(
				effect -> !EFFECTS.contains(effect.getClass())))
				return unknown();
			if (remainder == null)
				return new NativeMarketRecipeRules.Reading(true, List.of());
			var output = remainder.convertInto();
			// The remainder must be a plain stack with no component changes, not air, and a count
			// of at least one.
			if (!output.components().isEmpty()
				|| output.item().value() == Items.AIR || output.count() < 1)
				return unknown();
			var input = new MarketAcquisitionBounds.InputChoice(List.of(
				new MarketAcquisitionBounds.Goods(item, 1)));
			// For example, a remainder of two units of X gives the conversion of one of this item
			// into two of X.
			var produced = new MarketAcquisitionBounds.Goods(
				BuiltInRegistries.ITEM.getKey(output.item().value()), output.count());
			return new NativeMarketRecipeRules.Reading(true,
				List.of(new MarketAcquisitionBounds.RecipeConversion(
					List.of(input), List.of(produced)))
			);
		} catch (RuntimeException invalid) {
			return unknown();
		}
	}

	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}
}
