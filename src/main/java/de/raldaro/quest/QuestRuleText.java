/*
 * Adds extra localized sections to quest text components: an objective or rules block for a fixed
 * set of translation keys, and a delivery list built row by row. Callers pass a single component,
 * a key with arguments, or a list of lines. Each is copied, and when its contents are a
 * TranslatableContents whose key is listed, a blank line, a header and the "<key>.objective" or
 * "<key>.rules" text are appended to the copy as siblings. Extending an already extended component
 * adds nothing twice, because the appended key is first searched for among the existing siblings.
 */
package de.raldaro.quest;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class QuestRuleText {
    private QuestRuleText() {}

    /**
     * Offer keys that get a rules section. The section text is looked up under the same key plus
     * ".rules", so "quest.village-quest.daily.wheat.offer.2" pulls in
     * "quest.village-quest.daily.wheat.offer.2.rules" beneath the rules_header line.
     */
    private static final Set<String> RULES = Set.of(
            "quest.village-quest.daily.wheat.offer.2",
            "quest.village-quest.daily.river.offer.2",
            "quest.village-quest.daily.smelt.offer.2",
            "quest.village-quest.repeatable.peaceful.offer",
            "quest.village-quest.weekly.harvest.offer.2",
            "quest.village-quest.weekly.smith.offer.2",
            "quest.village-quest.story.restless_pens.chapter_4.offer.2",
            "quest.village-quest.story.night_bells.peaceful.description.0",
            "quest.village-quest.story.shadows_on_the_trade_road.chapter_3.offer.2",
            "quest.village-quest.story.shadows_on_the_trade_road.chapter_4.offer.2",
            "quest.village-quest.story.shadows_on_the_trade_road.chapter_6.offer.2",
            "quest.village-quest.story.the_empty_caravan.chapter_5.offer.1",
            "quest.village-quest.story.the_empty_caravan.chapter_5.offer.2",
            "quest.village-quest.story.shrines_between_roads.chapter_1.offer.1",
            "quest.village-quest.story.shrines_between_roads.chapter_2.offer.2",
            "quest.village-quest.story.shrines_between_roads.chapter_4.offer.1",
            "quest.village-quest.story.shrines_between_roads.chapter_5.offer.1",
            "quest.village-quest.story.artifact_journey.chapter_1.instructions",
            "quest.village-quest.story.artifact_journey.chapter_2.instructions",
            "quest.village-quest.story.artifact_journey.chapter_3.instructions",
            "quest.village-quest.friends.lutte.2.objective",
            "quest.village-quest.friends.marius.1.objective");

    /**
     * Keys that get an objective section from "<key>.objective" under task_header. The two sets
     * are checked separately, so a key listed in both would receive both sections.
     */
    private static final Set<String> GOALS = Set.of("quest.village-quest.story.living_kingdoms.chapter_1.offer.2");
    /**
     * Builds the translatable component first, so the key is matched against GOALS and RULES
     * exactly as extend would match an existing component.
     */
    public static MutableComponent translate(String key, Object... args) {
        return extend(Component.translatable(key, args));
    }

    /**
     * Non-translatable input, and keys in neither set, come back as the plain copy. GOALS is
     * checked before RULES, so an objective block would always sit above a rules block.
     */
    public static MutableComponent extend(Component original) {
        MutableComponent result = original.copy();
        if (original.getContents() instanceof TranslatableContents text) {
            if (GOALS.contains(text.getKey())) append(result, text.getKey() + ".objective", "task_header");
            if (RULES.contains(text.getKey())) append(result, text.getKey() + ".rules", "rules_header");
        }
        return result;
    }

    /**
     * Returns early when a sibling already translates the section key, so repeated extend calls on
     * the same component leave exactly one section. The result layout is "\n\n", then the heading,
     * then "\n", then the section text.
     */
    private static void append(MutableComponent result, String key, String heading) {
        if (result.getSiblings().stream().anyMatch(c -> c.getContents() instanceof TranslatableContents text && text.getKey().equals(key))) return;
        result.append(Component.literal("\n\n"))
                .append(Component.translatable("quest.village-quest.instructions." + heading))
                .append(Component.literal("\n"))
                .append(Component.translatable(key));
    }

    /**
     * True for any of the three header components this class appends, so code walking the siblings
     * of extended text can tell headers from body lines.
     */
    public static boolean heading(Component component) {
        return component.getContents() instanceof TranslatableContents text && Set.of(
                "quest.village-quest.instructions.task_header",
                "quest.village-quest.instructions.rules_header",
                "quest.village-quest.instructions.delivery_header").contains(text.getKey());
    }

    /**
     * Only the first call on a component adds the blank line and delivery header, because later
     * calls find the header among the siblings. Two calls with rows A and B give
     * "\n\n<header>\nA\nB".
     */
    public static void appendDelivery(MutableComponent text, Component row) {
        if (text.getSiblings().stream().noneMatch(QuestRuleText::deliveryHeading)) {
            text.append(Component.literal("\n\n"))
                    .append(Component.translatable("quest.village-quest.instructions.delivery_header"));
        }
        text.append(Component.literal("\n")).append(row);
    }

    private static boolean deliveryHeading(Component component) {
        return component.getContents() instanceof TranslatableContents text
                && text.getKey().equals("quest.village-quest.instructions.delivery_header");
    }

    /**
     * Extends every line independently. Stream.toList returns an unmodifiable list, so callers
     * cannot add to the result.
     */
    public static List<Component> extend(List<Component> lines) {
        return lines.stream().<Component>map(QuestRuleText::extend).toList();
    }
}
