package de.raldaro.client.screen;

import de.raldaro.network.RewardPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The rows a reward choice shows: its currency split into coins, then its items. */
public final class RewardPreview {
	/** Marks per Crown; the rest is paid in Silver Marks. */
	private static final long MARKS_PER_CROWN = 10L;

	private RewardPreview() {
	}

	/**
	 * One row: a currency unit ("crown" or "silvermark") with an empty stack, or an item stack
	 * with an empty currency.
	 */
	public record Entry(String currency, long count, ItemStack stack) {
	}

	/** 23 marks and a bread give "2 crown", "3 silvermark", "1 bread"; zero amounts and empty stacks give no row. */
	public static List<Entry> rows(RewardPayloads.Choice choice) {
		List<Entry> rows = new ArrayList<>();
		// A negative amount counts as zero, so it gives no coin rows.
		long marks = Math.max(0L, choice.currency());
		// Whole Crowns first: 23 marks give 23 / 10 = 2 Crowns.
		if (marks / MARKS_PER_CROWN > 0)
			rows.add(new Entry("crown", marks / MARKS_PER_CROWN, ItemStack.EMPTY));
		// The remainder is paid in Silver Marks: 23 % 10 = 3.
		if (marks % MARKS_PER_CROWN > 0)
			rows.add(new Entry("silvermark", marks % MARKS_PER_CROWN, ItemStack.EMPTY));
		for (ItemStack stack : choice.items())
			if (!stack.isEmpty())
				rows.add(new Entry("", stack.getCount(), stack.copy()));
		return rows;
	}
}
