/*
 * Defines a five-chapter story arc. Its text comes from translation keys under one prefix, and its
 * gating, progress and completion are handed off to ArtifactJourneyService and
 * ArtifactJourneyProgress. The arc holds no state of its own. Each chapter is a small record built
 * on demand from its index, and per-player state is read from PlayerQuestData through QuestState.
 * A chapter can be accepted once a target exists and reports progress from the deeds required for
 * its index. Only the final chapter, index 4, shows the reserve/road choice and applies one-time
 * finale effects when claimed.
 */
package de.raldaro.content.story;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.guildtown.GuildTownProgress;
import de.raldaro.kingdom.ArtifactJourneyProgress;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.story.StoryArcDefinition;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterCompletion;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.reputation.ReputationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ArtifactJourneyStoryArc implements StoryArcDefinition {
    /**
     * The prefix ends with a dot, so keys are formed by plain concatenation, for example TEXT +
     * "title" for the arc title.
     */
    private static final String TEXT = "quest.village-quest.story.artifact_journey.";

    /**
     * Fetched fresh on each call rather than cached, so chapter methods always see the current
     * server-wide quest state for that player.
     */
    private static PlayerQuestData data(ServerLevel world, UUID id) {
        return QuestState.get(world.getServer()).getPlayerData(id);
    }

    @Override
    public StoryArcType type() {
        return StoryArcType.ARTIFACT_JOURNEY;
    }

    @Override
    public Component title() {
        return Component.translatable(TEXT + "title");
    }

    @Override
    public int chapterCount() {
        return 5;
    }

    @Override
    public boolean isUnlocked(ServerLevel world, UUID id) {
        return ArtifactJourneyService.unlocked(world, id);
    }

    @Override
    public boolean shouldShowLockedEntry(ServerLevel world, UUID id) {
        // The locked teaser appears once the "living_kingdoms" story is completed, separately from
        // whether isUnlocked already holds.
        return data(world, id).hasStoryCompleted("living_kingdoms");
    }

    @Override
    public Component lockedEntryBody(ServerLevel world, UUID id) {
        return Component.translatable(TEXT + "locked");
    }

    @Override
    public StoryChapterDefinition chapter(int index) {
        // Valid indices 0 to 4 match chapterCount; anything else returns null, so callers must
        // check for it.
        return index >= 0 && index < 5 ? new Chapter(index) : null;
    }

    private static Component part(int index, String suffix) {
        // Keys are one-based, so index 0 with suffix "title" resolves to the chapter_1.title key
        // under the prefix.
        return QuestRuleText.translate(TEXT + "chapter_" + (index + 1) + "." + suffix);
    }

    /**
     * Produces aqua text that runs the given command when clicked in chat.
     */
    private static Component command(String key, String command) {
        return Component.translatable(TEXT + key)
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.RunCommand(command)));
    }

    private record Chapter(int index) implements StoryChapterDefinition {
        @Override
        public Component title() {
            return part(index, "title");
        }

        @Override
        public Component offerParagraph1() {
            return part(index, "offer.1");
        }

        @Override
        public Component offerParagraph2() {
            return part(index, "offer.2");
        }

        @Override
        public List<Component> descriptionLines() {
            return List.of(offerParagraph1(), offerParagraph2(), part(index, "instructions"));
        }

        @Override
        public boolean canAccept(ServerLevel world, ServerPlayer player) {
            // Both the unlock and a present target are required, yet acceptBlockedMessage only
            // ever reports the missing target.
            return ArtifactJourneyService.unlocked(world, player.getUUID())
                    && ArtifactJourneyService.target(world, data(world, player.getUUID())).isPresent();
        }

        @Override
        public Component acceptBlockedMessage(ServerLevel world, ServerPlayer player) {
            return Component.translatable(TEXT + "target_required");
        }

        @Override
        public void onAccepted(ServerLevel world, ServerPlayer player) {
            // The service is notified before the messages are sent; the clickable rebind line lets
            // the player choose a different target afterwards.
            ArtifactJourneyService.accepted(world, player);
            player.sendSystemMessage(part(index, "instructions"), false);
            player.sendSystemMessage(command("rebind", "/vq artifacts target"), false);
        }

        @Override
        public List<Component> progressLines(ServerLevel world, UUID id) {
            PlayerQuestData data = data(world, id);
            ArrayList<Component> lines = new ArrayList<>();
            // Shows the target's name, or "?" when no target is bound.
            lines.add(Component.translatable(TEXT + "target", ArtifactJourneyService.target(world, data)
                    .map(v -> v.name()).orElse("?")));
            lines.add(part(index, "instructions"));
            for (ArtifactJourneyProgress.Deed deed : ArtifactJourneyProgress.required(index)) {
                lines.add(Component.translatable(
                        TEXT + "progress",
                        Component.translatable(TEXT + "deed." + deed.name().toLowerCase(Locale.ROOT)),
                        Component.translatable(TEXT + (ArtifactJourneyProgress.has(data, deed) ? "done" : "needed"))));
            }
            // The final chapter offers the reserve/road choice
            if (index == 4) {
                lines.add(Component.translatable(TEXT + "choice_preview"));
                lines.add(command("choice_reserve_button", "/vq artifacts reserve"));
                lines.add(command("choice_road_button", "/vq artifacts road"));
                // Choice 0 means nothing has been chosen yet and adds no line; 1 shows the reserve
                // text and any other positive value shows road.
                if (ArtifactJourneyProgress.choice(data) > 0) {
                    lines.add(Component.translatable(
                            TEXT + "choice_" + (ArtifactJourneyProgress.choice(data) == 1 ? "reserve" : "road")));
                }
            }
            return List.copyOf(lines);
        }

        @Override
        public boolean isComplete(ServerLevel world, ServerPlayer player) {
            PlayerQuestData data = data(world, player.getUUID());
            // Completion checks the overall readiness plus a present target; it does not loop over
            // this index's required deeds itself.
            return ArtifactJourneyProgress.ready(data)
                    && ArtifactJourneyService.target(world, data).isPresent();
        }

        @Override
        public Component claimBlockedMessage(ServerLevel world, ServerPlayer player) {
            return part(index, "instructions");
        }

        @Override
        public void onServerTick(ServerLevel world, ServerPlayer player) {
            // Per-tick work is handed straight to the service for this player.
            ArtifactJourneyService.tick(world, player);
        }

        @Override
        public void onClaimed(ServerLevel world, ServerPlayer player) {
            // Only the final chapter has claim effects; earlier chapters return immediately.
            if (index != 4) {
                return;
            }
            PlayerQuestData data = data(world, player.getUUID());
            // This flag makes the finale run at most once per player, even if the claim is
            // triggered again.
            if (data.hasMilestoneFlag("kingdoms.artifacts.finale")) {
                return;
            }
            data.setMilestoneFlag("kingdoms.artifacts.finale", true);
            data.setMilestoneFlag("kingdoms.artifacts.seal_comfort", true);
            // Choice 1 maps to "supplies"; any other value, including 0, maps to "roads".
            data.vanillaRewards().preference(ArtifactJourneyProgress.choice(data)
                    == 1 ? "supplies" : "roads");
            // A chronicle entry is added only when a target is present, identified by the player's
            // UUID and the target's anchor X and Z.
            ArtifactJourneyService.target(world, data).ifPresent(v -> GuildTownProgress.addPersonalChronicle(
                    data, new GuildTownProgress.VillageIdentity(
                            player.getUUID(), v.legacyKey().anchorX(), v.legacyKey().anchorZ()),
                    ArtifactJourneyProgress.choice(data) == 1
                            ? "artifact_reserve" : "artifact_road",
                    true, world.getGameTime()));
            // Marks the quest state dirty so the new flags, preference and chronicle entry are
            // saved.
            QuestState.get(world.getServer()).setDirty();
            player.sendSystemMessage(Component.translatable(
                    TEXT + "epilogue_" + (ArtifactJourneyProgress.choice(data)
                            == 1 ? "reserve" : "road")), false);
            player.sendSystemMessage(Component.translatable(TEXT + "title_earned"), false);
        }

        @Override
        public StoryChapterCompletion buildCompletion() {
            // The first number grows by 8 per chapter (24, 32, 40, 48 for indices 0 to 3) and
            // jumps to 96 for the final chapter; the next two are 1 and 8, or 3 and 20 for the
            // final chapter, on the TRADE track.
            return new StoryChapterCompletion(
                    title(), part(index, "complete.1"), part(index, "complete.2"), part(index, "complete.3"),
                    index == 4 ? 96L : 24L + index * 8L,
                    index == 4 ? 3 : 1,
                    ReputationService.ReputationTrack.TRADE,
                    index == 4 ? 20 : 8,
                    null);
        }
    }
}
