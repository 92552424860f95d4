/*
 * Founds three villages, makes two of them contacts through their notice posts, opens the player's
 * network at the home village and then drives the dispatch tab from the client. The desk payload
 * lists one offer per other village in the asserted order. Taking the first offer marks it active.
 * Delivering at that village's post with the goods in hand clears the active offer, empties the
 * slot and raises the player's balance. desk() reads the newest payload, so each check sees the
 * view sent after the latest click.
 */
package de.raldaro.caravan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.RegionalDispatchScreen;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.registry.ModItems;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionalDispatchServiceTest {
    private static VillageNetworkPayloads.RegionalDispatchPayload desk(Client client) {
        // Returns the last RegionalDispatchPayload received; getLast throws NoSuchElementException
        // if none has arrived yet.
        return client.payloads(VillageNetworkPayloads.RegionalDispatchPayload.class).getLast();
    }

    /** The player walks into the village at x, z and right-clicks its notice post: the village becomes a contact. */
    private static void visitPost(Host host, Client client, int x, int z) {
        // The post stands three blocks east of the anchor while the player stands at the anchor,
        // so the click hits its west face; flag 3 makes setBlock notify neighbours and send the
        // change to clients.
        BlockPos post = new BlockPos(x + 3, 64, z);
        host.overworld().setBlock(post, ((BlockItem) ModItems.GUILD_NOTICE_POST).getBlock().defaultBlockState(), 3);
        client.player().teleportTo(x + 0.5, 64, z + 0.5);
        client.useBlock(post, Direction.WEST);
    }

    @Test
    void theJourneysDispatchTabOffersADeliveryOnEachRouteAndPaysItAtItsVillage(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            TradeRouteServiceTest.village(host, 0, 0, "Brookvale");
            TradeRouteServiceTest.village(host, 200, 0, "Ashford");
            TradeRouteServiceTest.village(host, -300, 40, "Colebrook");
            // Alex meets both villages (each joins her village network), then the story opens her network at home.
            visitPost(host, client, 200, 0);
            visitPost(host, client, -300, 40);
            // Home is visited last so the player stands in Brookvale when the network opens there;
            // the two earlier visits have already made Ashford and Colebrook contacts.
            visitPost(host, client, 0, 0);
            TradeRouteService.initializeProvisionalNetwork(host.overworld(), client.player());

            client.clickText(Component.translatable("screen.village-quest.dispatch.tab").getString());
            assertInstanceOf(RegionalDispatchScreen.class, client.minecraft().gui.screen());
            assertEquals(List.of("Ashford", "Colebrook"),
                    desk(client).offers().stream().map(offer -> offer.village().getString()).toList());
            // Per the assertion above, the first offer is Ashford's, and its item is what the
            // delivery later needs.
            ItemStack goods = desk(client).offers().getFirst().item();
            client.clickText(Component.translatable("screen.village-quest.dispatch.take").getString());
            // activeOffer reads 1 after the first offer is taken and 0 after the delivery, so 0
            // means no offer is active.
            assertEquals(1, desk(client).activeOffer());

            // At Ashford's post with the goods, the desk takes them and pays.
            client.player().getInventory().setItem(0, goods.copyWithCount(8));
            visitPost(host, client, 200, 0);
            client.clickText(Component.translatable("screen.village-quest.dispatch.tab").getString());
            client.clickText(Component.translatable("screen.village-quest.dispatch.deliver").getString());
            assertEquals(0, desk(client).activeOffer());
            assertTrue(client.player().getInventory().getItem(0).isEmpty());
            assertTrue(CurrencyService.getBalance(host.overworld(), client.player().getUUID()) > 0);
        } finally {
            host.stop();
        }
    }
}
