/*
 * Immutable pair of a quest title and its display lines.
 */
package de.raldaro.quest.special;

import java.util.List;

import net.minecraft.network.chat.Component;

public record SpecialQuestStatus(Component title, List<Component> lines) {}
