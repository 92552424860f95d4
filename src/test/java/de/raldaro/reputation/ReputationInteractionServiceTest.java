/*
 * Drives the reputation screens end to end on a started host. A helper founds a village, confirms
 * its zone and makes it the player's contact. The village's life status is rewritten by restarting
 * the server, and the client sends payloads and clicks translated labels. Each check reads the
 * newest InteractionPayload the client holds as the server's current answer, so every assertion
 * follows an action that makes the server reply. The tests cover a support pledge that carries
 * over from abandonment to revival, kills that open one amends case which bread settles, and a
 * case that lapses once its window runs out.
 */
package de.raldaro.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.ReparationScreen;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.shrine.ShrineWorld;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.VillageLifeState;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import host.Client;
import host.Host;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReputationInteractionServiceTest {
    /**
     * The anchor (100, 100) is the point where the contact helper founds the village and where the
     * life helper rewrites the status, so all three refer to one village.
     */
    private static final VillageLifeState.VillageKey BROOKVALE = new VillageLifeState.VillageKey("minecraft:overworld", 100, 100);

    /** Brookvale, founded with its first zone around (100, 64, 100); Alex met it earlier: it is a contact of theirs. */
    private static void contact(Host host, UUID player) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        UUID founder = UUID.randomUUID();
        // orElseThrow fails the test at once if registration is refused, rather than leaving no
        // village for the zone step.
        LivingKingdomsState.VillageView village = state.registerCustom(UUID.randomUUID(), founder, BROOKVALE,
                new BlockPos(100, 64, 100), "Brookvale").orElseThrow();
        // The zone spans x 88 to 112, y 56 to 72 and z 88 to 112: 12 blocks each side of the
        // anchor and 8 above and below, so the villager placed at (100.5, 64, 100.5) stands inside
        // it.
        assertEquals(LivingKingdomsState.Mutation.APPLIED, state.confirmZone(founder, village.id(), 0,
                new LivingKingdomsState.Zone(88, 112, 56, 72, 88, 112)));
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(player);
        // The FORGE bond makes the village the player's contact; checking accepted stops later
        // steps from running without one.
        assertTrue(VillageContactService.establish(data, village, VillageBondType.FORGE).accepted());
    }

    /** The server stops, the village's life as the world folder then holds it, and the server starts again. */
    private static Host life(Host host, VillageLifeState.Status status) throws IOException {
        // The helper stops the given host and returns a new one, so callers must keep the returned
        // host and join their players again.
        return ShrineWorld.life(host, new BlockPos(BROOKVALE.anchorX(), 64, BROOKVALE.anchorZ()), status);
    }

    private static ReputationPayloads.InteractionPayload view(Client client) {
        // getLast throws if nothing has arrived, so each call must follow a send or click that the
        // server answers.
        return client.payloads(ReputationPayloads.InteractionPayload.class).getLast();
    }

    @Test
    void supportPledgedOnTheTrustScreenForAnAbandonedContactIsCompletedWhenItLivesAgain(@TempDir Path world)
            throws IOException {
        Host host = Host.start(world);
        try {
            // The player joins only so a UUID exists for the contact; the restart that follows
            // drops this client.
            contact(host, host.join("Alex").player().getUUID());
            // Reassigning host matters because the finally block stops whichever host is current.
            host = life(host, VillageLifeState.Status.ABANDONED);
            Client client = host.join("Alex");

            // The journal's trust button opens the screen; its resettlement tab lists the village.
            client.send(new ReputationPayloads.OpenPayload());
            assertInstanceOf(ReparationScreen.class, client.minecraft().gui.screen());
            // The resettlement flag is set because an abandoned contact exists to list.
            assertTrue(view(client).resettlement());
            client.clickText(Component.translatable("screen.village-quest.reputation.tab.resettlement").getString());
            client.clickText(Component.translatable("screen.village-quest.reputation.support").getString());
            assertEquals("screen.village-quest.reputation.status.support_accepted", view(client).status());
            // Right after the pledge the entry is not yet completed; completed is read by name
            // further down, once the village lives again.
            assertEquals(List.of(new ReputationPayloads.SupportView(ResettlementSupportService.id(BROOKVALE), BROOKVALE,
                    true, true, false)), view(client).support());
            // A second pledge, or one from a stale session, is refused.
            client.send(new ReputationPayloads.ActionPayload(view(client).session(), ReputationInteractionService.ACCEPT_SUPPORT,
                    ResettlementSupportService.id(BROOKVALE)));
            // The same pledge sent with the current session is answered with the unavailable
            // status, because it already stands.
            assertEquals("screen.village-quest.reputation.status.unavailable", view(client).status());
            // A page request under a random session gets no reply at all: the payload count is
            // equal before and after.
            int views = client.payloads(ReputationPayloads.InteractionPayload.class).size();
            client.send(new ReputationPayloads.PagePayload(UUID.randomUUID(), 0));
            assertEquals(views, client.payloads(ReputationPayloads.InteractionPayload.class).size());

            // The revival restarts the server again, so the player rejoins and reopens the screen
            // to get a fresh view.
            host = life(host, VillageLifeState.Status.ACTIVE);
            client = host.join("Alex");
            client.send(new ReputationPayloads.OpenPayload());
            // getFirst is enough because the one contact yields one support entry.
            assertTrue(view(client).support().getFirst().completed());
        } finally {
            host.stop();
        }
    }

    /** Alex kills one of Brookvale's villagers. */
    private static void kill(Host host, Client client) {
        // The villager is placed at the village anchor, inside the confirmed zone.
        Villager villager = new Villager(EntityTypes.VILLAGER, host.overworld());
        villager.setPos(100.5, 64, 100.5);
        host.overworld().addFreshEntity(villager);
        client.attack(villager, 100);
        // The tick lets the server process the death before the caller goes on.
        host.tick();
    }

    @Test
    void killingAContactVillagesVillagerCostsTrustAndOpensOneCaseThatBreadOnTheAmendsTabSettles(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // Brookvale's chunk loads before any harm in the world was placed.
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.overworld(), new LevelChunk(new ChunkPos(6, 6)), false);
            Client client = host.join("Alex");
            contact(host, client.player().getUUID());
            kill(host, client);
            // The second kill must not open a second case; the amends tab later shows one aid
            // list.
            kill(host, client);

            // Two kills, one case: the amends tab shows it and Brookvale as harmed.
            client.send(new ReputationPayloads.OpenPayload());
            // Two kills cost twice the penalty; with a penalty of 10 this would be -20.
            int harmed = -2 * ReputationDamageAdapter.KILL_PENALTY;
            assertEquals(List.of(new ReputationViewService.VillageView(BROOKVALE, harmed, true)), view(client).view().villages());
            // The delivered amount starts at 0; the bread owed and the trust reward come from
            // ReparationService.
            assertEquals(List.of(new ReputationViewService.AidView(0, 0, ReparationService.BREAD, ReparationService.REWARD)),
                    view(client).view().active().aid());
            client.clickText(Component.translatable("screen.village-quest.reputation.tab.amends").getString());
            String deliver = Component.translatable("screen.village-quest.reputation.deliver").getString();
            client.player().getInventory().add(new ItemStack(Items.BREAD, 20));
            client.clickText(deliver);
            // All 20 bread held are taken, since the debt is larger.
            assertEquals(20, view(client).view().active().aid().getFirst().amount());

            // The rest is taken up to what is owed; the case is settled and trust given back.
            client.player().getInventory().add(new ItemStack(Items.BREAD, 20));
            client.clickText(deliver);
            ReputationViewService.View view = view(client).view();
            // 8 of the second 20 remain, so 12 more were taken and 32 were owed in all (20 + 12).
            assertEquals(8, RepeatableGoal.count(client.player(), Items.BREAD));
            assertNull(view.active());
            assertTrue(view.history().getFirst().resolved());
            // Settling gives back REWARD on top of the kill loss and clears the harmed flag.
            assertEquals(List.of(new ReputationViewService.VillageView(BROOKVALE, harmed + ReparationService.REWARD, false)),
                    view.villages());
        } finally {
            host.stop();
        }
    }

    @Test
    void anAmendsCaseLapsesUnsettledWhenItsWindowRunsOut(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            contact(host, client.player().getUUID());
            kill(host, client);
            // After the kill's own tick and WINDOW - 2 more, the case is still open; the single
            // tick below makes it lapse.
            host.tick(ReparationService.WINDOW - 2);
            client.send(new ReputationPayloads.OpenPayload());
            assertTrue(view(client).amends());
            host.tick();
            client.send(new ReputationPayloads.OpenPayload());
            assertFalse(view(client).amends());
            assertFalse(view(client).view().history().getFirst().resolved());
            // A lapsed case stays unresolved in the history, yet the village is no longer shown as
            // harmed.
            assertFalse(view(client).view().villages().getFirst().harmed());
        } finally {
            host.stop();
        }
    }
}
