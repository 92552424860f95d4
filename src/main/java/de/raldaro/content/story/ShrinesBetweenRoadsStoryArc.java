/*
 * Progress is tracked by the per-player trade-route store that QuestState holds: the use hooks
 * check which chapter of this arc is running, count each distinct bell or villager once through a
 * flag, and mark the store dirty when a count moves. The third inspected bell becomes the
 * milestone, whose coordinates and placed flag the break guard and the chapter 2 recovery read.
 * Each chapter's onAccepted clears its own counter and flags before counting starts, and
 * progressLines and isComplete read those same keys, so progress shown and completion always
 * agree.
 */
package de.raldaro.content.story;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.story.StoryArcDefinition;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterCompletion;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.quest.story.StoryQuestKeys;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterProgressionService;
import de.raldaro.reputation.ReputationService;
import de.raldaro.shrine.VillageBondLevel;
import de.raldaro.shrine.VillageBondService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Story arc of five chapters about the shrines on the roads between villages, counted from what
 * the player does: inspect village bells (chapter 1), recover the core at the last inspected bell,
 * which stays unbreakable until then (chapter 2), talk to villagers (chapter 3), activate bells as
 * shrines (chapter 4), and hold the trust of villages with those shrines standing (chapter 5).
 * Progress lives in the trade-route store under the StoryQuestKeys SHRINES_ keys.
 */
public final class ShrinesBetweenRoadsStoryArc implements StoryArcDefinition {
    /**
     * Key prefix for every text; part appends a one-based chapter number and a suffix.
     */
    private static final String TEXT = "quest.village-quest.story.shrines_between_roads.";
    /**
     * Targets per chapter; SHRINES serves both chapter 4 and the final chapter, which reuse the
     * same counter.
     */
    private static final int BELLS = 3, PEOPLE = 3, SHRINES = 2, TRUSTED = 2;
    /**
     * Chapter indexes are zero-based here, while their text keys are numbered from one.
     */
    private final List<StoryChapterDefinition> chapters = List.of(new Chapter(0), new Chapter(1),
            new Chapter(2), new Chapter(3), new Chapter(4));

    @Override public StoryArcType type() { return StoryArcType.SHRINES_BETWEEN_ROADS; }
    @Override public Component title() { return Component.translatable(TEXT + "title"); }
    @Override public int chapterCount() { return chapters.size(); }
    @Override public StoryChapterDefinition chapter(int index) {
        // An index outside 0 to 4 yields null rather than throwing.
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    @Override
    public boolean isUnlocked(ServerLevel world, UUID player) {
        return QuestMasterProgressionService.isStoryCategoryUnlocked(world, player);
    }

    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    private static Component part(int index, String suffix, Object... args) {
        // For example, part(1, "protected") resolves TEXT + "chapter_2.protected".
        return QuestRuleText.translate(TEXT + "chapter_" + (index + 1) + "." + suffix, args);
    }

    /** The chapter the player runs in this arc, or -1. */
    private static int running(ServerLevel world, ServerPlayer player) {
        // -1 when the arc is not active, so a caller comparing with a chapter index never matches.
        return StoryQuestService.isActive(world, player.getUUID(), StoryArcType.SHRINES_BETWEEN_ROADS)
                ? StoryQuestService.chapterIndex(world, player.getUUID(), StoryArcType.SHRINES_BETWEEN_ROADS) : -1;
    }

    private static BlockPos milestone(PlayerQuestData data) {
        // Only meaningful once SHRINES_RUIN_PLACED is set; both callers check that flag first.
        return new BlockPos(data.getTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_X),
                data.getTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_Y), data.getTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_Z));
    }

    /**
     * While the core waits at the milestone bell (chapter 2, not yet recovered), the player may not
     * break that bell; every other break is allowed.
     */
    public static boolean canBreakActiveRuinMilestone(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        // Only the second chapter (index 1) guards a bell.
        if (running(world, player) != 1) return true;
        PlayerQuestData data = data(world, player.getUUID());
        // The bell is guarded from the moment it becomes the milestone until the core is
        // recovered.
        boolean guarded = data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_RUIN_PLACED)
                && !data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_CORE_RECOVERED);
        if (guarded && milestone(data).equals(pos)) {
            // The true argument sends the message to the action bar rather than the chat.
            player.sendSystemMessage(part(1, "protected"), true);
            return false;
        }
        return true;
    }

    /** Counts a used bell for the running chapter; true when progress changed. */
    public boolean onUseBlock(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        // The chapter is looked up first, but a non-bell block returns false before any quest data
        // is read.
        int chapter = running(world, player);
        if (!state.is(Blocks.BELL)) return false;
        PlayerQuestData data = data(world, player.getUUID());
        boolean changed = switch (chapter) {
            // The flag key carries the chapter number and the packed position, so a bell counts
            // once per chapter, and the same bell may count both as inspected (0_) and as
            // activated (3_).
            case 0 -> distinct(data, StoryQuestKeys.SHRINES_VILLAGES_INSPECTED,
                    StoryQuestKeys.SHRINES_INSPECTED_PREFIX + "0_" + pos.asLong(), BELLS);
            // set runs only when every earlier test holds, so recovery happens by using the
            // milestone bell itself and counts once.
            case 1 -> data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_RUIN_PLACED) && milestone(data).equals(pos)
                    && !data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_CORE_RECOVERED)
                    && set(data, StoryQuestKeys.SHRINES_CORE_RECOVERED);
            case 3 -> distinct(data, StoryQuestKeys.SHRINES_ACTIVATED,
                    StoryQuestKeys.SHRINES_INSPECTED_PREFIX + "3_" + pos.asLong(), SHRINES);
            // Chapters 2 and 4, and no running chapter (-1), take no progress from bells.
            default -> false;
        };
        // The bell that completes the inspections becomes the milestone of chapter 2.
        if (changed && chapter == 0 && data.getTradeRouteInt(StoryQuestKeys.SHRINES_VILLAGES_INSPECTED) == BELLS) {
            // For example, the third distinct bell moves the count from 2 to 3, equal to BELLS, so
            // its coordinates become the milestone; distinct refuses further bells once the target
            // is reached, so this runs once per acceptance.
            data.setTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_X, pos.getX());
            data.setTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_Y, pos.getY());
            data.setTradeRouteInt(StoryQuestKeys.SHRINES_TARGET_Z, pos.getZ());
            data.setTradeRouteFlag(StoryQuestKeys.SHRINES_RUIN_PLACED, true);
        }
        // The store is marked dirty only when a count or flag actually changed.
        if (changed) QuestState.get(world.getServer()).setDirty();
        return changed;
    }

    /** Counts a villager talked to in chapter 3, each once; true when progress changed. */
    public boolean onEntityUse(ServerLevel world, ServerPlayer player, Entity entity) {
        // Index 2 is the third chapter, the one about talking to villagers.
        if (running(world, player) != 2 || !(entity instanceof AbstractVillager)) return false;
        PlayerQuestData data = data(world, player.getUUID());
        // Keyed by the villager's UUID, so talking to the same villager again does not count.
        boolean changed = distinct(data, StoryQuestKeys.SHRINES_CRAFTSPEOPLE,
                StoryQuestKeys.SHRINES_CRAFTSPERSON_PREFIX + entity.getUUID(), PEOPLE);
        if (changed) QuestState.get(world.getServer()).setDirty();
        return changed;
    }

    /**
     * Increments only for a new flag while below the target: with count 2 and target 3, a new flag
     * gives count 3 and true, and every later call returns false without setting its flag.
     */
    private static boolean distinct(PlayerQuestData data, String counter, String flag, int target) {
        int count = data.getTradeRouteInt(counter);
        if (count >= target || data.hasTradeRouteFlag(flag)) return false;
        data.setTradeRouteFlag(flag, true);
        data.setTradeRouteInt(counter, count + 1);
        return true;
    }

    /**
     * Always true, so inside the && chain above it runs only after all earlier tests have passed.
     */
    private static boolean set(PlayerQuestData data, String flag) {
        data.setTradeRouteFlag(flag, true);
        return true;
    }

    /** Villages in the player's history whose bond grew past KNOWN. */
    private static int trustedVillages(PlayerQuestData data) {
        int trusted = 0;
        // Walks every village slot in the player's history, counted by VillageBondService.
        for (int i = 0; i < VillageBondService.historicalVillageCount(data); i++) {
            try {
                // A slot whose stored id is not a valid UUID string throws here and is skipped.
                UUID village = UUID.fromString(data.getTradeRouteString(VillageBondService.villageKey(i, "canonical_id")));
                VillageBondLevel level = VillageBondService.knownBondLevel(data, village);
                // A village with no known bond level is not counted.
                if (level != null && level != VillageBondLevel.KNOWN) trusted++;
            } catch (IllegalArgumentException absent) {
                // A slot without a canonical village does not count.
            }
        }
        return trusted;
    }

    private static final class Chapter implements StoryChapterDefinition {
        private final int index;

        Chapter(int index) { this.index = index; }
        @Override public Component title() { return part(index, "title"); }
        @Override public Component offerParagraph1() { return part(index, "offer.1"); }
        @Override public Component offerParagraph2() { return part(index, "offer.2"); }

        @Override
        public List<Component> progressLines(ServerLevel world, UUID player) {
            PlayerQuestData data = data(world, player);
            List<Component> lines = new ArrayList<>();
            // Counts are capped with Math.min so the display never exceeds its target; for
            // example, four trusted villages show as 2 of 2.
            switch (index) {
                case 0 -> lines.add(part(index, "progress",
                        Math.min(BELLS, data.getTradeRouteInt(StoryQuestKeys.SHRINES_VILLAGES_INSPECTED)), BELLS));
                // The recovery chapter shows 0 of 1 or 1 of 1.
                case 1 -> lines.add(part(index, "progress",
                        data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_CORE_RECOVERED) ? 1 : 0, 1));
                case 2 -> lines.add(part(index, "people",
                        Math.min(PEOPLE, data.getTradeRouteInt(StoryQuestKeys.SHRINES_CRAFTSPEOPLE)), PEOPLE));
                case 3 -> lines.add(part(index, "progress",
                        Math.min(SHRINES, data.getTradeRouteInt(StoryQuestKeys.SHRINES_ACTIVATED)), SHRINES));
                // The final chapter shows two lines, trust and shrines, matching its two
                // completion conditions.
                default -> {
                    lines.add(part(index, "trust", Math.min(TRUSTED, trustedVillages(data)), TRUSTED));
                    lines.add(part(index, "shrines",
                            Math.min(SHRINES, data.getTradeRouteInt(StoryQuestKeys.SHRINES_ACTIVATED)), SHRINES));
                }
            }
            // The caller gets an unmodifiable list.
            return List.copyOf(lines);
        }

        @Override
        public boolean isComplete(ServerLevel world, ServerPlayer player) {
            PlayerQuestData data = data(world, player.getUUID());
            // Uses >= so an overshooting count still completes, and reads the same keys as
            // progressLines.
            return switch (index) {
                case 0 -> data.getTradeRouteInt(StoryQuestKeys.SHRINES_VILLAGES_INSPECTED) >= BELLS;
                case 1 -> data.hasTradeRouteFlag(StoryQuestKeys.SHRINES_CORE_RECOVERED);
                case 2 -> data.getTradeRouteInt(StoryQuestKeys.SHRINES_CRAFTSPEOPLE) >= PEOPLE;
                case 3 -> data.getTradeRouteInt(StoryQuestKeys.SHRINES_ACTIVATED) >= SHRINES;
                // Both conditions must hold; SHRINES_ACTIVATED is not reset for this chapter, so
                // the shrines activated in chapter index 3 count here.
                default -> trustedVillages(data) >= TRUSTED
                        && data.getTradeRouteInt(StoryQuestKeys.SHRINES_ACTIVATED) >= SHRINES;
            };
        }

        @Override
        public Component claimBlockedMessage(ServerLevel world, ServerPlayer player) {
            // A blocked claim repeats the chapter's second offer paragraph.
            return part(index, "offer.2");
        }

        /** Each chapter starts its own count afresh; the milestone and shrines carry over. */
        @Override
        public void onAccepted(ServerLevel world, ServerPlayer player) {
            PlayerQuestData data = data(world, player.getUUID());
            // Only the counting chapters clear per-item flags; indexes 1 and 4 have no prefix.
            String prefix = switch (index) {
                case 0 -> StoryQuestKeys.SHRINES_INSPECTED_PREFIX + "0_";
                case 2 -> StoryQuestKeys.SHRINES_CRAFTSPERSON_PREFIX;
                case 3 -> StoryQuestKeys.SHRINES_INSPECTED_PREFIX + "3_";
                default -> null;
            };
            if (prefix != null) {
                // Loops over a copy, so flags can be cleared without changing the collection being
                // iterated.
                for (String flag : new ArrayList<>(data.getTradeRouteFlags())) {
                    if (flag.startsWith(prefix)) data.setTradeRouteFlag(flag, false);
                }
            }
            switch (index) {
                case 0 -> {
                    // Restarting the first chapter also unsets the placed flag, so no milestone
                    // bell is guarded until three new bells are inspected.
                    data.setTradeRouteInt(StoryQuestKeys.SHRINES_VILLAGES_INSPECTED, 0);
                    data.setTradeRouteFlag(StoryQuestKeys.SHRINES_RUIN_PLACED, false);
                }
                // Only the recovered flag is cleared; the milestone coordinates and placed flag
                // stay for this chapter's guard and recovery.
                case 1 -> data.setTradeRouteFlag(StoryQuestKeys.SHRINES_CORE_RECOVERED, false);
                case 2 -> data.setTradeRouteInt(StoryQuestKeys.SHRINES_CRAFTSPEOPLE, 0);
                case 3 -> data.setTradeRouteInt(StoryQuestKeys.SHRINES_ACTIVATED, 0);
                default -> { }
            }
            // Marked dirty on every acceptance, even for the final chapter, where nothing is
            // reset.
            QuestState.get(world.getServer()).setDirty();
        }

        @Override
        public void onClaimed(ServerLevel world, ServerPlayer player) {
        }

        @Override
        public StoryChapterCompletion buildCompletion() {
            // Chapters 0 to 3 give 20, 24, 28, 32; the last gives 48 with more levels and reputation.
            return new StoryChapterCompletion(title(), part(index, "complete.1"), part(index, "complete.2"),
                    part(index, "complete.3"), index == 4 ? 48L : 20L + index * 4L, index == 4 ? 3 : 1,
                    ReputationService.ReputationTrack.TRADE, index == 4 ? 15 : 6, null);
        }
    }
}
