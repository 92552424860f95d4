/*
 * Drives a hosted server and a client through the intro requests posted on a village notice post.
 * open right-clicks the post and clicks the requests button, and act sends an action with the
 * current board's token; each returns the newest board view received. As these tests use them,
 * action 3 takes a request, 4 cancels it, 5 delivers it and 6 accepts a replacement village, and
 * the request argument is the request type's ordinal. The tests cover a delivery that must survive
 * a restart, harvest counting and cancelling, replacing an abandoned welcome village, cancelling a
 * half-written delivery journal on join, and refusing a player whose journal cannot be read.
 */
package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.VillageNetworkPayloads.NoticeBoardActionPayload;
import de.raldaro.network.VillageNetworkPayloads.NoticeBoardOfferData;
import de.raldaro.network.VillageNetworkPayloads.NoticeBoardPayload;
import de.raldaro.village.VillageLifeState;

import java.nio.file.Path;
import java.util.UUID;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageIntroRequestServiceTest {
    /** The player right-clicks the notice post and the journey's requests button; the board view that comes back. */
    private static NoticeBoardPayload open(Client client) {
        client.useBlock(ShrineWorld.BOARD, Direction.WEST);
        client.clickText(Component.translatable("screen.village-quest.notice_journey.requests").getString());
        // The client keeps every payload it received, so the last NoticeBoardPayload is taken as
        // the answer to this click.
        return client.payloads(NoticeBoardPayload.class).getLast();
    }

    /**
     * The token comes from the board view passed in, so callers hand in a view they received
     * earlier.
     */
    private static NoticeBoardPayload act(Client client, NoticeBoardPayload board, int action, int request) {
        client.send(new NoticeBoardActionPayload(ShrineWorld.BOARD, board.intro().token(), action, request));
        return client.payloads(NoticeBoardPayload.class).getLast();
    }

    @Test
    void aDeliveryAtTheNoticePostTakesTheLogsAndPaysOnceItIsOnDisk(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // welcomedAlex leaves Alex already welcomed in Brookvale with the notice post at
            // ShrineWorld.BOARD, as the next assertion checks.
            Client client = ShrineWorld.welcomedAlex(host);
            assertTrue(VillageWelcomeService.isCompleted(ShrineWorld.data(host, client)));

            NoticeBoardPayload board = open(client);
            assertInstanceOf(GuildNoticeBoardScreen.class, client.minecraft().gui.screen());
            assertEquals(Component.literal("Brookvale"), board.village());
            assertEquals(3, board.offers().size());
            // An active value of -1 means no request has been taken yet.
            assertEquals(-1, board.intro().active());

            // Taking timber makes its ordinal the active request in the returned view.
            board = act(client, board, 3, VillageIntroRequestType.REPAIR_TIMBER.ordinal());
            assertEquals(VillageIntroRequestType.REPAIR_TIMBER.ordinal(), board.intro().active());
            // 20 logs go in slot 4; the delivery below leaves 4, so it takes 16.
            client.player().getInventory().setItem(4, new ItemStack(Items.OAK_LOG, 20));
            // The board is reopened so the offer reflects the logs now held; the timber offer
            // comes first in the list.
            NoticeBoardOfferData timber = open(client).offers().getFirst();
            assertTrue(timber.ready());
            assertTrue(timber.reward() > 2);

            // Delivery reuses the token of the view that took the request, not the one just
            // reopened.
            act(client, board, 5, VillageIntroRequestType.REPAIR_TIMBER.ordinal());
            PlayerQuestData data = ShrineWorld.data(host, client);
            assertEquals(4, client.player().getInventory().getItem(4).getCount());
            // The whole currency balance equals the reward the offer showed.
            assertEquals(timber.reward(), data.getCurrencyBalance());
            // Slot 0's completion counter records this single delivery.
            assertEquals(1, data.getTradeRouteInt(VillageBondService.villageKey(0, "completions")));
            // Once the delivery is paid, the request no longer blocks the player's actions.
            assertFalse(VillageIntroRequestService.blocksActions(host.overworld(), client.player().getUUID()));

            // What was paid and taken is on disk: a restart reads back the same.
            host = host.restart();
            // restart gives a new host, so Alex rejoins and every later lookup goes through the
            // new host and client.
            client = host.join("Alex");
            assertEquals(4, client.player().getInventory().getItem(4).getCount());
            assertEquals(timber.reward(), ShrineWorld.data(host, client).getCurrencyBalance());
            assertEquals(1, ShrineWorld.data(host, client).getTradeRouteInt(VillageBondService.villageKey(0, "completions")));
        } finally {
            // host is reassigned on restart, so the finally block always stops the host that is
            // running at that point.
            host.stop();
        }
    }

    @Test
    void onlyGrownCropsBrokenInTheVillageCountAndCancellingForgetsThem(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = ShrineWorld.welcomedAlex(host);
            // The harvest request is taken first so that the crops broken below can count toward
            // it.
            NoticeBoardPayload board = act(client, open(client), 3, VillageIntroRequestType.HARVEST_HELP.ordinal());

            // One crop stands one block east of the centre, one block west, and one 20 blocks
            // east, far enough away to fall outside the village.
            BlockPos grown = ShrineWorld.CENTRE.offset(1, 0, 0);
            BlockPos young = ShrineWorld.CENTRE.offset(-1, 0, 0);
            BlockPos outside = ShrineWorld.CENTRE.offset(20, 0, 0);
            // Age 7 is wheat's fully grown stage and age 3 a young one; flag 3 updates neighbours
            // and sends the change to clients.
            host.overworld().setBlock(grown, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), 3);
            host.overworld().setBlock(young, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 3), 3);
            host.overworld().setBlock(outside, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), 3);
            client.breakBlock(grown);
            client.breakBlock(young);
            // Alex is moved beside the outside crop so it is within reach to break, then brought
            // back to the centre before the board opens.
            client.player().teleportTo(outside.getX() + 0.5, outside.getY(), outside.getZ() + 1.5);
            client.breakBlock(outside);
            client.player().teleportTo(ShrineWorld.CENTRE.getX() + 0.5, ShrineWorld.CENTRE.getY(), ShrineWorld.CENTRE.getZ() + 0.5);

            board = open(client);
            // Only the grown crop inside the village counts: the young one and the grown one
            // outside add nothing, giving 1.
            assertEquals(1, board.offers().get(VillageIntroRequestType.HARVEST_HELP.ordinal()).amount());
            // Cancelling clears the active request and drops the counted harvest back to 0.
            board = act(client, board, 4, VillageIntroRequestType.HARVEST_HELP.ordinal());
            assertEquals(-1, board.intro().active());
            assertEquals(0, board.offers().get(VillageIntroRequestType.HARVEST_HELP.ordinal()).amount());
        } finally {
            host.stop();
        }
    }

    @Test
    void aBoardInAnotherKnownVillageReplacesAnAbandonedWelcomeVillage(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        try {
            Client client = ShrineWorld.welcomedAlex(host);
            // A request is left open in Brookvale before Alex moves on.
            act(client, open(client), 3, VillageIntroRequestType.PATH_STONE.ordinal());
            // Alex meets Ashford too, where a notice post stands.
            BlockPos ashford = new BlockPos(300, 64, 100);
            // Ashford stands 300 blocks east of the origin, well away from Brookvale.
            ShrineWorld.village(host, ashford, "Ashford");
            client.player().teleportTo(ashford.getX() + 0.5, ashford.getY(), ashford.getZ() + 0.5);
            // Talking to a villager there makes Ashford a village Alex knows.
            client.useEntity(ShrineWorld.villager(host, ashford.offset(0, 0, 2)));
            // The post will stand 3 blocks east of Ashford's centre and is only placed after the
            // restart.
            BlockPos post = ashford.offset(3, 0, 0);

            // Brookvale is abandoned: Ashford's board offers to take its place (the level keeps no blocks over a restart).
            host = ShrineWorld.life(host, ShrineWorld.CENTRE, VillageLifeState.Status.ABANDONED);
            // life returns a restarted host with Brookvale marked abandoned, so Alex must rejoin
            // and walk back to Ashford.
            client = host.join("Alex");
            client.player().teleportTo(ashford.getX() + 0.5, ashford.getY(), ashford.getZ() + 0.5);
            host.overworld().setBlock(post, ((net.minecraft.world.item.BlockItem) de.raldaro.registry.ModItems.GUILD_NOTICE_POST)
                    .getBlock().defaultBlockState(), 3);
            client.useBlock(post, Direction.WEST);
            client.clickText(Component.translatable("screen.village-quest.notice_journey.requests").getString());
            NoticeBoardPayload board = client.payloads(NoticeBoardPayload.class).getLast();
            // With the welcome village abandoned, Ashford's board offers to take its place.
            assertTrue(board.intro().replacement());
            // Action 6 accepts the replacement; the request argument 0 is not tied to any request
            // type here.
            client.send(new NoticeBoardActionPayload(post, board.intro().token(), 6, 0));
            board = client.payloads(NoticeBoardPayload.class).getLast();
            assertFalse(board.intro().replacement());
            assertEquals(Component.literal("Ashford"), board.village());
            // The taken request stays behind with the lost village; Ashford offers all three.
            assertEquals(-1, board.intro().active());
            assertEquals(3, board.offers().size());
            // The stored welcome-village value is 2 after the switch.
            assertEquals(2, ShrineWorld.data(host, client).getTradeRouteInt("guild_intro.welcome_village"));
        } finally {
            host.stop();
        }
    }

    @Test
    void aDeliveryCutOffAfterItsFirstSaveIsCancelledOnJoin(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            UUID alex = client.player().getUUID();
            UUID village = ShrineWorld.village(host);
            ShrineWorld.welcomed(host, client);
            // The timber request is taken and 20 logs given, so a delivery plan can be built from
            // the inventory.
            NoticeBoardPayload board = act(client, open(client), 3, VillageIntroRequestType.REPAIR_TIMBER.ordinal());
            client.player().getInventory().setItem(4, new ItemStack(Items.OAK_LOG, 20));
            // The server went down just after the delivery's first save: journal and player proof both at BEFORE.
            PlayerQuestData data = ShrineWorld.data(host, client);
            // The journal is built by hand from the player's current progress generation, the
            // board token's episode, the village, a timber plan over the live inventory, the
            // balance, the earned stat and the completed count; an empty result from plan or
            // prepare fails the test through orElseThrow.
            VillageIntroTransaction tx = VillageIntroTransaction.prepare(UUID.randomUUID(), alex, data.progressGeneration(),
                    board.intro().token().episode(), village, VillageIntroInventoryPlan.plan(client.player().getInventory(),
                    VillageIntroRequestType.REPAIR_TIMBER).orElseThrow(), 0, data.getCurrencyBalance(),
                    data.getPilgrimInt("prosperity.stat.earned"), data.getTradeRouteInt("village_intro.completed"), 0,
                    client.player().registryAccess()).orElseThrow();
            // With null as the expected current journal, the call stores this one for Alex, and
            // the test requires it to report success.
            assertTrue(QuestState.get(host.server()).compareIntroTransaction(alex, null, tx.toNbt()));
            // Player data is kept in the world's player data folder, in a file named after the
            // UUID.
            Path file = host.server().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(alex + ".dat");
            client.leave();
            // The file is edited only after the server has stopped, so the server's own save comes
            // first and the edit is what the next start reads.
            host.stop();
            CompoundTag saved = NbtIo.readCompressed(file);
            // getCompoundOrEmpty returns a new tag when there are no attachments yet, so the tag
            // is put back explicitly after the journal is added.
            CompoundTag attachments = saved.getCompoundOrEmpty("fabric:attachments");
            attachments.put("village-quest:intro_delivery", tx.toNbt());
            saved.put("fabric:attachments", attachments);
            NbtIo.writeCompressed(saved, file);

            host = Host.start(world);
            client = host.join("Alex");
            // Unlike an unreadable journal, this one lets Alex join, and recovery runs during the
            // join.
            assertTrue(client.connected());
            // The journal read back from the world state now stands at CANCELLED.
            assertEquals(VillageIntroDeliveryCoordinator.Stage.CANCELLED, VillageIntroTransaction.fromNbt(QuestState
                    .get(host.server()).introTransaction(alex), client.player().registryAccess()).orElseThrow().stage());
            assertFalse(VillageIntroRequestService.blocksActions(host.overworld(), alex));
            // Nothing was taken or paid: all 20 logs remain, the balance is 0 and slot 0 has no
            // completion.
            assertEquals(20, client.player().getInventory().getItem(4).getCount());
            assertEquals(0, ShrineWorld.data(host, client).getCurrencyBalance());
            assertEquals(0, ShrineWorld.data(host, client).getTradeRouteInt(VillageBondService.villageKey(0, "completions")));
        } finally {
            host.stop();
        }
    }

    @Test
    void aJournalThatCannotBeRecoveredHoldsThePlayerOnJoin(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // Alex joins once so the server knows the player, then leaves before the journal is
            // planted.
            UUID alex = host.join("Alex").player().getUUID();
            host.clients().getFirst().leave();
            // The journal holds nothing but a stage of BEFORE, which makes it unrecoverable.
            CompoundTag broken = new CompoundTag();
            broken.putString("stage", "BEFORE");
            assertTrue(QuestState.get(host.server()).compareIntroTransaction(alex, null, broken));
            Client client = host.join("Alex");
            // The join is refused, and the reason given is the recovery_held message.
            assertFalse(client.connected());
            assertEquals(Component.translatable("message.village-quest.intro.recovery_held").getString(),
                    client.disconnectReason().getString());
        } finally {
            host.stop();
        }
    }
}
