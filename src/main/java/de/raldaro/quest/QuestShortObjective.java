/*
 * Reduces a quest's list of progress lines to one short tracker text. `current` scans the lines in
 * order. A ready-made group of material rows, or a turn-in line holding item counts, ends the scan
 * at once; otherwise lines whose keys appear in fixed key lists give standalone material rows.
 * `first` picks the first unfinished line and swaps some keys for tracker wording, and `current`
 * places that step above any open material rows. `group` joins rows with newline siblings, `rows`
 * splits such a group apart again, and the class keeps no state between calls.
 */
package de.raldaro.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class QuestShortObjective {
    private QuestShortObjective() {
    }

    // Builds the short objective, listing independent material rows under the next step when any remain open.
    public static Component current(List<Component> progress) {
        // With no lines, `first` yields the questmaster guidance.
        if (progress == null || progress.isEmpty()) {
            return first(progress);
        }
        List<Component> materials = new ArrayList<>();
        for (Component line : progress) {
            // A line that splits into more than one row, all of them friend-material rows, is
            // returned unchanged, so a grouped result from this method passes through a second
            // time intact.
            var explicit = rows(line);
            if (explicit.size() > 1 && explicit.stream().allMatch(component ->
                    component.getContents() instanceof TranslatableContents translatable
                            && translatable.getKey().equals("quest.village-quest.tracker.friend_material"))) return line;
            // The first turn-in line found ends the scan and its rows are returned grouped, even
            // if every count is already met; later lines are ignored.
            var delivery = turnInMaterials(line);
            if (!delivery.isEmpty()) return group(delivery);
            // Lines without a translation key add no material rows.
            if (!(line.getContents() instanceof TranslatableContents translatable)) continue;
            String key = translatable.getKey();
            var parts = QuestObjectiveProgress.parts(line);
            // Part-based keys add every part line, finished or not; other keys add the whole line
            // only if it is listed as independent. A part-based key with no parts adds nothing,
            // since the two key lists do not overlap.
            if (!parts.isEmpty() && independentParts(key)) parts.forEach(part -> materials.add(part.line()));
            else if (independentLine(key)) materials.add(line);
        }
        Component first = first(progress);
        // If nothing is open among the material rows, only the next step is shown.
        if (materials.isEmpty() || materials.stream().allMatch(QuestObjectiveProgress::complete)) return first;
        // The next step is put on top unless it is itself a material-style key or the claim
        // guidance. Example: [A unfinished, wheat progress with two parts] gives materials [p1,
        // p2], and the result is A, p1 and p2 joined by newlines.
        if (first.getContents() instanceof TranslatableContents translatable
                && !independentLine(translatable.getKey()) && !independentParts(translatable.getKey())
                && !translatable.getKey().equals("quest.village-quest.guidance.claim")) materials.addFirst(first);
        return group(materials);
    }

    /**
     * Arguments are read as flat triples of item, current and target. A triple with wrong types is
     * skipped, and a trailing incomplete triple is never read: with 7 args, i takes 0 and 3, and
     * index 6 is left. Any other key gives an empty list.
     */
    public static List<Component> turnInMaterials(Component line) {
        if (!(line.getContents() instanceof TranslatableContents translatable)
                || !translatable.getKey().startsWith("text.village-quest.turnin_missing.")) return List.of();
        List<Component> rows = new ArrayList<>();
        Object[] args = translatable.getArgs();
        for (int i = 0; i + 2 < args.length; i += 3)
            if (args[i] instanceof Component item && args[i + 1] instanceof Integer current
                    && args[i + 2] instanceof Integer target) rows.add(material(item, current, target));
        return List.copyOf(rows);
    }

    /**
     * Builds the friend-material row key that `current`, `first` and the independent-line check
     * all recognize.
     */
    public static Component material(Component item, int current, int target) {
        return Component.translatable("quest.village-quest.tracker.friend_material", item, current, target);
    }

    /**
     * One row is returned as it is; an empty list gives an empty component with no siblings.
     */
    public static Component group(List<Component> rows) {
        if (rows.size() == 1) return rows.getFirst();
        MutableComponent result = Component.empty();
        for (Component row : rows) {
            // A separator goes before every row but the first, so three rows give siblings [r1,
            // "\n", r2, "\n", r3].
            if (!result.getSiblings().isEmpty()) result.append("\n");
            result.append(row);
        }
        return result;
    }

    /**
     * Reverses `group`: only an empty-content root with at least one exact "\n" sibling counts as
     * a group. Any sibling whose text is exactly "\n" is dropped, and anything else comes back as
     * a one-item list.
     */
    public static List<Component> rows(Component objective) {
        if (objective.getContents().equals(Component.empty().getContents())
                && objective.getSiblings().stream().anyMatch(component -> component.getString().equals("\n")))
            return objective.getSiblings().stream().filter(component -> !component.getString().equals("\n")).toList();
        return List.of(objective);
    }

    /**
     * Keys whose progress splits into parts, each part counted as its own material row. The set is
     * built anew on every call.
     */
    private static boolean independentParts(String key) {
        return Set.of("quest.village-quest.daily.wheat.progress", "quest.village-quest.daily.wood.progress",
                "quest.village-quest.daily.autumn.progress", "quest.village-quest.daily.coal.progress",
                "quest.village-quest.daily.wool.progress", "quest.village-quest.daily.river.progress",
                "quest.village-quest.daily.trade.progress", "quest.village-quest.daily.market_rounds.progress",
                "quest.village-quest.daily.honey.progress", "quest.village-quest.daily.potato.progress",
                "quest.village-quest.daily.smelt.progress", "quest.village-quest.weekly.harvest.stage.1a",
                "quest.village-quest.weekly.harvest.progress.1", "quest.village-quest.weekly.harvest.progress.2",
                "quest.village-quest.weekly.smith.stage.1", "quest.village-quest.weekly.smith.stage.2",
                "quest.village-quest.weekly.smith.progress.1", "quest.village-quest.weekly.smith.progress.2",
                "quest.village-quest.weekly.bakehouse.progress.1",
                "quest.village-quest.story.failing_harvest.chapter_1.progress",
                "quest.village-quest.story.failing_harvest.chapter_2.progress",
                "quest.village-quest.story.failing_harvest.chapter_3.progress",
                "quest.village-quest.story.failing_harvest.chapter_4.progress",
                "quest.village-quest.story.silent_forge.chapter_2.progress.2",
                "quest.village-quest.story.silent_forge.chapter_3.progress.1",
                "quest.village-quest.story.silent_forge.chapter_3.progress.2",
                "quest.village-quest.story.market_road_troubles.chapter_2.progress.1").contains(key);
    }

    /**
     * Keys whose whole line counts as one material row, matched by equality, prefix or regex.
     * Example: silent_forge chapter_4 progress.1 and .2 match, but .3 does not.
     */
    private static boolean independentLine(String key) {
        return key.equals("screen.village-quest.ui_review.objective_row")
                || key.equals("quest.village-quest.tracker.friend_material")
                || key.equals("quest.village-quest.weekly.harvest.stage.1b")
                || key.equals("quest.village-quest.weekly.bakehouse.progress.2")
                || key.startsWith("quest.village-quest.story.silent_forge.chapter_1.progress.")
                || key.equals("quest.village-quest.story.silent_forge.chapter_2.progress.1")
                || key.matches("quest\\.village-quest\\.story\\.silent_forge\\.chapter_4\\.progress\\.[12]")
                || key.startsWith("quest.village-quest.story.the_empty_caravan.chapter_3.progress.")
                || key.startsWith("quest.village-quest.story.the_empty_caravan.chapter_6.progress.")
                || key.matches("quest\\.village-quest\\.story\\.restless_pens\\.chapter_[124]\\.progress\\.2")
                || key.matches("quest\\.village-quest\\.special\\.(shards|merchant|flute|apiarist_smoker|"
                + "surveyor_compass)\\.progress\\..+");
    }

    // Returns the first unfinished objective line, mapped to its tracker wording where one exists.
    public static Component first(List<Component> progress) {
        if (progress == null || progress.isEmpty()) return Component.translatable("quest.village-quest.guidance.questmaster");
        // The first line not passed over by a `continue` is returned, possibly remapped. A line
        // with no translation key is returned as it is.
        for (Component line : progress) {
            if (line.getContents() instanceof TranslatableContents translatable) {
                String key = translatable.getKey();
                // Returns the first triple still short of its target as a material row. If all are
                // met, the same line goes on through the later checks.
                if (key.startsWith("text.village-quest.turnin_missing.")) {
                    Object[] args = translatable.getArgs();
                    for (int i = 0; i + 2 < args.length; i += 3) {
                        if (args[i] instanceof Component item && args[i + 1] instanceof Integer current
                                && args[i + 2] instanceof Integer required && current < required)
                            return Component.translatable("quest.village-quest.tracker.friend_material",
                                    item, current, required);
                    }
                }
                // Labels and summary lines are skipped. The rescue count and chapter_6 progress.1
                // keys are skipped only when other lines exist, so a lone such line is still
                // shown.
                if (key.equals("text.village-quest.story.chapter_label")
                        || key.endsWith(".progress.books") || key.endsWith(".progress.equipment")
                        || key.endsWith("_biomes.progress.summary")
                        || key.equals("quest.village-quest.pilgrim.contract.roadmarks_for_the_compass.progress.1")
                        || (progress.size() > 1 && (key.equals("quest.village-quest.story.shadows_on_the_trade_road."
                        + "rescue.progress.count") || key.equals("quest.village-quest.story."
                        + "shadows_on_the_trade_road.chapter_6.progress.1")))
                        || key.equals("quest.village-quest.story.shadows_on_the_trade_road.rescue.progress.wave")) continue;
                // Maps certain story keys to a tracker action suffix, passing the original
                // arguments through.
                String action = switch (key) {
                    case "quest.village-quest.story.shadows_on_the_trade_road.chapter_2.progress" ->
                            "calibrate_compass";
                    case "quest.village-quest.story.shadows_on_the_trade_road.chapter_5.progress.1" -> "courier";
                    case "quest.village-quest.story.shadows_on_the_trade_road.chapter_5.progress.2" ->
                            "deliver_warning";
                    case "quest.village-quest.story.shadows_on_the_trade_road.chapter_6.progress.2" ->
                            "convoy_nights";
                    case "quest.village-quest.story.shadows_on_the_trade_road."
                            + "rescue.progress.scouting" -> "scouting";
                    case "quest.village-quest.story.shadows_on_the_trade_road."
                            + "rescue.progress.wait_night" -> "wait_night";
                    case "quest.village-quest.story.shadows_on_the_trade_road."
                            + "rescue.progress.compass" -> "follow_distress";
                    default -> null;
                };
                // A finished mapped line falls through and is normally skipped further down.
                if (action != null && !QuestObjectiveProgress.complete(line))
                    return Component.translatable("quest.village-quest.tracker." + action, translatable.getArgs());
                // Returned whether or not it is complete.
                if (key.equals("quest.village-quest.story.shadows_on_the_trade_road.rescue.progress.hostiles"))
                    return Component.translatable("quest.village-quest.tracker.encounter_hostiles",
                            translatable.getArgs());
                var parts = QuestObjectiveProgress.parts(line);
                // The first unfinished part wins; a line whose parts are all done is skipped.
                if (!parts.isEmpty()) {
                    for (QuestObjectiveProgress.Part part : parts)
                        if (!part.complete()) return part.line();
                    continue;
                }
                if (QuestObjectiveProgress.complete(line)) continue;
                if (key.equals("quest.village-quest.special.shards.cache_line.1"))
                    return Component.translatable("quest.village-quest.tracker.cache");
                // A stage key with exactly two Integer args is renamed under the tracker prefix,
                // so "quest.village-quest.daily.x.stage.1" becomes
                // "quest.village-quest.tracker.stage.daily.x.stage.1". A ".3" stage without such
                // args shows the bundle hint, and any other stage line is returned raw.
                if (key.contains(".stage.")
                        && (key.startsWith("quest.village-quest.daily.") || key.startsWith("quest.village-quest.weekly.")
                        || key.startsWith("quest.village-quest.story.market_road_troubles.chapter_2."))) {
                    Object[] args = translatable.getArgs();
                    if (args.length == 2 && args[0] instanceof Integer && args[1] instanceof Integer)
                        return Component.translatable("quest.village-quest.tracker.stage."
                                + key.substring("quest.village-quest.".length()), args);
                    if (key.endsWith(".3"))
                        return Component.translatable("quest.village-quest.tracker.questmaster_bundle");
                }
            }
            return line;
        }
        // Every line was skipped, so the quest is ready to claim.
        return Component.translatable("quest.village-quest.guidance.claim");
    }

    /**
     * Shortens guidance or next-step keys whose suffix is in the fixed set to tracker.next keys
     * with the same args; anything else comes back unchanged. Example: guidance.claim becomes
     * tracker.next.claim. A key with neither prefix gets an empty suffix, which never matches.
     */
    public static Component compactAction(Component action) {
        if (!(action.getContents() instanceof TranslatableContents translatable)) return action;
        String key = translatable.getKey();
        String suffix = key.startsWith("quest.village-quest.guidance.")
                ? key.substring("quest.village-quest.guidance.".length())
                : key.startsWith("quest.village-quest.story.living_kingdoms.next.")
                ? key.substring("quest.village-quest.story.living_kingdoms.next.".length()) : "";
        return Set.of("claim", "pending_delivery", "prepare_and_help", "council_prepare",
                "council_bind", "mandate", "recover_target", "building", "place",
                "meet_leader", "meet_innkeeper", "meet_storekeeper", "market_trade",
                "store_delivery", "first_project", "target").contains(suffix)
                ? Component.translatable("quest.village-quest.tracker.next." + suffix, translatable.getArgs()) : action;
    }
}
