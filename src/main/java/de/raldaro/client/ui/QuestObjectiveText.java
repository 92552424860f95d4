package de.raldaro.client.ui;

import de.raldaro.quest.QuestObjectiveProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/// Separates an objective into alternatives and wraps them independently.
public final class QuestObjectiveText {
	public record Line(String text, boolean complete) {}

	private QuestObjectiveText() {}

	/// Returns wrapped objective rows with each alternative's completion state.
	public static List<Line> wrap(final Component source, final Function<String, List<String>> wrapper) {
		final var lines = new ArrayList<Line>();
		for (final var part : QuestObjectiveProgress.separate(source)) {
			// Completion is checked once per alternative, and every wrapped line of that
			// alternative shares the flag.
			final var complete = QuestObjectiveProgress.complete(part);
			for (final var line : wrapper.apply(part.getString())) {
				lines.add(new Line(line, complete));
			}
		}
		// The result is an immutable copy of the collected lines.
		return List.copyOf(lines);
	}
}
