/*
 * Tests rewards that are chosen at turn-in. A honey daily is accepted and turned in, and the
 * choice screen is closed unanswered. The claim command reopens it, and the supplies option is
 * paid into a nearly full inventory, where what doesn't fit waits in a pending queue. A second
 * claim, once a slot is free, delivers the rest. A second test checks that described goods name
 * blocks with block keys and items with item keys.
 */
package de.raldaro.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.VanillaRewardScreen;
import de.raldaro.network.RewardPayloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A reward prepared at accept becomes a choice at turn-in; a choice put off is reopened by "/vq rewards claim",
 * and goods that do not fit wait in the queue until the same command finds room.
 */
class VanillaRewardServiceTest {
    @Test
    void aPutOffChoiceIsClaimedLaterAndGoodsWaitForRoom(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            var player = alex.player();
            var level = host.overworld();
            // Accepting through the first-daily choice prepares the reward that turn-in later
            // offers.
            FirstDailyChoiceService.accept(level, player, DailyQuestService.DailyQuestType.HONEY);
            player.getInventory().add(new ItemStack(Items.HONEY_BOTTLE, 4));
            player.getInventory().add(new ItemStack(Items.HONEYCOMB, 6));
            // Turn-in uses the 4 honey bottles and 6 honeycomb just added.
            DailyQuestService.turnIn(level, player);
            // Flushing delivers the server's payloads, so the choice screen is open before it is
            // read.
            host.flush();
            // "Later" closes the choice; the reward stays earned.
            VanillaRewardScreen screen = assertInstanceOf(VanillaRewardScreen.class, alex.minecraft().gui.screen());
            // Closing the screen is the "Later" answer.
            alex.act(screen::onClose);
            assertNull(alex.minecraft().gui.screen());

            // A full inventory but for 60 bread: of the 8 bread chosen, 4 fit and 4 stay queued.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            // A bread stack holds 64, so 60 leaves room for 4 of the 8 chosen.
            player.getInventory().setItem(0, new ItemStack(Items.BREAD, 60));
            alex.chat("/vq rewards claim");
            RewardPayloads.View view = alex.payloads(RewardPayloads.View.class).getLast();
            assertInstanceOf(VanillaRewardScreen.class, alex.minecraft().gui.screen());
            // The action carries the session of the reopened view; supplies is the option holding
            // the bread.
            alex.send(new RewardPayloads.Action(view.session(), "supplies"));
            assertEquals(64, player.getInventory().getItem(0).getCount());
            // The message reports one pending entry, matching the queue size checked next.
            assertEquals(Component.translatable("reward.village-quest.pending", 1).getString(), alex.messages().getLast());
            assertEquals(1, VanillaRewardService.state(level, player.getUUID()).pending().size());

            // Emptying slot 5 makes room for the 4 queued bread.
            player.getInventory().setItem(5, ItemStack.EMPTY);
            alex.chat("/vq rewards claim");
            assertEquals(4, player.getInventory().getItem(5).getCount());
            assertTrue(player.getInventory().getItem(5).is(Items.BREAD));
            assertEquals(0, VanillaRewardService.state(level, player.getUUID()).pending().size());
        } finally {
            host.stop();
        }
    }

    @Test
    void blockGoodsAreNamedWithTheBlockKeys() {
        // Takes the first option offered for the artifact journey story, with no second argument.
        var supplies = VanillaRewardRegistry.options("story:artifact_journey", null).getFirst();
        // Each described line's first sibling is the translatable name of the goods; its key is
        // collected.
        List<String> keys = VanillaRewardService.describe(supplies).stream().map(line -> line.getSiblings().getFirst())
                .map(name -> ((TranslatableContents) name.getContents()).getKey()).toList();
        assertEquals(List.of("block.minecraft.stone_bricks", "block.minecraft.oak_log", "block.minecraft.lantern",
                "item.minecraft.diamond"), keys);
    }
}
