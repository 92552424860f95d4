// Stand-in for the game's statistic types and custom statistic ids (net.minecraft.stats.Stats) that the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Unlike the game's statistic types and custom ids, these are plain objects that are registered
 * nowhere.
 */
public final class Stats {
    private Stats() {}

    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>();

    public static final Identifier WALK_ONE_CM = Identifier.withDefaultNamespace("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier CROUCH_ONE_CM = Identifier.withDefaultNamespace("crouch_one_cm");
    public static final Identifier MOB_KILLS = Identifier.withDefaultNamespace("mob_kills");
    public static final Identifier ANIMALS_BRED = Identifier.withDefaultNamespace("animals_bred");
    public static final Identifier TRADED_WITH_VILLAGER = Identifier.withDefaultNamespace("traded_with_villager");
}
