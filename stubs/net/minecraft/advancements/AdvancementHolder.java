// Stand-in for the game's loaded advancement (net.minecraft.advancements.AdvancementHolder): its id.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id) {
}
