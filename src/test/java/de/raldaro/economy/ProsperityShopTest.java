package de.raldaro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.ProsperityScreen;
import de.raldaro.network.Payloads;

import host.Client;
import host.Host;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop offers bought in the prosperity screen. */
class ProsperityShopTest {
    @Test
    void buyingAShopOfferInTheProsperityScreenPaysAndDeliversTheGoods(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Mara");
            ServerLevel level = host.overworld();
            UUID id = client.player().getUUID();
            Item plaque = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("village-quest",
                    "apiary_charter_plaque"));
            // Forty covers one plaque at 35 but not a second, so the second half of the test runs
            // against a short balance.
            CurrencyService.addBalance(level, id, 40L);
            // The command opens the screen with the view an entry that names nothing answers.
            client.chat("/vq prosperity");
            assertInstanceOf(ProsperityScreen.class, client.minecraft().gui.screen());
            // The shop tab lists the offers in id order; the first is the apiary plaque at 35.
            client.clickText("Guild Shop");
            assertTrue(client.screen().contains("Apiary Charter Plaque"), client.screen());
            client.clickText("Buy");
            // The starting 40 less the plaque's price of 35 leaves 5, both in the stored balance
            // and in the last economy view sent to the client.
            assertEquals(5L, CurrencyService.getBalance(level, id));
            assertEquals(5L, client.payloads(Payloads.EconomyPayload.class).getLast().balance());
            assertEquals(1, count(client, plaque));

            // Now the balance is short: the button is shut, and the offer sent anyway is refused without change.
            int views = client.payloads(Payloads.EconomyPayload.class).size();
            client.clickText("Buy");
            // Clicking the shut Buy button must send nothing, so no new economy view may arrive.
            assertEquals(views, client.payloads(Payloads.EconomyPayload.class).size());
            // Sent straight to the server past the shut button. The server must refuse it on its
            // own check of the balance, leaving money and goods as they were.
            client.send(new Payloads.EconomyActionPayload(0, "apiary_charter_plaque"));
            assertEquals(5L, CurrencyService.getBalance(level, id));
            assertEquals(1, count(client, plaque));
        } finally {
            host.stop();
        }
    }

    /**
     * Sums stack sizes over the 36 main slots, hotbar and storage grid. Armour and off-hand slots
     * are not counted.
     */
    private static int count(Client client, Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            if (client.player().getInventory().getItem(slot).is(item)) count += client.player().getInventory().getItem(slot).getCount();
        }
        return count;
    }
}
