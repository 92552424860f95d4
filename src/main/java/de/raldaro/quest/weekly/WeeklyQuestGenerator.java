/*
 * Builds the fixed weekly quest definitions once, when the class loads, and hands them out by
 * type. The static block calls add for each of the seven weekly types. Each goal list passed after
 * the type becomes one progress line of that type's definition, in argument order.
 * WeeklyQuestService and the quest master screen look the definitions up through definition.
 */
package de.raldaro.quest.weekly;

import de.raldaro.quest.repeatable.RepeatableGoal;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;

/**
 * The definition of every weekly quest type, goal by goal in the order of its progress lines, at
 * the normal profile's targets.
 */
public final class WeeklyQuestGenerator {
    /**
     * EnumMap keyed by type, filled by the static block and afterwards only read through
     * definition; a second add for the same type would replace the first entry.
     */
    private static final Map<WeeklyQuestService.WeeklyQuestType, WeeklyQuestDefinition> DEFINITIONS =
            new EnumMap<>(WeeklyQuestService.WeeklyQuestType.class);

    static {
        // Each list after the type is one progress line: here the first line asks for wheat and
        // carrots, and the second for potatoes and bread.
        add(WeeklyQuestService.WeeklyQuestType.HARVEST_FOR_VILLAGE,
                List.of(RepeatableGoal.held(Items.WHEAT, 48), RepeatableGoal.held(Items.CARROT, 32)),
                List.of(RepeatableGoal.held(Items.POTATO, 32), RepeatableGoal.held(Items.BREAD, 16)));
        add(WeeklyQuestService.WeeklyQuestType.BAKEHOUSE_STOCK,
                List.of(RepeatableGoal.held(Items.BREAD, 24), RepeatableGoal.held(Items.PUMPKIN_PIE, 8)),
                List.of(RepeatableGoal.held(Items.BAKED_POTATO, 16)));
        add(WeeklyQuestService.WeeklyQuestType.SMITH_WEEK,
                List.of(RepeatableGoal.held(Items.RAW_IRON, 24), RepeatableGoal.held(Items.RAW_GOLD, 8)),
                List.of(RepeatableGoal.held(Items.IRON_INGOT, 24), RepeatableGoal.held(Items.GOLD_INGOT, 8)));
        add(WeeklyQuestService.WeeklyQuestType.STALL_AND_PASTURE,
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.PASTURE_BREED, 10, Stats.CUSTOM.get(Stats.ANIMALS_BRED)),
                        RepeatableGoal.stat(WeeklyQuestKeys.PASTURE_SHEAR, 10, Stats.ITEM_USED.get(Items.SHEARS))),
                List.of(RepeatableGoal.held(Items.WOOL.white(), 16)));
        add(WeeklyQuestService.WeeklyQuestType.MARKET_WEEK,
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.MARKET_TRADES, 12, Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER)),
                        RepeatableGoal.held(Items.EMERALD, 24)));
        add(WeeklyQuestService.WeeklyQuestType.NIGHT_WATCH,
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.NIGHTWATCH_ZOMBIES, 24, Stats.ENTITY_KILLED.get(EntityTypes.ZOMBIE))),
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.NIGHTWATCH_SKELETONS, 16, Stats.ENTITY_KILLED.get(EntityTypes.SKELETON))));
        add(WeeklyQuestService.WeeklyQuestType.ROAD_WARDEN,
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.ROADWARDEN_HOSTILES, 32, Stats.CUSTOM.get(Stats.MOB_KILLS))),
                List.of(RepeatableGoal.stat(WeeklyQuestKeys.ROADWARDEN_CREEPERS, 8, Stats.ENTITY_KILLED.get(EntityTypes.CREEPER))));
    }

    private WeeklyQuestGenerator() {
    }

    @SafeVarargs
    private static void add(WeeklyQuestService.WeeklyQuestType type, List<RepeatableGoal>... lines) {
        DEFINITIONS.put(type, new WeeklyQuestDefinition(type, List.of(lines)));
    }

    /** The definition of a type, or null for null. */
    public static WeeklyQuestDefinition definition(WeeklyQuestService.WeeklyQuestType type) {
        // Every enum constant is registered in the static block, so any non-null type yields a
        // definition.
        return type == null ? null : DEFINITIONS.get(type);
    }
}
