package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryLane;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.registry.ModItems;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LeverBlock;

/**
 * Each Artifact Journey deed is taken in turn at the target village, with the player's own archive
 * pieces, up to the finale choice at the council.
 */
class ArtifactJourneyDeedsTest {
    private static final String ARC = ArtifactJourneyProgress.ARC;

    /** The Quest Master's accept button for the chapter the player stands at. */
    private static void accept(Host host, Client client, PlayerQuestData data, int chapter) {
        // The chapter is set before accepting, so acceptance starts exactly that chapter. A
        // refused accept fails the test here.
        data.setStoryChapterProgress(ARC, chapter);
        assertTrue(StoryQuestService.accept(host.overworld(), client.player(), StoryArcType.ARTIFACT_JOURNEY));
    }

    /** Her own archive piece, as the guild archive issues it. */
    private static ItemStack own(Host host, Client client, GuildArchiveService.ArchiveItem item,
            net.minecraft.world.item.Item kind) {
        // The piece is issued as hers by the guild archive. A plain stack of the same item would
        // not be her own piece.
        return GuildArchiveService.issueInitial(host.overworld(), client.player(), item, new ItemStack(kind));
    }

    /**
     * The journey opened to her (guild finale, Living Kingdoms done, every archive piece earned) and her village taken
     * as its target at the council.
     */
    private static PlayerQuestData targeted(Host host, Client alice, KingdomPeopleVillage village) {
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(alice.player().getUUID());
        // These flags open the journey: the guild town finale, the completed Living Kingdoms arc,
        // and an archive id for every piece.
        data.setMilestoneFlag("guild_town.reward.finale", true);
        data.setStoryCompleted("living_kingdoms", true);
        for (GuildArchiveService.ArchiveItem item : GuildArchiveService.ArchiveItem.values()) {
            data.setTradeRouteString("archive." + item.key() + ".id", UUID.randomUUID().toString());
        }
        // She stands three blocks south of the origin facing north (yaw 180), where the council is
        // in reach for the target command.
        alice.player().snapTo(0.5, 64, 3.5, 180, 0);
        // The target command needs fresh council evidence, so the scan is awaited first.
        village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
        alice.chat("/vq artifacts target");
        return data;
    }

    /** A sheep added to the level at x/z on the village floor. */
    private static Sheep sheep(Host host, double x, double z) {
        Sheep sheep = new Sheep(EntityTypes.SHEEP, host.overworld());
        // Y 64 puts the sheep on the village floor.
        sheep.snapTo(x, 64, z, 0, 0);
        host.overworld().addFreshEntity(sheep);
        return sheep;
    }

    @Test
    void theJourneysDeedsAreTakenAtTheTargetVillageAndTheFinaleClaimedAtItsCouncil(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            PlayerQuestData data = targeted(host, alice, village);

            // Chapter 1: her own surveyor's compass points at the target's arrival point.
            accept(host, alice, data, 0);
            ItemStack compass = own(host, alice, GuildArchiveService.ArchiveItem.SURVEYORS_COMPASS,
                    ModItems.SURVEYORS_COMPASS);
            alice.player().setItemInHand(InteractionHand.MAIN_HAND, compass);
            alice.useItem();
            assertTrue(alice.messages().contains("Artifact Journey evidence recorded: Follow the compass to the village."));
            assertTrue(compass.has(DataComponents.LODESTONE_TRACKER));

            // Chapter 2: with her shepherd flute carried and wheat in hand, a sheep nine blocks off follows her.
            data.setStoryLane(StoryLane.forArc(StoryArcType.ARTIFACT_JOURNEY), null);
            // Clearing the lane before each later accept stands in for the earlier chapter being
            // claimed. Otherwise the lane would still be held.
            accept(host, alice, data, 1);
            alice.player().getInventory().add(own(host, alice, GuildArchiveService.ArchiveItem.SHEPHERD_FLUTE,
                    ModItems.SHEPHERD_FLUTE));
            alice.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
            // From her spot at (0.5, 3.5), the offset is 8 by 5, about 9.4 blocks. That is beyond
            // the six blocks a led animal must start from.
            Sheep sheep = sheep(host, -7.5, 8.5);
            host.tick(40);
            // A squared distance of 9 or less means the sheep ended within three blocks of her
            // after the 40 ticks.
            assertTrue(sheep.distanceToSqr(alice.player()) <= 9);
            assertTrue(alice.messages().contains("Artifact Journey evidence recorded: Lead an animal into the village."));
            // The tracker names the chapter's next deed.
            assertEquals("Tend a hive with the smoker", alice.payloads(Payloads.QuestTrackerPayload.class).getLast()
                    .entries().getFirst().shortObjective().getString());

            // Chapter 3: the village check at the target, with her own check in hand.
            data.setStoryLane(StoryLane.forArc(StoryArcType.ARTIFACT_JOURNEY), null);
            accept(host, alice, data, 2);
            alice.player().setItemInHand(InteractionHand.MAIN_HAND, own(host, alice,
                    GuildArchiveService.ArchiveItem.VILLAGE_CHECK, ModItems.VILLAGE_CHECK));
            alice.useItem();
            // 60 ticks give the village check time to finish before its evidence message is looked
            // for.
            host.tick(60);
            assertTrue(alice.messages().contains(
                    "Artifact Journey evidence recorded: Run the village check at the council."));

            // The levers, with the starreach ring in her off hand (its reach is on from the next tick): one within
            // her normal reach proves nothing, the one six blocks off counts.
            BlockPos near = new BlockPos(0, 64, -3);
            // From her position at z 0.5, this lever is about six blocks north, past normal reach.
            // The near lever at z -3 is within normal reach.
            BlockPos lever = new BlockPos(0, 64, -6);
            host.overworld().setBlock(near, new LeverBlock().defaultBlockState(), 3);
            host.overworld().setBlock(lever, new LeverBlock().defaultBlockState(), 3);
            alice.player().setItemInHand(InteractionHand.OFF_HAND, own(host, alice,
                    GuildArchiveService.ArchiveItem.STARREACH_RING, ModItems.STARREACH_RING));
            alice.player().snapTo(0.5, 64, 0.5, 180, 0);
            // One tick is needed for the ring's reach to take effect.
            host.tick();
            alice.useBlock(near, Direction.SOUTH);
            assertTrue(host.overworld().getBlockState(near).getValue(LeverBlock.POWERED));
            // The near lever switches, but because normal reach suffices it does not record the
            // REACH deed.
            assertFalse(ArtifactJourneyProgress.has(data, ArtifactJourneyProgress.Deed.REACH));
            alice.useBlock(lever, Direction.SOUTH);
            assertTrue(ArtifactJourneyProgress.has(data, ArtifactJourneyProgress.Deed.REACH));
            assertTrue(alice.messages().contains(
                    "Artifact Journey evidence recorded: Flip a far lever with the starreach ring."));

            // Chapter 5 (the lane free, as after a claimed chapter 4), with horn and arrival behind her: the choice
            // at the council claims the finale.
            alice.player().snapTo(0.5, 64, 3.5, 180, 0);
            data.setStoryLane(StoryLane.forArc(StoryArcType.ARTIFACT_JOURNEY), null);
            accept(host, alice, data, 4);
            // Records directly the deeds chapter index 4 requires, under the current epoch,
            // instead of playing them out.
            for (ArtifactJourneyProgress.Deed deed : ArtifactJourneyProgress.required(4)) {
                ArtifactJourneyProgress.record(data, village.id, ArtifactJourneyProgress.epoch(data), deed, "seen");
            }
            // Evidence is awaited again before the council choice, as for the target command.
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
            alice.chat("/vq artifacts reserve");
            assertTrue(data.hasStoryCompleted(ARC), alice.messages().toString());
            assertTrue(alice.messages().contains("The artifacts stay in the village reserve, kept for hard days."));
            assertTrue(data.hasMilestoneFlag("kingdoms.artifacts.finale"));
            // Choosing the reserve stores choice 1.
            assertEquals(1, ArtifactJourneyProgress.choice(data));

            // After the finale the road can still be chosen at the council, and is kept.
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
            alice.chat("/vq artifacts road");
            // Choosing the road after the finale overwrites the stored choice with 2.
            assertEquals(2, data.getTradeRouteInt("kingdoms.artifacts.choice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void aFlockCountsOnlyForAnAnimalLedInFromSixBlocksOrMoreWithHerOwnFluteCarried(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            PlayerQuestData data = targeted(host, alice, KingdomPeopleVillage.settled(host, alice));
            // The first accept needs no lane clearing, since nothing holds the lane yet.
            accept(host, alice, data, 1);
            alice.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));

            // Led in from afar, but with no flute on her.
            Sheep far = sheep(host, -7.5, 8.5);
            host.tick(40);
            assertTrue(far.distanceToSqr(alice.player()) <= 9);
            // The first sheep is removed so it cannot be counted in the flute case below.
            far.discard();

            // Her flute carried, but the sheep already stood within six blocks when it began to follow.
            alice.player().getInventory().add(own(host, alice, GuildArchiveService.ArchiveItem.SHEPHERD_FLUTE,
                    ModItems.SHEPHERD_FLUTE));
            // Offset 4 by 2 from her, about 4.5 blocks, so already inside six blocks when it
            // starts to follow.
            sheep(host, -3.5, 5.5);
            host.tick(40);
            // Neither sheep records FLOCK: the first had no flute, the second started too close.
            assertFalse(ArtifactJourneyProgress.has(data, ArtifactJourneyProgress.Deed.FLOCK));
        } finally {
            host.stop();
        }
    }
}
