/*
 * Turns one objective Component into rows of a label, an icon item and current/target counts for
 * drawing progress bars, taking the counts from QuestObjectiveProgress.parts. Objectives with
 * siblings get no rows, and separate passes them straight to QuestObjectiveProgress.separate.
 */
package de.raldaro.client.ui;

import de.raldaro.quest.QuestObjectiveProgress;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/// Derives icon and progress-bar rows for objective entries.
public final class QuestObjectiveRows {
	public record Row(Component label, Item item, int current, int target) {
		/// Returns how many of the given width's pixels are filled.
		public int filledPixels(final int width) {
			// A zero or negative target counts as full. Otherwise a negative current counts as
			// zero, and the product is computed in long to avoid int overflow and capped at width,
			// so current 3, target 8 and width 50 give 150 / 8 = 18 pixels.
			if (target <= 0) return width;
			return (int) Math.min(width, (long) Math.max(0, current) * width / target);
		}
	}

	private QuestObjectiveRows() {}

	/// Returns progress rows, or an empty list if the objective has siblings.
	public static List<Row> rows(final Component objective) {
		if (!objective.getSiblings().isEmpty()) return List.of();
		return QuestObjectiveProgress.parts(objective).stream().map(p -> new Row(p.label(), icon(p.label()),
			p.current(), p.target())).toList();
	}

	private static Item icon(final Component label) {
		// Labels must carry TranslatableContents or the cast throws. Vanilla item and block keys
		// resolve through the item registry, so block.minecraft.oak_log becomes minecraft:oak_log,
		// and unmatched keys fall back to paper.
		final var key = ((TranslatableContents) label.getContents()).getKey();
		if (key.equals("entity.minecraft.sheep")) return Items.SHEARS;
		if (key.equals("screen.village-quest.ui_review.logs")) return Items.OAK_LOG;
		if (key.equals("screen.village-quest.ui_review.mined_coal")) return Items.COAL;
		if (key.equals("screen.village-quest.ui_review.wool")) return Items.WOOL.pick(DyeColor.WHITE);
		if (key.startsWith("item.minecraft.") || key.startsWith("block.minecraft.")) return BuiltInRegistries.ITEM
			.getValue(Identifier.fromNamespaceAndPath("minecraft", key.substring(key.indexOf("minecraft.") + 10)));
		return Items.PAPER;
	}

	public static List<Component> separate(final Component objective) {
		return QuestObjectiveProgress.separate(objective);
	}
}
