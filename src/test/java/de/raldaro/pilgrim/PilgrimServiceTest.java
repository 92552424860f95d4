package de.raldaro.pilgrim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.PilgrimTradeScreen;
import de.raldaro.data.QuestState;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** No pilgrim is met in this version: the trade screen's actions reach the server, which has no session for them. */
class PilgrimServiceTest {
    @Test
    void theTradeScreensPurchaseAndCloseAreDroppedWithoutASession(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            PilgrimTradeScreen.PilgrimTradeData data = new PilgrimTradeScreen.PilgrimTradeData(7, Component.literal("Pilgrim"),
                    100, 1200, List.of(new PilgrimTradeScreen.TradeView("bread", Component.literal("Bread"),
                    Component.literal("Fresh"), 10, new ItemStack(Items.BREAD, 4))), List.of());
            client.act(() -> client.minecraft().gui.setScreen(new PilgrimTradeScreen(data)));
            int payloads = client.payloads().size();
            client.clickText(Component.translatable("screen.village-quest.pilgrim.buy").getString());
            client.act(() -> client.minecraft().gui.screen().onClose());
            host.flush();
            assertTrue(client.connected());
            assertNull(client.minecraft().gui.screen());
            assertEquals(payloads, client.payloads().size());
            assertEquals(0, QuestState.get(host.server()).getPlayerData(client.player().getUUID()).getCurrencyBalance());
        } finally {
            host.stop();
        }
    }
}
