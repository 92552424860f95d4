package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.MarketScreen;
import de.raldaro.client.screen.ProsperityScreen;
import de.raldaro.economy.CurrencyService;
import de.raldaro.mixin.MarketPlayerSaveInvoker;
import de.raldaro.network.MarketPayloads;
import de.raldaro.network.Payloads;
import host.Client;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The market desk as a player uses it: right-click a trader, trade in the screen. */
class KingdomMarketDeskTest {
    // The 560 x 315 panel sits unscaled in the 640 x 360 window; row 0's buy button is 56 x 24 at 240, 133.
    private static final int LEFT = (640 - 560) / 2;
    /**
     * LEFT is 40 and TOP is 22. The click at LEFT + 250, TOP + 140 lands at 290, 162 in the
     * window. That is panel point 250, 140, inside the buy button's 240 to 296 by 133 to 157.
     */
    private static final int TOP = (360 - 315) / 2;

    @Test
    void rightClickingTheTraderOpensTheDeskUntilAllDesksAreBusy(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            // The day's plan put the home trader at the market's one stand once the market opened.
            assertEquals(MarketTown.STAND, town.trader().blockPosition());
            town.near();
            town.client.useEntity(town.trader());
            MarketPayloads.View view = last(town.client);
            assertTrue(view.initial() && view.active());
            assertEquals("Brookmere", view.market());
            // Every row must carry a positive buy price.
            assertTrue(!view.rows().isEmpty() && view.rows().stream().allMatch(row -> row.buyPrice() > 0));
            // The market sources are held (the host has no recipes), so the trader buys nothing back.
            assertTrue(view.rows().stream().allMatch(row -> row.sellQuote().equals(MarketPayloads.NONE)));
            assertEquals(MarketPayloads.Feedback.BUYBACKS_UNAVAILABLE, view.feedback());
            assertInstanceOf(MarketScreen.class, town.client.minecraft().gui.screen());
            assertTrue(town.client.screen().contains("Your purse"), town.client.screen());
            assertTrue(town.client.messages().getLast().contains("Brookmere"), town.client.messages().toString());

            // 32 desks are open at most; the 33rd customer is turned away.
            for (int i = 1; i < 32; i++) {
                // Each admitted customer gets exactly one view.
                assertEquals(1, customer(town, "Customer" + i).payloads(MarketPayloads.View.class).size());
            }
            Client late = customer(town, "Late");
            // A turned-away customer gets no view at all.
            assertEquals(0, late.payloads(MarketPayloads.View.class).size());
            assertTrue(late.messages().contains("Every market desk is busy right now. Try again in a moment."));
        } finally {
            town.host.stop();
        }
    }

    @Test
    void buyingALotMovesMoneyAndGoodsOnlyOnceBothAreOnDisk(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            var player = town.client.player();
            CurrencyService.addBalance(town.host.overworld(), player.getUUID(), 1_000L);
            town.near();
            town.client.useEntity(town.trader());
            MarketPayloads.Row row = last(town.client).rows().getFirst();
            var item = BuiltInRegistries.ITEM.getValue(row.item());
            var data = de.raldaro.data.QuestState.get(town.host.server()).getPlayerData(player.getUUID());
            assertFalse(KingdomStoryProgress.hasProject(data, town.village, KingdomStoryProgress.Deed.MARKET_TRADE));
            town.client.screen();
            town.client.click(LEFT + 250, TOP + 140);

            assertEquals(MarketPayloads.Feedback.COMMITTED, last(town.client).feedback());
            // The committed trade counts for the kingdom story's market deed.
            assertTrue(KingdomStoryProgress.hasProject(data, town.village, KingdomStoryProgress.Deed.MARKET_TRADE));
            // The balance drops by exactly the row's buy price.
            assertEquals(1_000L - row.buyPrice(), CurrencyService.getBalance(town.host.overworld(), player.getUUID()));
            assertEquals(row.lot(), count(player, item));
            // The player file on disk already holds the goods.
            var saved = ((MarketPlayerSaveInvoker) town.host.server().getPlayerList()).villageQuest$marketPlayerStorage()
                    .load(player.nameAndId()).orElseThrow();
            assertTrue(saved.toString().contains(row.item().toString()), saved.toString());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void aTradeThatCannotGoThroughChangesNothing(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            var player = town.client.player();
            var level = town.host.overworld();
            town.near();
            town.client.useEntity(town.trader());
            MarketPayloads.View view = last(town.client);
            MarketPayloads.Row row = view.rows().getFirst();
            var item = BuiltInRegistries.ITEM.getValue(row.item());

            // Money missing: the screen keeps the button shut, and the server refuses the quote if sent anyway.
            town.client.screen();
            town.client.click(LEFT + 250, TOP + 140);
            // Still one view: the shut button sent nothing to the server.
            assertEquals(1, town.client.payloads(MarketPayloads.View.class).size());
            town.client.send(new MarketPayloads.Action(view.session(), view.revision(), MarketPayloads.Kind.TRADE,
                    row.buyQuote(), 1));
            // Sent anyway, the quote is refused because the purse is empty.
            assertEquals(MarketPayloads.Feedback.REJECTED, last(town.client).feedback());
            // The taken quote is spent: sending it again reports it expired.
            view = last(town.client);
            town.client.send(new MarketPayloads.Action(view.session(), view.revision(), MarketPayloads.Kind.TRADE,
                    row.buyQuote(), 1));
            assertEquals(MarketPayloads.Feedback.EXPIRED, last(town.client).feedback());

            // A full inventory has no room for the goods.
            CurrencyService.addBalance(level, player.getUUID(), 1_000L);
            // Slots 0 to 35 are the hotbar and main inventory, each filled with a full stack of
            // 64.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            trade(town.client, 0);
            assertEquals(MarketPayloads.Feedback.INVENTORY, last(town.client).feedback());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void marketProsperityRanksBoughtInTheProsperityScreenLowerTheDeskPrices(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            var uuid = town.client.player().getUUID();
            var level = town.host.overworld();
            // 360 pays for rank 1 (120, leaving 240) and rank 2 (240, leaving 0). Rank 3 at 480 is
            // then out of reach.
            CurrencyService.addBalance(level, uuid, 360L);
            // The first investment answers with the prosperity view, which opens its screen.
            town.client.send(new Payloads.EconomyActionPayload(4, "market"));
            assertEquals(240L, town.client.payloads(Payloads.EconomyPayload.class).getLast().balance());
            assertInstanceOf(ProsperityScreen.class, town.client.minecraft().gui.screen());
            // Investing again in the screen buys rank 2 (240); rank 3 (480) is then out of reach and its button shut.
            town.client.clickText("Invest");
            assertEquals(0L, CurrencyService.getBalance(level, uuid));
            int views = town.client.payloads(Payloads.EconomyPayload.class).size();
            town.client.clickText("Invest");
            // No new economy view arrives, so the second click sent nothing.
            assertEquals(views, town.client.payloads(Payloads.EconomyPayload.class).size());
            town.near();
            town.client.useEntity(town.trader());
            // Rank 2 shows as a discount of 10 on the desk.
            assertEquals(10, last(town.client).discount());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void theTraderBuysBackWhatHerVillageNeedsOnceTheSourcesAreReady(@TempDir Path world) throws Exception {
        MarketTown town = needyTown(world);
        try {
            var player = town.client.player();
            MarketPayloads.View view = last(town.client);
            MarketPayloads.Row need = needRow(view);
            assertEquals(Items.WHEAT, BuiltInRegistries.ITEM.getValue(need.item()));
            assertTrue(need.sellPrice() > 0);

            // She sells a lot of wheat through the row's quote (what its sell button sends: the harness has no
            // client-side player whose inventory would open that button).
            player.getInventory().setItem(0, new ItemStack(Items.WHEAT, need.lot()));
            sell(town.client, view, need);
            assertEquals(MarketPayloads.Feedback.COMMITTED, last(town.client).feedback());
            // The purse started empty in this town, so the balance equals the sell price.
            assertEquals(need.sellPrice(), CurrencyService.getBalance(town.host.overworld(), player.getUUID()));
            assertEquals(0, count(player, Items.WHEAT));
            // The village needs one lot less.
            assertEquals(need.demand() - 1, needRow(last(town.client)).demand());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void aSaleIsRefusedWithoutTheGoodsOrOnceADataReloadHasHeldTheSources(@TempDir Path world) throws Exception {
        MarketTown town = needyTown(world);
        try {
            var player = town.client.player();
            MarketPayloads.View view = last(town.client);
            // Nothing to sell: the inventory plan fails.
            sell(town.client, view, needRow(view));
            assertEquals(MarketPayloads.Feedback.INVENTORY, last(town.client).feedback());

            // A reload whose data lacks the barrel's loot table lands between the quote and the sale: the sources are
            // held, so the sale is refused and nothing changes hands.
            view = last(town.client);
            MarketPayloads.Row need = needRow(view);
            player.getInventory().setItem(0, new ItemStack(Items.WHEAT, need.lot()));
            MarketTown.loadMarketData(town.host, Items.BARREL);
            sell(town.client, view, need);
            view = last(town.client);
            assertEquals(MarketPayloads.Feedback.REJECTED, view.feedback());
            // The wheat stays and no money arrives: the refused sale changed nothing.
            assertEquals(need.lot(), count(player, Items.WHEAT));
            assertEquals(0L, CurrencyService.getBalance(town.host.overworld(), player.getUUID()));
            // The held sources leave the trader buying nothing back.
            town.client.send(new MarketPayloads.Action(view.session(), view.revision(), MarketPayloads.Kind.REFRESH,
                    MarketPayloads.NONE, 1));
            assertTrue(last(town.client).rows().stream().allMatch(row -> row.sellQuote().equals(MarketPayloads.NONE)));
            assertEquals(MarketPayloads.Feedback.BUYBACKS_UNAVAILABLE, last(town.client).feedback());
        } finally {
            town.host.stop();
        }
    }

    /**
     * The market town of a fresh world, whose village is a granary: Mara meets it by talking to one of its villagers,
     * so it joins her village network in need of its harvest. With the market's data loaded, she stands at the opened
     * desk.
     */
    private static MarketTown needyTown(Path world) {
        MarketTown town = MarketTown.founded(world);
        // A villager near the town, which Mara uses to meet the village.
        Villager villager = new Villager(EntityTypes.VILLAGER, town.host.overworld());
        villager.setPos(2.5, 64, 2.5);
        town.host.overworld().addFreshEntity(villager);
        town.client.useEntity(villager);
        // Loaded with null, unlike the Items.BARREL reload that leaves out the barrel's loot
        // table, so buybacks can be quoted.
        MarketTown.loadMarketData(town.host, null);
        town.tickUntilTrader();
        town.near();
        town.client.useEntity(town.trader());
        return town;
    }

    /** A customer joins where Mara stands and right-clicks the trader. */
    private static Client customer(MarketTown town, String name) {
        Client other = town.host.join(name);
        var at = town.client.player();
        // The customer is placed at Mara's spot so the trader is within reach.
        other.player().teleportTo(at.getX(), at.getY(), at.getZ());
        other.useEntity(town.trader());
        return other;
    }

    private static MarketPayloads.Row needRow(MarketPayloads.View view) {
        // The need row is the first row with a sell quote. Without one, the test fails and prints
        // the whole view.
        return view.rows().stream().filter(row -> !row.sellQuote().equals(MarketPayloads.NONE)).findFirst()
                .orElseThrow(() -> new AssertionError(view.toString()));
    }

    private static void sell(Client client, MarketPayloads.View view, MarketPayloads.Row row) {
        client.send(new MarketPayloads.Action(view.session(), view.revision(), MarketPayloads.Kind.TRADE,
                row.sellQuote(), 1));
    }

    /** The player buys one lot of the row through the open view's quote. */
    static void trade(Client client, int row) {
        MarketPayloads.View view = last(client);
        // Buys through the row's buy quote, for one lot.
        client.send(new MarketPayloads.Action(view.session(), view.revision(), MarketPayloads.Kind.TRADE,
                view.rows().get(row).buyQuote(), 1));
    }

    static int count(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.Item item) {
        int count = 0;
        // Only slots 0 to 35 count. Armour and offhand are left out.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    static MarketPayloads.View last(Client client) {
        return client.payloads(MarketPayloads.View.class).getLast();
    }
}
