/*
 * Covers the pilgrim NPC from its arrival to its departure. arrive() lays a cobblestone floor,
 * joins Alex at the origin and expects exactly one pilgrim after a second of ticks. The first test
 * buys from the trade screen's goods tab and checks how refusals and closed sessions are handled.
 * It then checks that the pilgrim leaves when the player moves away and returns only on the next
 * game day. The second test takes the kill contract, follows its count in the tracker and the
 * journal, and collects the coin reward.
 */
package de.raldaro.pilgrim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.PilgrimTradeScreen;
import de.raldaro.client.screen.VanillaRewardScreen;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.ProsperityService;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;
import de.raldaro.network.Payloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.quest.TrackerEntry;
import de.raldaro.shop.ShopService;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pilgrim visits once a game day: its trade screen sells guild-shop goods and hands out a kill contract. */
class PilgrimServiceTest {
    @Test
    void aPilgrimComesOnceADaySellsItsGoodsAndLeavesWhenThePlayerGoes(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = arrive(host);
            ServerLevel level = host.overworld();
            UUID id = client.player().getUUID();
            // skinIndex() maps through NpcSkinCatalog.FILES to "pilgrim", and a squared distance
            // of about 36 puts it roughly six blocks from the player.
            KingdomNpcEntity pilgrim = pilgrims(host).getFirst();
            assertEquals("pilgrim", NpcSkinCatalog.FILES.get(pilgrim.skinIndex()));
            assertEquals(36.0, client.player().distanceToSqr(pilgrim), 1.0);

            // Right-clicking opens the goods tab: four guild-shop offers at the shop's prices.
            client.useEntity(pilgrim);
            assertInstanceOf(PilgrimTradeScreen.class, client.minecraft().gui.screen());
            Payloads.PilgrimGoodsData first = view(client).goods().getFirst();
            assertEquals(4, view(client).goods().size());
            // Each goods price must equal the guild shop's price for the same offer id.
            assertEquals(ShopService.offer(first.id()).price(), first.price());
            // With the money for the first offer, a new session shows it buyable.
            CurrencyService.addBalance(level, id, first.price());
            client.useEntity(pilgrim);
            client.clickText("Buy");
            // The bought item is looked up through ProsperityService's goods for the offer, and
            // one of it must now be in the inventory while the balance drops back to 0.
            Item item = ProsperityService.goods(level, first.id()).getFirst().getItem();
            assertEquals(0L, CurrencyService.getBalance(level, id));
            assertEquals(0L, view(client).balance());
            assertEquals(1, count(client, item));
            // Too little money: the same offer is refused, and the view comes again.
            int views = client.payloads(Payloads.PilgrimTradePayload.class).size();
            client.send(new Payloads.PilgrimTradeActionPayload(view(client).session(), first.id()));
            assertEquals(views + 1, client.payloads(Payloads.PilgrimTradePayload.class).size());
            assertEquals(1, count(client, item));

            // Closing the screen ends the session: its actions are dropped.
            client.act(() -> client.minecraft().gui.screen().onClose());
            client.send(new Payloads.PilgrimTradeActionPayload(view(client).session(), first.id()));
            assertEquals(views + 1, client.payloads(Payloads.PilgrimTradePayload.class).size());

            // The player goes: the pilgrim leaves, and comes back only the next day.
            client.player().teleportTo(60.5, 64, 0.5);
            host.tick(20);
            assertTrue(pilgrim.isRemoved());
            client.player().teleportTo(0.5, 64, 0.5);
            host.tick(20);
            assertEquals(List.of(), pilgrims(host));
            level.setDayTime(24_000);
            host.tick(20);
            assertEquals(1, pilgrims(host).size());
        } finally {
            host.stop();
        }
    }

    @Test
    void aTakenContractShowsInTrackerAndJournalCountsItsKillsAndPaysOnceDone(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = arrive(host);
            ServerLevel level = host.overworld();
            client.useEntity(pilgrims(host).getFirst());
            client.clickText("Contracts");
            client.clickText("Take the contract");
            Payloads.PilgrimContractData taken = view(client).contracts().getFirst();
            assertEquals("fangs_by_the_hedgerow", taken.id());
            // After the contract is taken, its entry reports enabled as false, so it cannot be
            // taken twice.
            assertFalse(taken.enabled());

            // Seven spiders and a zombie: only the spiders count.
            for (int i = 0; i < 7; i++) kill(client, EntityTypes.SPIDER);
            kill(client, EntityTypes.ZOMBIE);
            host.tick(20);
            TrackerEntry row = client.payloads(Payloads.QuestTrackerPayload.class).getLast().entries().getLast();
            assertEquals("pilgrim:fangs_by_the_hedgerow", row.id());
            assertEquals("Spiders driven from the hedgerow: 7/8", row.shortObjective().getString());
            // The trade screen is closed first so the journal command opens its own screen.
            client.act(() -> client.minecraft().gui.screen().onClose());
            // The journal's pilgrim slot holds the contract.
            client.chat("/vq journal");
            Payloads.JournalPayload journal = client.payloads(Payloads.JournalPayload.class).getLast();
            assertTrue(journal.pilgrimActive());
            assertEquals("Fangs by the hedgerow", journal.pilgrimTitle().getString());

            // The eighth spider completes it: the reward choice opens and the coins are paid.
            kill(client, EntityTypes.SPIDER);
            assertTrue(client.messages().contains("Contract fulfilled: Fangs by the hedgerow"));
            assertInstanceOf(VanillaRewardScreen.class, client.minecraft().gui.screen());
            client.send(new RewardPayloads.Action(client.payloads(RewardPayloads.View.class).getLast().session(), "coins"));
            assertEquals(11L, CurrencyService.getBalance(level, client.player().getUUID()));
            host.tick(20);
            // Once paid, the contract drops out of the tracker on the next send.
            assertEquals(List.of(), client.payloads(Payloads.QuestTrackerPayload.class).getLast().entries());
        } finally {
            host.stop();
        }
    }

    /** A player joins on a stone floor; within a second a pilgrim comes. */
    private static Client arrive(Host host) {
        // Covers x from -70 to 70 and z from -10 to 10 at y 63, so both the spawn point at 0.5 and
        // the departure point at 60.5 stand on solid ground. Flag 3 makes the block update and
        // notify clients.
        for (int x = -70; x <= 70; x++) {
            for (int z = -10; z <= 10; z++) host.overworld().setBlock(new BlockPos(x, 63, z), Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        Client client = host.join("Alex");
        client.player().teleportTo(0.5, 64, 0.5);
        host.tick(20);
        assertEquals(1, pilgrims(host).size());
        return client;
    }

    /**
     * Removed NPCs are filtered out so a pilgrim that has left no longer counts.
     */
    private static List<KingdomNpcEntity> pilgrims(Host host) {
        return host.overworld().getAllEntities().stream().filter(KingdomNpcEntity.class::isInstance)
                .map(KingdomNpcEntity.class::cast).filter(npc -> !npc.isRemoved()).toList();
    }

    private static Payloads.PilgrimTradePayload view(Client client) {
        return client.payloads(Payloads.PilgrimTradePayload.class).getLast();
    }

    private static void kill(Client client, EntityType<Monster> type) {
        // Monster is abstract, so an empty anonymous subclass stands for the chosen type. It is
        // placed two blocks from the origin and hit for 100 so that one attack kills it.
        Monster monster = new Monster(type, client.player().level()) {};
        monster.setPos(2.5, 64, 2.5);
        client.player().level().addFreshEntity(monster);
        client.attack(monster, 100);
    }

    /**
     * Sums stack counts over the 36 main inventory slots, so several partial stacks of the item
     * add up.
     */
    private static int count(Client client, Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            if (client.player().getInventory().getItem(slot).is(item)) count += client.player().getInventory().getItem(slot).getCount();
        }
        return count;
    }
}
