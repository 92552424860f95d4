/*
 * Tests the personal reset through chat and through crash recovery. The first test spreads quest
 * and vanilla items over every place a player holds them, confirms a reset, and walks everything()
 * and add() to check that no quest item remains, other items survive, progress is cleared,
 * receipts are kept and the generation rises by one. The second checks the ticket flow and that
 * creative or dead players get no reply. The third fakes a half-done reset with begin() and the
 * proof attachment, restarts, and checks that recovery finishes it. A journal entry with no proof
 * keeps its player out.
 */
package de.raldaro.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.registry.ModItems;
import host.Client;
import host.Host;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;

class PersonalResetServiceTest {
    private static final String DONE = "Your quest progress has been reset.";

    @Test
    void confirmedResetStripsQuestItemsEverywhereAndKeepsReceipts(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            ServerPlayer player = alice.player();
            PlayerQuestData data = QuestState.get(host.server()).getPlayerData(player.getUUID());
            // Progress and a receipt are set first, so the reset visibly clears one and keeps the
            // other.
            data.setTradeRouteInt("friends.simon.stage", 2);
            PersonalResetReceipts.record(data, "intro");
            // The generation is noted so the reset can be shown to raise it by exactly one.
            int generation = data.progressGeneration();

            player.getInventory().setItem(0, new ItemStack(ModItems.CROWN, 5));
            player.getInventory().setItem(1, new ItemStack(Items.BREAD, 3));
            // A vanilla box keeps its other contents; a quest pouch (named by a mod key) gives them up.
            ItemStack box = new ItemStack(Items.BARREL);
            // The barrel's container holds a quest coin and 4 torches; afterwards 4 torches and 1
            // barrel must still be found.
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                    List.of(new ItemStack(ModItems.SILVERMARK), new ItemStack(Items.TORCH, 4))));
            player.getInventory().setItem(2, box);
            ItemStack pouch = new ItemStack(Items.CHEST);
            pouch.set(DataComponents.ITEM_NAME, Component.translatable("item.village-quest.pouch"));
            // The pouch's 7 cobblestone plus the ender chest's 2 make the 9 expected later, so
            // they must still be somewhere the walk reaches.
            pouch.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(
                    List.of(new ItemStack(Items.COBBLESTONE, 7), new ItemStack(ModItems.CROWN))));
            player.getInventory().setItem(3, pouch);
            player.getEnderChestInventory().setItem(0, new ItemStack(ModItems.SILVERMARK, 2));
            player.getEnderChestInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 2));
            // Menu slots 1 to 4 are the crafting grid; the bread here plus the 3 in the inventory
            // give the 4 expected.
            player.inventoryMenu.getSlot(1).set(new ItemStack(ModItems.CROWN, 2));
            player.inventoryMenu.getSlot(2).set(new ItemStack(Items.BREAD, 1));
            // A quest coin on the cursor must be gone too, which the check on getCarried covers.
            player.inventoryMenu.setCarried(new ItemStack(ModItems.SILVERMARK));

            alice.chat("/vq reset");
            alice.chat("/vq reset confirm");

            assertEquals(DONE, alice.messages().getLast());
            // The reset leaves the player connected.
            assertTrue(alice.connected());
            List<ItemStack> left = everything(player);
            // left::toString puts the remaining stacks into the failure message.
            assertTrue(left.stream().noneMatch(PersonalResetItems::isVq), left::toString);
            assertEquals(4, count(left, Items.BREAD));
            assertEquals(4, count(left, Items.TORCH));
            assertEquals(9, count(left, Items.COBBLESTONE));
            assertEquals(1, count(left, Items.BARREL));
            assertTrue(player.inventoryMenu.getCarried().isEmpty());

            PlayerQuestData fresh = QuestState.get(host.server()).getPlayerData(player.getUUID());
            // The stage read back as 0 shows the progress set before is cleared.
            assertEquals(0, fresh.getTradeRouteInt("friends.simon.stage"));
            assertTrue(PersonalResetReceipts.has(fresh, "intro"));
            assertEquals(generation + 1, fresh.progressGeneration());
            assertFalse(PersonalResetService.blocksActions(host.overworld(), player.getUUID()));
        } finally {
            host.stop();
        }
    }

    @Test
    void confirmWithoutTicketAsksAgainAndOnlyLivingSurvivalPlayersMayReset(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            alice.clearReceived();
            alice.chat("/vq reset confirm");
            // Without a ticket, confirm answers like a first reset, with two lines ending in the
            // prompt, and the next confirm then finishes.
            assertEquals(2, alice.messages().size());
            assertEquals("Type /vq reset confirm within two minutes to confirm.", alice.messages().getLast());
            alice.chat("/vq reset confirm");
            assertEquals(DONE, alice.messages().getLast());
            // The ticket was used up; a later reset starts over after the finished one.
            alice.chat("/vq reset confirm");
            alice.chat("/vq reset confirm");
            assertEquals(DONE, alice.messages().getLast());

            alice.clearReceived();
            // A creative reset and confirm, then a reset from a dead survival player, must all get
            // no reply, so the cleared list stays empty.
            alice.player().setGameMode(GameType.CREATIVE);
            alice.chat("/vq reset");
            alice.chat("/vq reset confirm");
            alice.player().setGameMode(GameType.SURVIVAL);
            alice.player().setHealth(0.0F);
            alice.chat("/vq reset");
            assertEquals(List.of(), alice.messages());
        } finally {
            host.stop();
        }
    }

    @Test
    void resetCutShortIsFinishedAfterARestartAndAnUnprovenOneIsHeld(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        try {
            ServerPlayer player = host.join("Alice").player();
            UUID id = player.getUUID();
            QuestState state = QuestState.get(host.server());
            state.getPlayerData(id).setTradeRouteInt("friends.simon.stage", 2);
            player.getInventory().setItem(0, new ItemStack(ModItems.CROWN, 3));
            // The server went down right after the inventory step: journal at BEFORE, player proof at AFTER.
            PersonalResetTransaction tx = begin(state, player);
            tx.items(player.registryAccess()).apply(player);
            player.setAttached(proofType(), tx.withStage(PersonalResetCoordinator.Stage.AFTER).toNbt());

            // restart returns a new host, and it is reassigned so finally stops the live one.
            host = host.restart();
            Client alice = host.join("Alice");
            assertTrue(alice.connected());
            state = QuestState.get(host.server());
            assertEquals(0, state.getPlayerData(id).getTradeRouteInt("friends.simon.stage"));
            assertTrue(alice.player().getInventory().getItem(0).isEmpty());
            // The stored entry is read back to show recovery carried it to COMMITTED and
            // acknowledged.
            PersonalResetTransaction done = PersonalResetTransaction.fromNbt(state.personalResetTransaction(id),
                    alice.player().registryAccess()).orElseThrow();
            assertEquals(PersonalResetCoordinator.Stage.COMMITTED, done.stage());
            assertTrue(done.acknowledged());
            assertFalse(PersonalResetService.blocksActions(host.overworld(), id));

            // A journal entry without the player's proof can't be judged: the player is held out.
            Client bob = host.join("Bob");
            // The second player gets a journal entry but no proof, so rejoining disconnects them
            // with the held message.
            begin(state, bob.player());
            bob.leave();
            bob = host.join("Bob");
            assertEquals(Component.translatable("message.village-quest.personal_reset.recovery_held").getString(),
                    bob.disconnectReason().getString());
            assertFalse(bob.connected());
        } finally {
            host.stop();
        }
    }

    /** Writes the journal entry of a new reset, as the reset's first step does. */
    private static PersonalResetTransaction begin(QuestState state, ServerPlayer player) {
        // orElseThrow fails the test if prepare declines to build a transaction for this player.
        PersonalResetTransaction tx = PersonalResetTransaction.prepare(UUID.randomUUID(), player.getUUID(), state,
                PersonalResetItems.plan(player), player.registryAccess()).orElseThrow();
        // Comparing against null writes the entry only when the player has none yet.
        assertTrue(state.comparePersonalResetTransaction(player.getUUID(), null, tx.toNbt()));
        return tx;
    }

    @SuppressWarnings("unchecked")
    private static AttachmentType<Tag> proofType() throws ReflectiveOperationException {
        // Reflection reads the static TYPE field of PersonalResetService's nested Attachment
        // class; get(null) works because the field is static.
        var field = Class.forName(PersonalResetService.class.getName() + "$Attachment").getDeclaredField("TYPE");
        field.setAccessible(true);
        return (AttachmentType<Tag>) field.get(null);
    }

    /** Every stack the player holds: inventory, ender chest, crafting grid, cursor, and what they contain. */
    private static List<ItemStack> everything(ServerPlayer player) {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) add(all, player.getInventory().getItem(i));
        for (int i = 0; i < player.getEnderChestInventory().getContainerSize(); i++) {
            add(all, player.getEnderChestInventory().getItem(i));
        }
        // Only slots 1 to 4 are read, the crafting grid, so the craft result slot is left out.
        for (int i = 1; i <= 4; i++) add(all, player.inventoryMenu.getSlot(i).getItem());
        add(all, player.inventoryMenu.getCarried());
        return all;
    }

    private static void add(List<ItemStack> all, ItemStack stack) {
        // Empty stacks are skipped, so only real items are counted.
        if (stack.isEmpty()) return;
        all.add(stack);
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        // Container and bundle contents are walked recursively, so items at any depth are
        // included.
        if (container != null) container.itemCopies().forEach(inner -> add(all, inner));
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) bundle.itemCopies().forEach(inner -> add(all, inner));
    }

    private static int count(List<ItemStack> stacks, Item item) {
        // Stack sizes are summed rather than stacks counted, so 3 bread plus 1 bread gives 4.
        return stacks.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
