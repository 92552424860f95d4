/*
 * Immutable carrier pairing a title component with a list of line components.
 */
package de.raldaro.quest.weekly;

import java.util.List;

import net.minecraft.network.chat.Component;

public record WeeklyQuestStatus(Component title, List<Component> lines) {
}
