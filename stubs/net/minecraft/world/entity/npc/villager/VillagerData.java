// Stand-in for the game's villager data (net.minecraft.world.entity.npc.villager.VillagerData): the profession.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

/**
 * The game's data also holds type and level.
 */
public record VillagerData(Holder<VillagerProfession> profession) {
}
