package de.raldaro.quest.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.FriendsQuestScreen;
import de.raldaro.economy.CurrencyService;
import de.raldaro.kingdom.TavernGuestVisit;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.quest.daily.DailyQuestService;
import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Talking to Simon at the inn: his window, its actions, and the chat command his choices run. */
class FriendsQuestServiceTest {
    @Test
    void simonsFirstChaptersAreAcceptedAndTurnedInFromHisWindow(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 1);
            alex.useEntity(visit.guest);
            assertInstanceOf(FriendsQuestScreen.class, alex.minecraft().gui.screen());
            FriendsQuestPayloads.View view = last(alex);
            assertEquals("simon", view.who());
            assertEquals(List.of("accept"), view.options().stream().map(FriendsQuestPayloads.Option::action).toList());

            alex.clickText("Offer your help");
            view = last(alex);
            assertTrue(view.active());
            FriendsQuestPayloads.Option claim = view.options().getFirst();
            assertEquals("claim", claim.action());
            assertFalse(claim.enabled());
            // A stale revision is ignored; a claim without the flowers is refused.
            alex.send(new FriendsQuestPayloads.Action(view.session(), view.revision() - 1, "claim"));
            assertEquals(view, last(alex));
            view = act(alex, view, "claim");
            assertEquals(text("quest.village-quest.friends.not_ready"), alex.messages().getLast());

            for (var flower : List.of(Items.DANDELION, Items.POPPY, Items.FERN)) {
                alex.player().getInventory().add(new ItemStack(flower, 8));
            }
            long balance = CurrencyService.getBalance(host.overworld(), alex.player().getUUID());
            alex.useEntity(visit.guest);
            alex.clickText("Hand in");
            view = last(alex);
            assertEquals(1, FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).stage("simon"));
            assertFalse(view.active());
            assertEquals(0, DailyQuestService.countInventoryItem(alex.player(), Items.POPPY));
            assertEquals(balance + 10, CurrencyService.getBalance(host.overworld(), alex.player().getUUID()));
            assertTrue(alex.messages().contains(text("quest.village-quest.friends.completed")));

            // Chapter 2: 20,000 blocks walked after accepting (counted once a second), there and back again.
            view = act(alex, view, "accept");
            alex.walk(10_000, 0);
            host.tick(20);
            alex.walk(-9_999, 0);
            host.tick(20);
            assertEquals(19_999, FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).number("simon.walk"));
            alex.walk(-1, 0);
            host.tick(20);
            // Walking away ended the conversation: its old window acts no more; Simon is talked to again.
            act(alex, view, "claim");
            assertEquals(1, FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).stage("simon"));
            alex.useEntity(visit.guest);
            view = act(alex, last(alex), "claim");
            assertEquals(2, FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).stage("simon"));
            // Simon's keepsake, the Wayfarer's token, is paid into the inventory.
            boolean token = false;
            for (int slot = 0; slot < 36; slot++) token |= WayfarersTokenService.isToken(alex.player().getInventory().getItem(slot));
            assertTrue(token);
        } finally {
            host.stop();
        }
    }

    @Test
    void theChatCommandChecksTheGuestAgainAndTheQuestMasterListsTheQuest(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 1);
            // The chat dialogue is for clients without the friends window, but a plain client is turned away at join.
            assertNotNull(host.joinPlain("Cid").disconnectReason());

            // The command the chat choices run: too far from the guest, or naming no guest, nothing happens.
            String command = "/vq friends " + visit.guest.getUUID() + " accept";
            alex.player().snapTo(visit.guest.getX() + 20, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.chat(command);
            alex.player().snapTo(visit.guest.getX() + 2, visit.guest.getY(), visit.guest.getZ(), 0, 0);
            alex.chat("/vq friends " + alex.player().getUUID() + " accept");
            alex.chat("/vq friends simon accept");
            assertFalse(FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).active("simon"));
            alex.chat(command);
            assertTrue(FriendsQuestService.progress(host.overworld(), alex.player().getUUID()).active("simon"));
            assertEquals(text("quest.village-quest.friends.accepted", FriendsQuestService.tr("simon.1.title")),
                    alex.messages().getLast());
            // The running friends' quest is the quest master's special entry.
            QuestMasterUiService.open(host.overworld(), alex.player());
            host.flush();
            var special = alex.payloads(Payloads.QuestMasterPayload.class).getLast().entries().stream()
                    .filter(e -> e.category().equals("special")).toList();
            assertEquals(List.of("special:friends"), special.stream().map(Payloads.QuestMasterEntryData::id).toList());
            assertTrue(special.getFirst().progress().contains(FriendsQuestService.tr("simon.1.objective")));
        } finally {
            host.stop();
        }
    }

    @Test
    void mariusCountsNightKillsInTheVillageAndIronRepairsOfGolems(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            // Marius comes just before nightfall.
            TavernGuestVisit visit = TavernGuestVisit.open(host, alex, 2, 12_900);
            alex.useEntity(visit.guest);
            FriendsQuestPayloads.View view = act(alex, last(alex), "accept");
            ServerLevel level = host.overworld();
            host.tick(200);
            // Monsters slain by the player inside the village at night count; one outside it doesn't.
            alex.attack(monster(level, 500, 500), 100);
            for (int i = 0; i < 15; i++) {
                alex.attack(monster(level, 20, 2), 100);
            }
            var p = FriendsQuestService.progress(level, alex.player().getUUID());
            assertEquals(15, p.values("marius.nightKills").size());
            view = act(alex, view, "claim");
            assertEquals(1, p.stage("marius"));

            view = act(alex, view, "accept");
            // Two iron ingots heal a hurt golem by 50 through its own interaction.
            IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, level);
            golem.snapTo(alex.player().getX() + 1, alex.player().getY(), alex.player().getZ(), 0, 0);
            level.addFreshEntity(golem);
            golem.setHealth(40);
            alex.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
            alex.useEntity(golem);
            alex.useEntity(golem);
            assertEquals(5000, p.number("marius.healed"));
            act(alex, view, "claim");
            assertEquals(2, p.stage("marius"));
        } finally {
            host.stop();
        }
    }

    private static Monster monster(ServerLevel level, double x, double z) {
        Monster monster = new Monster(EntityTypes.ZOMBIE, level) {};
        monster.snapTo(x, 64, z, 0, 0);
        level.addFreshEntity(monster);
        return monster;
    }

    /** The window's button: the action with the view's session and revision; the next view comes back. */
    private static FriendsQuestPayloads.View act(Client client, FriendsQuestPayloads.View view, String action) {
        client.send(new FriendsQuestPayloads.Action(view.session(), view.revision(), action));
        return last(client);
    }

    private static FriendsQuestPayloads.View last(Client client) {
        return client.payloads(FriendsQuestPayloads.View.class).getLast();
    }

    private static String text(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }
}
