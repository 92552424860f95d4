/*
 * Defines a five-chapter story arc in which chapters 0 and 1 track kingdom buildings and chapters
 * 2 to 4 track deeds held in the player's quest data. Each chapter is an inner Chapter object that
 * shares static helpers for finding the player's quest data and building translation keys under
 * one common prefix. Progress lines and completion checks read that quest data together with the
 * server-wide kingdom state. Accepting or claiming a chapter writes milestone flags, marks the
 * quest state dirty and then refreshes the player's eligible recipes.
 */
package de.raldaro.content.story;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.KingdomStoryProgress;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.story.StoryArcDefinition;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterCompletion;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.questmaster.QuestMasterProgressionService;
import de.raldaro.recipe.VillageQuestRecipeBookService;
import de.raldaro.registry.ModItems;
import de.raldaro.reputation.ReputationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class LivingKingdomsStoryArc implements StoryArcDefinition {
    /**
     * Common prefix for every translation key of this arc; part() and the progress lines append
     * suffixes to it.
     */
    private static final String TEXT = "quest.village-quest.story.living_kingdoms.";
    /**
     * Built once in fixed order, so list position and each chapter's index are the same number
     * from 0 to 4.
     */
    private final List<StoryChapterDefinition> chapters = List.of(new Chapter(0), new Chapter(1),
            new Chapter(2), new Chapter(3), new Chapter(4));

    @Override public StoryArcType type() { return StoryArcType.LIVING_KINGDOMS; }
    @Override public Component title() { return Component.translatable(TEXT + "title"); }
    @Override public int chapterCount() { return chapters.size(); }
    /**
     * Returns null rather than throwing for an index outside 0 to 4.
     */
    @Override public StoryChapterDefinition chapter(int index) {
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    @Override
    public boolean isUnlocked(ServerLevel world, UUID player) {
        return QuestMasterProgressionService.isStoryCategoryUnlocked(world, player);
    }

    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    /**
     * Converts the zero-based index to the one-based key name, so index 0 with suffix "title"
     * reads the key ending in "chapter_1.title".
     */
    private static Component part(int index, String suffix) {
        return QuestRuleText.translate(TEXT + "chapter_" + (index + 1) + "." + suffix);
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
            LivingKingdomsState kingdoms = LivingKingdomsState.get(world.getServer());
            UUID target = KingdomStoryProgress.target(data);
            List<Component> lines = new ArrayList<>();
            // First line names the bound village, with two fallbacks: "unbound" when no target is
            // stored, and "missing_target" when a target is stored but the kingdom state no longer
            // knows that village.
            lines.add(Component.translatable(TEXT + "target",
                    target == null ? Component.translatable(TEXT + "unbound")
                            : kingdoms.village(target).map(village -> Component.literal(village.name()))
                            .orElse(Component.translatable(TEXT + "missing_target"))));
            if (index < 2) {
                for (BuildingScanner.Role role : BuildingScanner.Role.values()) {
                    // Chapter 0 lists only the COUNCIL role, while chapter 1 lists every role
                    // except COUNCIL, so the two chapters split the roles between them.
                    if ((index == 0 ? role == BuildingScanner.Role.COUNCIL : role != BuildingScanner.Role.COUNCIL)) {
                        Component status = Component.translatable(TEXT + (KingdomStoryProgress.earned(data, kingdoms, role)
                                ? "done" : "needed"));
                        lines.add(Component.translatable(TEXT + "progress",
                                Component.translatable("screen.village-quest.building.role." + role.name().toLowerCase(Locale.ROOT)),
                                status));
                    }
                }
                // Chapter 1 also needs a market place, shown under the market stall block name.
                if (index == 1) {
                    Component status = Component.translatable(TEXT + (KingdomStoryProgress.hasMarketPlace(data, kingdoms)
                            ? "done" : "needed"));
                    lines.add(Component.translatable(TEXT + "progress",
                            Component.translatable("block.village-quest.market_stall"), status));
                }
            } else {
                // Chapters 2 to 4 show one line per deed from required(); any index above 4 gets
                // an empty deed list and so only the target line.
                for (KingdomStoryProgress.Deed deed : required(index)) {
                    Component status = Component.translatable(TEXT + (KingdomStoryProgress.has(data, deed) ? "done" : "needed"));
                    lines.add(Component.translatable(TEXT + "progress",
                            Component.translatable(TEXT + "deed." + deed.name().toLowerCase(Locale.ROOT)), status));
                }
            }
            // Returns an unmodifiable copy, so callers cannot change the lines after they are
            // built.
            return List.copyOf(lines);
        }

        @Override
        public boolean isComplete(ServerLevel world, ServerPlayer player) {
            // The completion rule for each index lives in KingdomStoryProgress; this chapter only
            // passes along its index and the two states.
            return KingdomStoryProgress.complete(data(world, player.getUUID()), LivingKingdomsState.get(world.getServer()), index);
        }

        @Override
        public Component claimBlockedMessage(ServerLevel world, ServerPlayer player) {
            // Reuses the second offer paragraph as the message shown while claiming is blocked.
            return part(index, "offer.2");
        }

        @Override
        public void onAccepted(ServerLevel world, ServerPlayer player) {
            PlayerQuestData data = data(world, player.getUUID());
            // Every chapter sets the council recipe flag on acceptance, and chapters 1 to 4 also
            // set the building recipe flag, so later chapters keep both even when accepted on
            // their own.
            data.setMilestoneFlag("kingdoms.council_recipe", true);
            if (index >= 1) data.setMilestoneFlag("kingdoms.buildings_recipes", true);
            QuestState.get(world.getServer()).setDirty();
            // Runs after the flags are set and the state is marked dirty, so the unlock sees the
            // flags written just above.
            VillageQuestRecipeBookService.unlockEligibleRecipes(player);
        }

        @Override
        public void onClaimed(ServerLevel world, ServerPlayer player) {
            PlayerQuestData data = data(world, player.getUUID());
            // Claiming chapter 0 grants the building recipe flag early, before chapter 1 is
            // accepted.
            if (index == 0) data.setMilestoneFlag("kingdoms.buildings_recipes", true);
            if (index == 1) {
                data.setMilestoneFlag("kingdoms.route_permit.earned", true);
                // The provisional trade network is only set up when the player is in the Overworld
                // at claim time, while the permit flag is set in every dimension.
                if (player.level().dimension().equals(Level.OVERWORLD)) {
                    TradeRouteService.initializeProvisionalNetwork(player.level(), player);
                }
            }
            // The flag check makes the chapter 4 item reward a one-time grant, even if the chapter
            // is claimed again.
            if (index == 4 && !data.hasMilestoneFlag("kingdoms.dorfcheck.earned")) {
                data.setMilestoneFlag("kingdoms.dorfcheck.earned", true);
                ItemStack reward = GuildArchiveService.issueInitial(world, player,
                        GuildArchiveService.ArchiveItem.VILLAGE_CHECK, new ItemStack(ModItems.VILLAGE_CHECK));
                // If the inventory has no room, the item is dropped at the player instead of being
                // lost.
                if (!player.getInventory().add(reward)) {
                    player.drop(reward, false, Prediction.SERVER_ONLY);
                }
                // Pushes the inventory change to the client right away.
                player.inventoryMenu.broadcastChanges();
            }
            QuestState.get(world.getServer()).setDirty();
            VillageQuestRecipeBookService.unlockEligibleRecipes(player);
        }

        @Override
        public StoryChapterCompletion buildCompletion() {
            // The final chapter uses fixed larger values (40, 2, 12); earlier chapters use 16 plus
            // 4 per chapter (16, 20, 24, 28), 1 and 5, all on the crafting reputation track.
            return new StoryChapterCompletion(title(), part(index, "complete.1"), part(index, "complete.2"),
                    part(index, "complete.3"), index == 4 ? 40L : 16 + index * 4, index == 4 ? 2 : 1,
                    ReputationService.ReputationTrack.CRAFTING, index == 4 ? 12 : 5, null);
        }
    }

    /**
     * Only chapters 2 to 4 are deed-based; chapters 0 and 1 return an empty list because they use
     * building roles instead.
     */
    private static List<KingdomStoryProgress.Deed> required(int chapter) {
        return switch (chapter) {
            case 2 -> List.of(KingdomStoryProgress.Deed.MEET_LEADER,
                    KingdomStoryProgress.Deed.MEET_INNKEEPER, KingdomStoryProgress.Deed.MEET_STOREKEEPER);
            case 3 -> List.of(KingdomStoryProgress.Deed.MARKET_TRADE, KingdomStoryProgress.Deed.STORE_DELIVERY);
            case 4 -> List.of(KingdomStoryProgress.Deed.FIRST_PROJECT);
            default -> List.of();
        };
    }
}
