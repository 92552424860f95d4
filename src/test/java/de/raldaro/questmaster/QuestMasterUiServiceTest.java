package de.raldaro.questmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.QuestMasterScreen;
import de.raldaro.client.screen.VanillaRewardScreen;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.util.QuestCalendarService;
import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The quest master as a player uses it: its screen lists the categories and entries, an accept or turn-in sends
 * the entry's action, and the screen follows with the changed state.
 */
class QuestMasterUiServiceTest {
    @Test
    void firstDailyIsChosenTurnedInAndItsRewardChosen(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            // The notice journey's quest master button asks for a session.
            alex.send(new Payloads.QuestMasterSessionPayload(0, true));
            assertInstanceOf(QuestMasterScreen.class, alex.minecraft().gui.screen());
            Payloads.QuestMasterPayload view = last(alex);
            // The order is checked as well as the set of categories.
            assertEquals(List.of("daily", "weekly", "story", "special"),
                    view.categories().stream().map(Payloads.QuestMasterCategoryData::id).toList());
            // A new player may pick any daily as the first one; the story category stays closed until it is done.
            assertEquals(DailyQuestService.DailyQuestType.values().length, count(view, "daily"));
            // The story category is listed but holds no entries yet.
            assertEquals(0, count(view, "story"));
            // The screen lists them 8 a page: the last one is reached on the third.
            String lastDaily = view.entries().stream().filter(e -> e.category().equals("daily")).toList().getLast()
                    .title().getString();
            // If the last daily already showed on the first page, the failure message prints the
            // screen text.
            assertFalse(alex.screen().contains(lastDaily), alex.screen());
            // Each click on the page label moves one page on, so two clicks reach the third page.
            alex.clickText("1/3");
            alex.clickText("2/3");
            alex.clickText(lastDaily);

            // First-daily offers are named daily_first_ plus the type; once accepted, the view
            // lists the quest under the id daily.
            act(alex, view, "daily_first_HONEY", QuestMasterUiService.ACCEPT);
            Payloads.QuestMasterEntryData honey = entry(last(alex), "daily");
            assertEquals(text("screen.village-quest.questmaster.status.active"), honey.status().getString());
            // The primary button stays off while the daily is active and its goal is unmet.
            assertFalse(honey.primaryEnabled());
            // Turning in early is refused with the quest's reason.
            act(alex, last(alex), "daily", QuestMasterUiService.TURN_IN);
            // The refused turn-in leaves the quest active and takes nothing.
            assertTrue(DailyQuestService.isDailyActive(host.overworld(), alex.player().getUUID()));

            alex.player().getInventory().add(new ItemStack(Items.HONEY_BOTTLE, 4));
            alex.player().getInventory().add(new ItemStack(Items.HONEYCOMB, 6));
            // With the honey in the inventory, the same turn-in now succeeds and uses up every
            // comb.
            act(alex, last(alex), "daily", QuestMasterUiService.TURN_IN);
            assertFalse(DailyQuestService.isDailyActive(host.overworld(), alex.player().getUUID()));
            assertEquals(0, DailyQuestService.countInventoryItem(alex.player(), Items.HONEYCOMB));
            // The first daily's reward ("intro") is a choice: the reward screen opens over the quest master.
            assertInstanceOf(VanillaRewardScreen.class, alex.minecraft().gui.screen());
            RewardPayloads.View reward = alex.payloads(RewardPayloads.View.class).getLast();
            assertEquals(List.of("supplies", "coins"), reward.choices().stream().map(RewardPayloads.Choice::id).toList());
            // Put off, the reward waits as an entry of the quest master, whose collect reopens the choice.
            VanillaRewardScreen choice = (VanillaRewardScreen) alex.minecraft().gui.screen();
            // act runs the close on the client; closing puts the reward off rather than declining
            // it.
            alex.act(choice::onClose);
            assertInstanceOf(QuestMasterScreen.class, alex.minecraft().gui.screen());
            // An earned reward is listed as an entry whose id starts with
            // EarnedQuestRewards.PREFIX.
            Payloads.QuestMasterEntryData earned = last(alex).entries().stream()
                    .filter(e -> e.id().startsWith(EarnedQuestRewards.PREFIX)).findFirst().orElseThrow();
            act(alex, last(alex), earned.id(), QuestMasterUiService.COLLECT);
            reward = alex.payloads(RewardPayloads.View.class).getLast();
            assertInstanceOf(VanillaRewardScreen.class, alex.minecraft().gui.screen());
            // The balance is read before choosing, so the repeated choice can be shown to pay no
            // coins either.
            long balance = CurrencyService.getBalance(host.overworld(), alex.player().getUUID());
            alex.send(new RewardPayloads.Action(reward.session(), "supplies"));
            // The supplies choice gives eight bread.
            assertEquals(8, DailyQuestService.countInventoryItem(alex.player(), Items.BREAD));
            // The same ticket again pays nothing more.
            alex.send(new RewardPayloads.Action(reward.session(), "supplies"));
            assertEquals(8, DailyQuestService.countInventoryItem(alex.player(), Items.BREAD));
            assertEquals(balance, CurrencyService.getBalance(host.overworld(), alex.player().getUUID()));

            // Today's daily is done, the reward is gone from the list, and the story category has opened.
            view = last(alex);
            assertTrue(view.entries().stream().noneMatch(e -> e.id().startsWith(EarnedQuestRewards.PREFIX)));
            assertEquals(text("screen.village-quest.questmaster.status.completed"), entry(view, "daily").status().getString());
            assertTrue(count(view, "story") > 0);
            // Only one daily a day: accepting another after the first is done starts nothing.
            act(alex, view, "daily_first_WOODCUTTING", QuestMasterUiService.ACCEPT);
            assertFalse(DailyQuestService.isDailyActive(host.overworld(), alex.player().getUUID()));
        } finally {
            host.stop();
        }
    }

    @Test
    void theDaysThreeOffersHoldUntilOneIsTakenAndCancelGivesItUp(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // A player who earned a daily reward yesterday: the join counts the first daily as done.
            var id = NameAndId.createOffline("Bea").id();
            // The reward day is written before joining, so the join already counts the first daily
            // as done.
            QuestState.get(host.server()).getPlayerData(id).setLastRewardDay(QuestCalendarService.currentDay() - 1);
            Client bea = host.join("Bea");
            QuestMasterUiService.open(host.overworld(), bea.player());
            host.flush();
            List<Payloads.QuestMasterEntryData> offers = last(bea).entries().stream()
                    .filter(e -> e.category().equals("daily")).toList();
            // Past the first daily, the day offers three dailies instead of every type.
            assertEquals(3, offers.size());
            // Opening again shows the same offers.
            QuestMasterUiService.open(host.overworld(), bea.player());
            host.flush();
            assertEquals(offers.stream().map(Payloads.QuestMasterEntryData::id).toList(), last(bea).entries().stream()
                    .filter(e -> e.category().equals("daily")).map(Payloads.QuestMasterEntryData::id).toList());
            // An action of an earlier session is ignored.
            bea.send(new Payloads.QuestMasterActionPayload(last(bea).session() - 1, offers.get(1).id(),
                    QuestMasterUiService.ACCEPT));
            // The stale session leaves nothing active, even though the offer id itself is valid.
            assertFalse(DailyQuestService.isDailyActive(host.overworld(), bea.player().getUUID()));

            act(bea, last(bea), offers.get(1).id(), QuestMasterUiService.ACCEPT);
            assertTrue(DailyQuestService.isDailyActive(host.overworld(), bea.player().getUUID()));
            // Once accepted, the daily is addressed by the id daily, not by the offer's id.
            act(bea, last(bea), "daily", QuestMasterUiService.CANCEL);
            assertFalse(DailyQuestService.isDailyActive(host.overworld(), bea.player().getUUID()));
            // The taken offer's id no longer matches: the day's offers are drawn anew.
            act(bea, last(bea), offers.get(0).id(), QuestMasterUiService.ACCEPT);
            assertFalse(DailyQuestService.isDailyActive(host.overworld(), bea.player().getUUID()));

            // The weekly is accepted and given up the same way; it is then on offer again.
            act(bea, last(bea), "weekly", QuestMasterUiService.ACCEPT);
            assertEquals(text("screen.village-quest.questmaster.status.active"), entry(last(bea), "weekly").status().getString());
            act(bea, last(bea), "weekly", QuestMasterUiService.CANCEL);
            // A cancelled weekly is offered again instead of being marked as done.
            assertEquals(text("screen.village-quest.questmaster.status.available"),
                    entry(last(bea), "weekly").status().getString());
        } finally {
            host.stop();
        }
    }

    /** The screen's button for an entry: the action goes to the server, which answers with the next view. */
    private static void act(Client client, Payloads.QuestMasterPayload view, String entry, int action) {
        client.send(new Payloads.QuestMasterActionPayload(view.session(), entry, action));
    }

    /**
     * The newest view; earlier views stay in the client's received list.
     */
    private static Payloads.QuestMasterPayload last(Client client) {
        return client.payloads(Payloads.QuestMasterPayload.class).getLast();
    }

    /**
     * Throws when no entry has the id, which fails the test.
     */
    private static Payloads.QuestMasterEntryData entry(Payloads.QuestMasterPayload view, String id) {
        return view.entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Counts the entries of one category; a category with no entries counts 0.
     */
    private static long count(Payloads.QuestMasterPayload view, String category) {
        return view.entries().stream().filter(e -> e.category().equals(category)).count();
    }

    /**
     * Statuses are compared as the resolved string of their key.
     */
    private static String text(String key) {
        return Component.translatable(key).getString();
    }
}
