/*
 * Checks which trades with a welcomed village's merchants count toward trust in slot 0. Trades
 * made before any request is finished count for nothing. Once one is finished, each merchant
 * counts at most two a day, and the count stops at four, where the village is TRUSTED. Each trade
 * spends one of the ten emeralds given to Alex, so the emerald count at the end shows that every
 * trade went through, counted or not.
 */
package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.network.VillageNetworkPayloads.NoticeBoardPayload;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageTradeTrustServiceTest {
    /**
     * One emerald buys six bread, so each trade costs exactly one emerald.
     */
    private static final MerchantOffer BREAD = new MerchantOffer(new ItemStack(Items.EMERALD), new ItemStack(Items.BREAD, 6));

    private static int trades(Host host, Client client) {
        // Slot 0 is the welcome village's slot.
        return VillageTradeTrustService.qualifiedTrades(ShrineWorld.data(host, client), 0);
    }

    @Test
    void tradesAfterAFinishedRequestCountTwicePerMerchantADayUpToTrusted(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            ShrineWorld.village(host);
            List<Villager> merchants = ShrineWorld.welcomed(host, client);
            // Ten emeralds go in slot 8 to pay for every trade in the test.
            client.player().getInventory().setItem(8, new ItemStack(Items.EMERALD, 10));

            // Before any request of the village is done, trades are no proof.
            assertTrue(client.trade(merchants.get(0), BREAD));
            assertEquals(0, trades(host, client));

            // One finished request is written straight into slot 0's data, so the trades after it
            // can count.
            ShrineWorld.data(host, client).setTradeRouteInt(VillageBondService.villageKey(0, "completions"), 1);
            // Three trades with the first merchant count only 2, the daily limit for one merchant.
            for (int i = 0; i < 3; i++) assertTrue(client.trade(merchants.get(0), BREAD));
            assertEquals(2, trades(host, client));
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            client.clickText(Component.translatable("screen.village-quest.notice_journey.requests").getString());
            // At two qualified trades, the board reports the village as KNOWN.
            assertEquals(VillageBondLevel.KNOWN, client.payloads(NoticeBoardPayload.class).getLast().level());

            // The second merchant's two trades bring the count to 4, so the third merchant's trade
            // adds nothing and the count stays at 4, the TRUSTED mark.
            for (int i = 0; i < 2; i++) assertTrue(client.trade(merchants.get(1), BREAD));
            assertTrue(client.trade(merchants.get(2), BREAD));
            assertEquals(4, trades(host, client));
            // A trusted village posts no intro requests, so the journey shows no way to its board.
            assertEquals(VillageBondLevel.TRUSTED, VillageBondProgression.snapshot(ShrineWorld.data(host, client), 0).level());
            // Seven trades were made in all (1 + 3 + 2 + 1), leaving 10 - 7 = 3 emeralds.
            assertEquals(3, client.player().getInventory().getItem(8).getCount());
        } finally {
            host.stop();
        }
    }
}
