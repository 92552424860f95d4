/*
 * Carries a story quest status as a title component plus its body line components.
 */
package de.raldaro.quest.story;

import java.util.List;

import net.minecraft.network.chat.Component;

public record StoryQuestStatus(Component title, List<Component> lines) {
}
