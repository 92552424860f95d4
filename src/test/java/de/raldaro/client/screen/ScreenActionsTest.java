/*
 * Replaces the server receivers of seven client action payloads with one that records each
 * arriving payload. For each screen, it sends the view from the server, checks the class of the
 * screen that opens and clicks one control. last() finds the newest recorded payload of the
 * expected type, so each step checks the action its click produced, including the session id. The
 * village check comes last: the list is cleared, and its close box must close the screen while
 * sending nothing. The finally block puts each original receiver back, or removes the entry where
 * there was none, and restores the config folder after the host stops.
 */
package de.raldaro.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.config.WorldQuestSettings;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.EncounterQuestPayloads;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.network.MarketPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.network.VillageCheckPayload;
import host.Channels;
import host.Client;
import host.Host;
import host.Loader;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Each screen opens on the client from the view its server part sends, and a click on a button sends its action. */
class ScreenActionsTest {
    /**
     * ClientPreferencesPayload is on the list though no assertion reads it, so any such payload
     * sent during the test is recorded instead of reaching the mod's receiver.
     */
    private static final List<CustomPacketPayload.Type<?>> ACTIONS = List.of(QuestSetupPayloads.Save.ID,
            Payloads.ClientPreferencesPayload.ID, EncounterQuestPayloads.Action.ID, FriendsQuestPayloads.Action.ID,
            MarketPayloads.Action.ID, BuildingPayloads.Action.ID, RewardPayloads.Action.ID);

    /**
     * Filled by the replacement receivers and read by last(); it is cleared before the village
     * check, so an empty list there shows nothing was sent.
     */
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private Host host;
    private Client client;

    @Test
    void screensOpenFromTheirViewsAndSendTheirActions(@TempDir Path world) {
        // The setup screen saves the player's client settings into the config folder.
        Path config = Loader.INSTANCE.getConfigDir();
        // The config folder moves into the temporary world folder before the host starts, so
        // settings the setup screen saves land there; the old folder is restored at the end.
        Loader.INSTANCE.setConfigDir(world.resolve("config"));
        host = Host.start(world);
        // The server's receivers of the actions record what arrives (the mod's own ones are put back after).
        Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> previous = new HashMap<>();
        for (CustomPacketPayload.Type<?> type : ACTIONS) {
            // Map.put returns the receiver it replaced, or null if the channel had none; the
            // finally block uses that null to remove the entry instead of putting it back.
            previous.put(type.id(), Channels.SERVER_RECEIVERS.put(type.id(),
                    (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) (payload, context) -> received.add(payload)));
        }
        try {
            client = host.join("Alex");
            UUID session = UUID.randomUUID();

            open(new QuestSetupPayloads.View(session, false, true, WorldQuestSettings.recommended(), true, true, 0),
                    QuestSetupScreen.class);
            clickLabel("screen.village-quest.setup.save");
            assertEquals(session, last(QuestSetupPayloads.Save.class).session());
            assertTrue(last(QuestSetupPayloads.Save.class).save());

            Component text = Component.literal("Text");
            open(new EncounterQuestPayloads.View(session, true, text, text, text, text, text, text, 2, 4, 1),
                    EncounterQuestScreen.class);
            clickLabel("quest.village-quest.encounter.accept");
            assertEquals(new EncounterQuestPayloads.Action(session, 3), last(EncounterQuestPayloads.Action.class));

            open(new FriendsQuestPayloads.View(session, 5, true, true, "simon", 0, false, text, text, text, List.of(), text,
                    List.of(), List.of(), List.of(new FriendsQuestPayloads.Option("accept", Component.literal("[Help Simon]"), true))),
                    FriendsQuestScreen.class);
            clickLabel("Help Simon");
            // The click finds the option by "Help Simon", its label without the brackets; the
            // action echoes the view's 5 and the option id "accept".
            assertEquals(new FriendsQuestPayloads.Action(session, 5, "accept"), last(FriendsQuestPayloads.Action.class));

            open(new MarketPayloads.View(session, 2, true, true, "Trader", "Home", "Market", 1, 40, 16, 3, 0, List.of(),
                    MarketPayloads.Feedback.UPDATED, 1200), MarketScreen.class);
            // The refresh button (100 x 17 at 428, 281 of the 560 x 315 panel, drawn unscaled) shortens its label.
            client.click((640 - 560) / 2 + 428 + 50, (360 - 315) / 2 + 281 + 8);
            assertEquals(new MarketPayloads.Action(session, 2, MarketPayloads.Kind.REFRESH, MarketPayloads.NONE, 1),
                    last(MarketPayloads.Action.class));

            open(new BuildingPayloads.View(session, 3, true, BlockPos.ZERO, BuildingScanner.Role.INN,
                    BuildingScanner.Range.BASIC, BuildingScanner.Status.VALID, BuildingPayloads.NONE, 0, BuildingPayloads.NONE,
                    0, false, false, 0, 0, false, "", List.of(), List.of(), "", BuildingPayloads.MarketLayout.EMPTY,
                    BuildingPayloads.Recognition.EMPTY), BuildingScreen.class);
            clickLabel("screen.village-quest.building.extend");
            BuildingPayloads.Action extend = last(BuildingPayloads.Action.class);
            // Only the session and kind are checked, so the extend action's other fields may
            // change freely.
            assertEquals(session, extend.session());
            assertEquals(BuildingPayloads.Kind.EXTEND, extend.kind());

            open(new RewardPayloads.View(session, "daily", List.of(new RewardPayloads.Choice("work", List.of(text), 12L,
                    List.of(new ItemStack(Items.BREAD, 3)))), "work"), VanillaRewardScreen.class);
            clickLabel("reward.village-quest.confirm");
            assertEquals(new RewardPayloads.Action(session, "work"), last(RewardPayloads.Action.class));

            // The village check only shows results: its close button closes it and nothing is sent.
            received.clear();
            open(new VillageCheckPayload("minecraft:overworld", List.of(), session, true), VillageCheckScreen.class);
            // The panel (416 x 330) fits the 640 x 360 window unscaled; the close box is 20 px, 25 px in from the right.
            client.click((640 - 416) / 2 + 416 - 15, (360 - 330) / 2 + 13);
            assertNull(screen());
            assertEquals(List.of(), received);
        } finally {
            // Runs even after a failed assertion, so the shared receiver map holds the mod's own
            // handlers again.
            previous.forEach((channel, handler) -> {
                if (handler == null) Channels.SERVER_RECEIVERS.remove(channel);
                else Channels.SERVER_RECEIVERS.put(channel, handler);
            });
            host.stop();
            Loader.INSTANCE.setConfigDir(config);
        }
    }

    /** The server sends the view to the player's client; the screen it opens is drawn once. */
    private void open(CustomPacketPayload view, Class<? extends Screen> expected) {
        // flush lets the client receive and handle the view before its screen is checked.
        ServerPlayNetworking.send(client.player(), view);
        host.flush();
        assertInstanceOf(expected, screen());
        // Draws the opened screen once so its labels exist when clickText looks for them.
        client.screen();
    }

    private Screen screen() {
        return client.minecraft().gui.screen();
    }

    /** The player clicks the label the open screen drew for the translation of the key (or the literal text). */
    private void clickLabel(String key) {
        client.clickText(Component.translatable(key).getString());
    }

    private <T extends CustomPacketPayload> T last(Class<T> type) {
        // Keeps only payloads of the requested type and returns the newest; if none arrived, the
        // message names the type, which points at a click that sent nothing.
        List<T> matching = received.stream().filter(type::isInstance).map(type::cast).toList();
        assertTrue(!matching.isEmpty(), "nothing of " + type.getSimpleName() + " reached the server");
        return matching.getLast();
    }
}
