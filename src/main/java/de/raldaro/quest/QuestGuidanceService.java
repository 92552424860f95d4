/*
 * Turns a player's quest data and Living Kingdoms village records into a single QuestNextStep
 * naming what to do next. villageJourney and story each run an ordered chain of checks and return
 * at the first match, so the order of those checks decides which step wins. kingdom, localTrust
 * and localHelp are reached from those chains. Villages are stored in the trade-route data as
 * one-based slot numbers and canonical-id strings, and canonical resolves them before any step
 * points at a village. Steps built from a translation key go through step, which fixes the
 * argument layout the guidance texts read.
 */
package de.raldaro.quest;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.KingdomStoryGuidance;
import de.raldaro.kingdom.KingdomStoryProgress;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterProgressionService;
import de.raldaro.shrine.VillageBondLevel;
import de.raldaro.shrine.VillageBondProgress;
import de.raldaro.shrine.VillageBondProgression;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageIntroRequestService;
import de.raldaro.shrine.VillageIntroRequestType;
import de.raldaro.shrine.VillageWelcomeService;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Next-step guidance from quest progress and Living Kingdoms data. */
public final class QuestGuidanceService {
    private static final String TEXT = "quest.village-quest.guidance.";

    private QuestGuidanceService() {}

    /** Availability state of a guidance step. */
    public enum Status { LOCKED, ACTIVE, READY, RECOVERY }

    /** Localizable guidance step with an optional village target. */
    public record QuestNextStep(
            String id,
            Status status,
            Component action,
            int current,
            int required,
            UUID village,
            String dimension,
            BlockPos location
    ) {}

    /**
     * Locked placeholder for the first core story chapter, with no village, so its target fields
     * stay null and empty.
     */
    public static QuestNextStep firstStory() {
        return step("story:core:failing_harvest", Status.LOCKED, "first_daily", 0, 1, null);
    }

    /**
     * Measures trust in one bond slot as completions out of 2. A slot that does not resolve gives
     * a contact recovery step. Any bond level other than KNOWN gives a READY mandate step. At
     * KNOWN the action reads local_help until the first completion and local_help_or_trade after
     * that, with the qualified trade count passed as the fifth translation argument.
     */
    public static QuestNextStep localTrust(
            PlayerQuestData data,
            int index,
            LivingKingdomsState state
    ) {
        LivingKingdomsState.VillageView village = canonical(data, index, state);
        if (village == null) {
            return step("village:contact", Status.RECOVERY, "contact", 0, 1, null);
        }
        VillageBondProgress bond = VillageBondProgression.snapshot(data, index);
        if (bond.level() != VillageBondLevel.KNOWN) {
            return step("village:trust:" + village.id(), Status.READY, "mandate",
                    bond.actualCompletions(), 2, village);
        }
        return step("village:trust:" + village.id(), Status.ACTIVE,
                bond.actualCompletions() == 0 ? "local_help" : "local_help_or_trade",
                bond.actualCompletions(), 2, village, bond.qualifiedTrades());
    }

    /** Returns the single current step, or null when caller-owned paths govern. */
    public static QuestNextStep villageJourney(
            PlayerQuestData data,
            LivingKingdomsState state,
            VillageLifeState life
    ) {
        // The first daily quest gates everything else. An open choice comes first, then a daily in
        // progress, and otherwise, if it is not yet completed, the locked story placeholder.
        if (FirstDailyChoiceService.canChoose(data)) {
            return step("daily:first", Status.ACTIVE, "choose_daily", 0, 1, null);
        }
        if (FirstDailyChoiceService.isActive(data)) {
            return step("daily:first", Status.ACTIVE, "finish_daily", 0, 1, null);
        }
        if (!FirstDailyChoiceService.isCompleted(data)) {
            return firstStory();
        }
        // The welcome village is stored one-based, so a stored 3 selects slot 2. An unset 0 gives
        // -1, which canonical rejects as out of range.
        int index = data.getTradeRouteInt("guild_intro.welcome_village") - 1;
        // Checked before the welcome and trust steps so that a lost contact overrides them.
        if (VillageIntroRequestService.lostContact(data, index, state, life)) {
            return step("village:contact", Status.RECOVERY, "replace_contact", 0, 1, null);
        }
        LivingKingdomsState.VillageView village = canonical(data, index, state);
        if (data.hasTradeRouteFlag("guild_intro.welcome_active")
                && !VillageWelcomeService.isCompleted(data)) {
            // Greetings are clamped to 0..3, so a stored 5 shows 3 of 3 and a negative value shows
            // 0 of 3.
            return step("village:welcome", Status.ACTIVE, "greet",
                    Math.max(0, Math.min(3,
                            data.getTradeRouteInt("guild_intro.welcome_greetings"))), 3, village);
        }
        if (!VillageWelcomeService.isCompleted(data)) {
            return step("village:contact", Status.ACTIVE, "contact", 0, 1, null);
        }
        if (village == null) {
            return step("village:contact", Status.RECOVERY, "check_contact", 0, 1, null);
        }
        if (VillageBondService.knownBondLevel(data, village.id()) == VillageBondLevel.KNOWN) {
            return localHelp(data, index, state);
        }
        return null;
    }

    /**
     * Only applies when the resolved village equals the village stored with the active intro
     * request. Otherwise, or when no request type id matches the active id, it falls back to
     * localTrust. Only harvest help reports progress: the count is clamped to 0..8 and the step
     * turns READY at exactly 8, so a stored 11 shows 8 and READY. Every other type shows 0 of its
     * target.
     */
    private static QuestNextStep localHelp(
            PlayerQuestData data,
            int index,
            LivingKingdomsState state
    ) {
        String active = data.getTradeRouteString("village_intro.active");
        LivingKingdomsState.VillageView village = canonical(data, index, state);
        if (village == null || !village.id().toString()
                .equals(data.getTradeRouteString("village_intro.village"))) return localTrust(data, index, state);
        for (VillageIntroRequestType type : VillageIntroRequestType.values()) {
            if (type.id().equals(active)) {
                boolean harvest = type == VillageIntroRequestType.HARVEST_HELP;
                int current = harvest ? Math.min(8,
                        Math.max(0, data.getTradeRouteInt("village_intro.harvest_count"))) : 0;
                return step("village:intro:" + type.id(), harvest && current == 8
                        ? Status.READY : Status.ACTIVE, type.id(), current, type.target(), village);
            }
        }
        return localTrust(data, index, state);
    }

    /**
     * Uses the active arc, or the available one when none is active. Returns null when neither
     * exists or when that arc is the requested one.
     */
    public static QuestNextStep lockedStory(ServerLevel world, ServerPlayer player, StoryArcType requested) {
        StoryArcType next = StoryQuestService.activeArcType(world, player.getUUID());
        if (next == null) next = StoryQuestService.availableArcType(world, player.getUUID());
        return next == null || next == requested ? null : story(world, player, next);
    }

    /**
     * A bound target village wins; without one, the welcome village slot is used. The checks run
     * in fixed order: an unresolvable target gives recovery, a finished chapter gives claim, and
     * no village asks for council preparation. A village the owner cannot manage asks for a
     * mandate, or for the trust action at KNOWN bond. An unbound village asks to bind the council,
     * and only after that does the chapter's own guidance apply.
     */
    public static QuestNextStep kingdom(
            PlayerQuestData data,
            LivingKingdomsState state,
            java.util.UUID owner,
            int chapter
    ) {
        java.util.UUID target = KingdomStoryProgress.target(data);
        LivingKingdomsState.VillageView village = target == null
                ? canonical(data,
                        data.getTradeRouteInt("guild_intro.welcome_village") - 1, state)
                : state.village(target).orElse(null);
        if (target != null && village == null) {
            return step("story:kingdom:living_kingdoms", Status.RECOVERY,
                    "recover_target", 0, 1, null);
        }
        if (target != null && KingdomStoryProgress.complete(data, state, chapter)) {
            return step("story:kingdom:living_kingdoms", Status.READY, "claim", 1, 1, village);
        }
        if (village == null) {
            return step("story:kingdom:living_kingdoms", Status.ACTIVE,
                    "council_prepare", 0, 1, null);
        }
        if (!state.canManageVillage(owner, village.id())) {
            if (VillageBondService.knownBondLevel(data, village.id())
                    == VillageBondLevel.KNOWN) {
                // A slot miss gives -1, so localTrust returns its contact recovery step, and that
                // action is wrapped the same way.
                int index = index(data, village.id());
                QuestNextStep trust = localTrust(data, index, state);
                // Built directly so the nested trust action becomes the only argument of
                // prepare_and_help, while the counts come from the trust step and the target from
                // the village.
                return new QuestNextStep("story:kingdom:living_kingdoms",
                        Status.ACTIVE, Component.translatable(
                                TEXT + "prepare_and_help", trust.action()),
                        trust.current(), trust.required(), village.id(),
                        village.legacyKey().dimension(), village.arrival());
            }
            return step("story:kingdom:living_kingdoms", Status.ACTIVE,
                    "mandate", 0, 1, village);
        }
        if (target == null) {
            return step("story:kingdom:living_kingdoms", Status.ACTIVE,
                    "council_bind", 0, 1, village);
        }
        Component action = KingdomStoryGuidance.next(data, state, chapter);
        return new QuestNextStep("story:kingdom:living_kingdoms", Status.ACTIVE, action,
                0, 1, target, village.legacyKey().dimension(), village.arrival());
    }

    /**
     * The id gets a kingdom: prefix for Living Kingdoms and core: for other arcs. A pending intro
     * delivery that blocks actions comes first, then the story unlock, then accepting and
     * claiming. An active Living Kingdoms arc defers to kingdom. Other arcs show their chapter's
     * first progress line, or its first offer paragraph when it reports no lines.
     */
    public static QuestNextStep story(ServerLevel world, ServerPlayer player, StoryArcType arc) {
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
        String id = "story:" + (arc == StoryArcType.LIVING_KINGDOMS ? "kingdom:" : "core:") + arc.id();
        if (VillageIntroRequestService.blocksActions(world, player.getUUID())) {
            return step(id, Status.RECOVERY, "pending_delivery", 0, 1, null);
        }
        if (!QuestMasterProgressionService.isStoryCategoryUnlocked(world, player.getUUID())) {
            return firstStory();
        }
        if (!StoryQuestService.isActive(world, player.getUUID(), arc)) {
            return new QuestNextStep(id, Status.ACTIVE, Component.translatable(
                    TEXT + "accept_story", StoryQuestService.definition(arc).title()),
                    0, 1, null, "", null);
        }
        if (StoryQuestService.isReadyForClaim(world, player, arc)) {
            return step(id, Status.READY, "claim", 1, 1, null);
        }
        if (arc == StoryArcType.LIVING_KINGDOMS) {
            return kingdom(data, LivingKingdomsState.get(world.getServer()), player.getUUID(),
                    StoryQuestService.chapterIndex(world, player.getUUID(), arc));
        }
        StoryChapterDefinition chapter = StoryQuestService.chapter(world, player.getUUID(), arc);
        // An active arc with no current chapter sends the player back to the quest master as a
        // recovery step.
        if (chapter == null) return step(id, Status.RECOVERY, "questmaster", 0, 1, null);
        List<Component> lines = chapter.progressLines(world, player.getUUID());
        return new QuestNextStep(id, Status.ACTIVE, lines.isEmpty()
                ? chapter.offerParagraph1() : lines.getFirst(), 0, 1, null, "", null);
    }

    /**
     * Linear scan of the historical bond slots for a stored canonical id equal to the village's
     * UUID string; -1 when none matches.
     */
    private static int index(PlayerQuestData data, UUID village) {
        for (int i = 0; i < VillageBondService.historicalVillageCount(data); i++)
            if (village.toString().equals(data.getTradeRouteString(
                    VillageBondService.villageKey(i, "canonical_id")))) return i;
        return -1;
    }

    /**
     * Returns null for null data or state, or for a slot outside 0..historicalVillageCount-1. It
     * also returns null for a stored id that UUID.fromString rejects, or for a UUID the state has
     * no village for.
     */
    private static LivingKingdomsState.VillageView canonical(
            PlayerQuestData data, int index, LivingKingdomsState state) {
        if (data == null || state == null
                || index < 0 || index >= VillageBondService.historicalVillageCount(data)) return null;
        try {
            return state.village(UUID.fromString(data.getTradeRouteString(
                    VillageBondService.villageKey(index, "canonical_id")))).orElse(null);
        } catch (IllegalArgumentException absent) { return null; }
    }

    /**
     * Fixed argument layout: 0 is the village name, 1 is current, 2 is required, 3 is the location
     * text, and any extras start at index 4. Without a village, arguments 0 and 3 are empty
     * components and the targets are null, empty and null. Arrival x=120, z=-40 in dimension D
     * reads "D · 120, -40", leaving out Y.
     */
    private static QuestNextStep step(
            String id,
            Status status,
            String key,
            int current,
            int required,
            LivingKingdomsState.VillageView village,
            Object... extra
    ) {
        Object[] args = new Object[4 + extra.length];
        args[0] = village == null ? Component.empty() : Component.literal(village.name());
        args[1] = current;
        args[2] = required;
        args[3] = village == null ? Component.empty() : Component.literal(
                village.legacyKey().dimension() + " · "
                        + village.arrival().getX() + ", " + village.arrival().getZ());
        System.arraycopy(extra, 0, args, 4, extra.length);
        return new QuestNextStep(id, status, Component.translatable(TEXT + key, args),
                current, required, village == null ? null : village.id(),
                village == null ? "" : village.legacyKey().dimension(),
                village == null ? null : village.arrival());
    }
}
