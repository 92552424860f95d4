/*
 * Reads objective text components that carry numeric progress as translation arguments, and either
 * splits them into one row per counter or judges whether they are complete. A fixed table maps
 * known progress keys to label keys, and parts pairs those labels with alternating current and
 * target integers. separate applies that split recursively over grouped rows and siblings and
 * leaves anything unreadable as it was. complete uses the same split plus a few key patterns for
 * single-pair texts. Rows produced by Part.line use the objective_row key with three arguments,
 * which complete reads back.
 */
package de.raldaro.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Groups adjacent scalar progress arguments in existing objective text. */
public final class QuestObjectiveProgress {
    private QuestObjectiveProgress() {}

    /**
     * complete needs a positive target, so 0 of 0 never counts as done. line renders label,
     * current and target through the objective_row translation.
     */
    public record Part(Component label, int current, int target) {
        public boolean complete() { return target > 0 && current >= target; }
        public Component line() {
            return Component.translatable("screen.village-quest.ui_review.objective_row",
                    label, current, target);
        }
    }

    /**
     * Needs a key from the label table and exactly two arguments per label, read in order as
     * current then target. For the daily wheat key with arguments 3, 8, 1, 2 this gives wheat 3 of
     * 8 and bread 1 of 2. A wrong argument count, a non-Integer value, a negative current or a
     * target of zero or less empties the whole result rather than leaving it partial.
     */
    public static List<Part> parts(Component source) {
        if (!(source.getContents() instanceof TranslatableContents translatable)) return List.of();
        String[] labels = labels(translatable.getKey());
        Object[] args = translatable.getArgs();
        if (labels == null || args.length != labels.length * 2) return List.of();
        ArrayList<Part> result = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            if (!(args[2 * i] instanceof Integer current)
                    || !(args[2 * i + 1] instanceof Integer target)
                    || current < 0 || target <= 0) return List.of();
            result.add(new Part(Component.translatable(labels[i]), current, target));
        }
        return List.copyOf(result);
    }

    /** Expands exactly-known paired progress; all ambiguous leaves remain intact. */
    public static List<Component> separate(Component source) {
        // With more than one grouped row, each row is separated on its own and the results are
        // concatenated in order.
        List<Component> grouped = QuestShortObjective.rows(source);
        if (grouped.size() > 1) return grouped.stream()
                .flatMap(compound -> separate(compound).stream()).toList();
        List<Part> parts = parts(source);
        ArrayList<Component> result = new ArrayList<>();
        // plainCopy keeps only this component's own contents, so siblings are dropped here and
        // appended below, each separated in turn. The source style is copied onto every new row.
        if (parts.isEmpty()) result.add(source.plainCopy().withStyle(source.getStyle()));
        else for (Part part : parts) result.add(part.line().copy().withStyle(source.getStyle()));
        for (Component child : source.getSiblings()) result.addAll(separate(child));
        // A leaf with no readable counters comes back as the same instance, not a copy.
        if (parts.isEmpty() && source.getSiblings().isEmpty()) return List.of(source);
        return List.copyOf(result);
    }

    /** True only when every row exposes readable positive-target progress. */
    public static boolean complete(Component source) {
        // A sibling makes the text compound, and compound text is never reported complete.
        if (source == null || !source.getSiblings().isEmpty()) return false;
        List<Part> parts = parts(source);
        if (!parts.isEmpty()) return parts.stream().allMatch(Part::complete);
        if (!(source.getContents() instanceof TranslatableContents translatable))
            return false;
        // The rescue wave and survivors texts never count as complete, whatever their numbers.
        if (translatable.getKey().equals(
                "quest.village-quest.story.shadows_on_the_trade_road.rescue"
                        + ".progress.wave")
                || translatable.getKey().equals(
                "quest.village-quest.story.shadows_on_the_trade_road.rescue"
                        + ".progress.survivors")) return false;
        Object[] args = translatable.getArgs();
        int objectiveRow = 3;
        // These keys carry a label first, so with exactly three arguments the counters are the
        // second and third; this covers rows made by Part.line.
        if ((translatable.getKey().equals("screen.village-quest.ui_review.objective_row")
                || translatable.getKey().equals("quest.village-quest.tracker.friend_material"))
                && args.length == objectiveRow) return completedPair(args[1], args[2]);
        // Other texts must be mod quest keys containing .progress or .stage., or one of three
        // listed story keys; any other key is not complete.
        if (!(translatable.getKey().startsWith("quest.village-quest.")
                && (translatable.getKey().contains(".progress")
                || translatable.getKey().contains(".stage.")
                || Set.of("quest.village-quest.story.shrines_between_roads"
                                + ".chapter_3.people",
                "quest.village-quest.story.shrines_between_roads"
                        + ".chapter_5.trust",
                "quest.village-quest.story.shrines_between_roads"
                        + ".chapter_5.shrines").contains(translatable.getKey()))))
            return false;
        // Exactly two arguments, current then target, so a matching key with three arguments is
        // not complete.
        return args.length == 2 && completedPair(args[0], args[1]);
    }

    /**
     * Both values must be Integers and the target positive: 5 of 5 and 6 of 5 pass, while 0 of 0
     * and a Long value do not.
     */
    private static boolean completedPair(Object current, Object target) {
        return current instanceof Integer currentValue && target instanceof Integer required
                && required > 0 && currentValue >= required;
    }

    /**
     * Lists label keys in argument order for each grouped progress key. Most keys map to two
     * labels, the expedition key to five, and unknown keys to null, which parts treats as
     * unreadable. Keys that share counters share one entry.
     */
    private static String[] labels(String key) {
        return switch (key) {
            case "quest.village-quest.weekly.harvest.progress.1",
                 "quest.village-quest.weekly.harvest.stage.1a" ->
                    pair("item.minecraft.wheat", "item.minecraft.carrot");
            case "quest.village-quest.weekly.harvest.progress.2" ->
                    pair("item.minecraft.potato", "item.minecraft.bread");
            case "quest.village-quest.weekly.smith.progress.1",
                 "quest.village-quest.weekly.smith.stage.1" ->
                    pair("item.minecraft.raw_iron", "item.minecraft.raw_gold");
            case "quest.village-quest.weekly.smith.progress.2",
                 "quest.village-quest.weekly.smith.stage.2" ->
                    pair("item.minecraft.iron_ingot", "item.minecraft.gold_ingot");
            case "quest.village-quest.weekly.bakehouse.progress.1" ->
                    pair("item.minecraft.bread", "item.minecraft.pumpkin_pie");
            case "quest.village-quest.weekly.pasture.progress.1" -> pair(
                    "quest.village-quest.tracker.breed",
                    "quest.village-quest.tracker.shear");
            case "quest.village-quest.pilgrim.contract.ash_on_the_pass.progress.1" ->
                    pair("entity.minecraft.blaze",
                            "entity.minecraft.wither_skeleton");
            case "quest.village-quest.pilgrim.contract.smoke_over_blackstone.progress.1" ->
                    pair("entity.minecraft.magma_cube",
                            "entity.minecraft.ghast");
            case "quest.village-quest.pilgrim.contract.stillness_beyond_the_gate.progress.1" -> pair(
                    "entity.minecraft.enderman", "entity.minecraft.shulker");
            // Five labels, so parts expects ten arguments for this key.
            case "quest.village-quest.pilgrim.contract.expedition.progress" -> new String[]{
                    "quest.village-quest.tracker.expedition.entered",
                    "quest.village-quest.tracker.expedition.distance",
                    "quest.village-quest.tracker.checkpoints",
                    "quest.village-quest.tracker.supplies",
                    "quest.village-quest.tracker.expedition.returned"};
            case "quest.village-quest.pilgrim.contract.roadmarks_for_the_compass"
                    + ".progress.2" ->
                    pair("text.village-quest.special.surveyor_compass.mode.village",
                            "text.village-quest.special.surveyor_compass.mode.pillager_outpost");
            case "quest.village-quest.pilgrim.contract.roadmarks_for_the_compass"
                    + ".progress.3" ->
                    pair("text.village-quest.special.surveyor_compass.mode.woodland_mansion",
                            "text.village-quest.special.surveyor_compass.mode.swamp_hut");
            case "quest.village-quest.special.surveyor_compass_biomes.progress.1" ->
                    pair("biome.minecraft.desert", "biome.minecraft.jungle");
            case "quest.village-quest.special.surveyor_compass_biomes.progress.2" ->
                    pair("biome.minecraft.frozen_peaks",
                            "biome.minecraft.mushroom_fields");
            case "quest.village-quest.daily.wheat.progress" ->
                    pair("item.minecraft.wheat", "item.minecraft.bread");
            case "quest.village-quest.daily.wood.progress" ->
                    pair("screen.village-quest.ui_review.logs",
                            "screen.village-quest.ui_review.mined_coal");
            case "quest.village-quest.daily.coal.progress" ->
                    pair("item.minecraft.raw_iron", "item.minecraft.coal");
            case "quest.village-quest.daily.smelt.progress" ->
                    pair("item.minecraft.raw_iron", "item.minecraft.iron_ingot");
            case "quest.village-quest.daily.wool.progress" ->
                    pair("entity.minecraft.sheep", "screen.village-quest.ui_review.wool");
            case "quest.village-quest.daily.potato.progress" ->
                    pair("item.minecraft.potato", "item.minecraft.carrot");
            case "quest.village-quest.daily.honey.progress" ->
                    pair("quest.village-quest.tracker.harvest_honey",
                            "quest.village-quest.tracker.harvest_comb");
            case "quest.village-quest.daily.trade.progress",
                 "quest.village-quest.weekly.market.progress.1",
                 "quest.village-quest.story.failing_harvest.chapter_4.progress" ->
                    pair("quest.village-quest.tracker.trades", "item.minecraft.emerald");
            case "quest.village-quest.daily.river.progress" -> pair(
                    "quest.village-quest.tracker.catch_fish",
                    "quest.village-quest.tracker.cook_fish");
            case "quest.village-quest.daily.autumn.progress" ->
                    pair("block.minecraft.pumpkin", "block.minecraft.melon");
            case "quest.village-quest.daily.market_rounds.progress" -> pair(
                    "quest.village-quest.tracker.visit_merchants",
                    "quest.village-quest.tracker.trades");
            case "quest.village-quest.story.failing_harvest.chapter_1.progress" ->
                    pair("item.minecraft.wheat", "item.minecraft.potato");
            case "quest.village-quest.story.failing_harvest.chapter_2.progress" ->
                    pair("item.minecraft.honey_bottle", "item.minecraft.honeycomb");
            case "quest.village-quest.story.failing_harvest.chapter_3.progress" ->
                    pair("item.minecraft.bread", "item.minecraft.baked_potato");
            case "quest.village-quest.story.silent_forge.chapter_2.progress.2" ->
                    pair("block.minecraft.blast_furnace",
                            "block.minecraft.cauldron");
            case "quest.village-quest.story.silent_forge.chapter_3.progress.1" ->
                    pair("item.minecraft.iron_pickaxe", "item.minecraft.bucket");
            case "quest.village-quest.story.silent_forge.chapter_3.progress.2" ->
                    pair("item.minecraft.shears", "item.minecraft.shield");
            case "quest.village-quest.story.market_road_troubles.chapter_2.progress.1" ->
                    pair("item.minecraft.paper", "item.minecraft.book");
            case "quest.village-quest.story.night_bells.chapter_2.progress" ->
                    pair("entity.minecraft.skeleton", "entity.minecraft.spider");
            case "quest.village-quest.story.night_bells.chapter_3.progress" ->
                    pair("entity.minecraft.creeper",
                            "quest.village-quest.tracker.hostiles");
            case "quest.village-quest.story.shadows_on_the_trade_road.rescue"
                    + ".progress.peaceful",
                 "quest.village-quest.story.the_empty_caravan.chapter_5"
                         + ".progress.peaceful" -> pair(
                    "quest.village-quest.tracker.checkpoints",
                    "quest.village-quest.tracker.supplies");
            default -> null;
        };
    }

    /**
     * Two-label entry used by every table row except the expedition one.
     */
    private static String[] pair(String first, String second) {
        return new String[]{first, second};
    }
}
