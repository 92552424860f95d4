/*
 * Builds, once at class load, a table from every daily quest type to a RepeatableDailyQuest made
 * of that type's goals; definition() is the only way out of it. Each add call below hands its
 * goals in order, and that order is the order of the progress line. The counts are the normal
 * profile's targets; the named constants come from DailyQuestService, which also reports them as
 * targets. All seventeen constants of DailyQuestType get an entry, so definition() returns null
 * only for a null type.
 */
package de.raldaro.quest.daily;

import de.raldaro.quest.repeatable.RepeatableGoal;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The definition of every daily quest type: what it counts, in the order of its progress line,
 * at the normal profile's targets.
 */
public final class DailyQuestGenerator {
    /**
     * An EnumMap keyed by the quest type; it is filled only by the static block and only read
     * afterwards.
     */
    private static final Map<DailyQuestService.DailyQuestType, DailyQuestDefinition> DEFINITIONS =
            new EnumMap<>(DailyQuestService.DailyQuestType.class);

    static {
        // One villager-trade statistic, shared by both trading dailies so they count the same
        // thing.
        var trades = Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER);
        add(DailyQuestService.DailyQuestType.HONEY,
                RepeatableGoal.held(Items.HONEY_BOTTLE, 4),
                RepeatableGoal.held(Items.HONEYCOMB, 6));
        // The collar goal counts only a dye used on a tamed animal the player owns.
        add(DailyQuestService.DailyQuestType.PET_COLLAR,
                RepeatableGoal.used(DailyQuestKeys.PET_COLLAR_PROGRESS, 1, (player, entity, stack) ->
                        entity instanceof TamableAnimal pet && pet.isOwnedBy(player) && stack.getItem() instanceof DyeItem));
        add(DailyQuestService.DailyQuestType.WHEAT_HARVEST,
                RepeatableGoal.broken(DailyQuestKeys.WHEAT_PROGRESS, DailyQuestService.WHEAT, state -> ripe(state, Blocks.WHEAT)),
                RepeatableGoal.held(Items.BREAD, DailyQuestService.BREAD));
        add(DailyQuestService.DailyQuestType.POTATO_HARVEST,
                RepeatableGoal.broken(DailyQuestKeys.POTATO_PROGRESS, 16, state -> ripe(state, Blocks.POTATOES)),
                RepeatableGoal.broken(DailyQuestKeys.CARROT_PROGRESS, 16, state -> ripe(state, Blocks.CARROTS)));
        add(DailyQuestService.DailyQuestType.WOODCUTTING,
                RepeatableGoal.broken(DailyQuestKeys.WOOD_PROGRESS, DailyQuestService.LOGS, state -> state.is(BlockTags.LOGS)),
                RepeatableGoal.broken(DailyQuestKeys.COAL_PROGRESS, DailyQuestService.MINED_COAL, DailyQuestGenerator::coalOre));
        // The coal-mining type counts iron ore first and coal ore second, so its progress line
        // lists iron first.
        add(DailyQuestService.DailyQuestType.COAL_MINING,
                RepeatableGoal.broken(DailyQuestKeys.IRON_PROGRESS, 6, DailyQuestGenerator::ironOre),
                RepeatableGoal.broken(DailyQuestKeys.SMITH_COAL_PROGRESS, 16, DailyQuestGenerator::coalOre));
        // Shearing counts only a sheep that is ready, so shearing a bare sheep adds nothing.
        add(DailyQuestService.DailyQuestType.WOOL_WEAVING,
                RepeatableGoal.used(DailyQuestKeys.SHEEP_PROGRESS, DailyQuestService.SHEEP, (player, entity, stack) ->
                        entity instanceof Sheep sheep && stack.is(Items.SHEARS) && sheep.readyForShearing()),
                RepeatableGoal.held(Items.WOOL.white(), DailyQuestService.WOOL));
        add(DailyQuestService.DailyQuestType.RIVER_MEAL,
                RepeatableGoal.held(Items.COD, 4),
                RepeatableGoal.held(Items.COOKED_COD, 4));
        add(DailyQuestService.DailyQuestType.AUTUMN_HARVEST,
                RepeatableGoal.broken(DailyQuestKeys.AUTUMN_PUMPKIN_PROGRESS, 8, state -> state.is(Blocks.PUMPKIN)),
                RepeatableGoal.broken(DailyQuestKeys.AUTUMN_MELON_PROGRESS, 8, state -> state.is(Blocks.MELON)));
        add(DailyQuestService.DailyQuestType.SMITH_SMELTING,
                RepeatableGoal.broken(DailyQuestKeys.SMITH_SMELT_ORE_PROGRESS, 8, DailyQuestGenerator::ironOre),
                RepeatableGoal.held(Items.IRON_INGOT, 8));
        // Breeding counts only an adult that is not already in love and is offered its own food.
        add(DailyQuestService.DailyQuestType.STALL_NEW_LIFE,
                RepeatableGoal.used(DailyQuestKeys.STALL_BREED_PROGRESS, 4, (player, entity, stack) ->
                        entity instanceof Animal animal && !animal.isBaby() && animal.isFood(stack) && animal.canFallInLove()));
        add(DailyQuestService.DailyQuestType.VILLAGE_TRADING,
                RepeatableGoal.stat(DailyQuestKeys.TRADE_PROGRESS, 4, trades),
                RepeatableGoal.held(Items.EMERALD, 8));
        // Market rounds count distinct villagers visited, kept under a key prefix, plus trades
        // from the shared statistic.
        add(DailyQuestService.DailyQuestType.MARKET_ROUNDS,
                RepeatableGoal.usedDistinct(DailyQuestKeys.MARKET_ROUNDS_VISITS, DailyQuestKeys.MARKET_ROUNDS_VISITED_PREFIX, 3,
                        (player, entity, stack) -> entity instanceof AbstractVillager),
                RepeatableGoal.stat(DailyQuestKeys.MARKET_ROUNDS_TRADES, 3, trades));
        add(DailyQuestService.DailyQuestType.ZOMBIE_CULL,
                RepeatableGoal.killed(DailyQuestKeys.ZOMBIE_CULL_PROGRESS, 10, entity -> entity.getType() == EntityTypes.ZOMBIE));
        add(DailyQuestService.DailyQuestType.SKELETON_PATROL,
                RepeatableGoal.killed(DailyQuestKeys.SKELETON_PATROL_PROGRESS, 8, entity -> entity.getType() == EntityTypes.SKELETON));
        add(DailyQuestService.DailyQuestType.SPIDER_SWEEP,
                RepeatableGoal.killed(DailyQuestKeys.SPIDER_SWEEP_PROGRESS, 8, entity -> entity.getType() == EntityTypes.SPIDER));
        add(DailyQuestService.DailyQuestType.CREEPER_WATCH,
                RepeatableGoal.killed(DailyQuestKeys.CREEPER_WATCH_PROGRESS, 5, entity -> entity.getType() == EntityTypes.CREEPER));
    }

    private DailyQuestGenerator() {
    }

    private static void add(DailyQuestService.DailyQuestType type, RepeatableGoal... goals) {
        // The varargs become a fixed list; a second add for the same type would replace the first.
        DEFINITIONS.put(type, new RepeatableDailyQuest(type, List.of(goals)));
    }

    /** The definition of a type, or null for null. */
    public static DailyQuestDefinition definition(DailyQuestService.DailyQuestType type) {
        return type == null ? null : DEFINITIONS.get(type);
    }

    /** Only a fully grown crop counts as harvested. */
    static boolean ripe(BlockState state, Block crop) {
        // The state.is check runs first, so the AGE property is read only from the crop's own
        // block, where 7 is its last stage; age 6 wheat, for example, does not count.
        return state.is(crop) && state.getValue(CropBlock.AGE) == 7;
    }

    static boolean coalOre(BlockState state) {
        // Both the stone and deepslate variants count as coal ore.
        return state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE);
    }

    static boolean ironOre(BlockState state) {
        // Both the stone and deepslate variants count as iron ore; the coal-mining and smith
        // dailies share this test.
        return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE);
    }
}
