/*
 * Drives one joined player through a started host to check two keepsakes. A feather passes
 * silently. The token succeeds, then fails with the remaining time until COOLDOWN more ticks pass.
 * The weather tonic starts rain once and keeps it. The finally block stops the host even when an
 * assertion fails.
 */
package de.raldaro.quest.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.registry.ModItems;
import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Simon's keepsakes in use: the Wayfarer's token (speed, then a recharge) and the weather tonic. */
class WayfarersTokenServiceTest {
    @Test
    void tokenRechargesAndTonicTurnsTheWeatherOnce(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            // A plain feather is no token: the callback passes and nothing is said.
            alex.clearReceived();
            // Messages were cleared just before, so the empty list below shows that only this use
            // said nothing.
            alex.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FEATHER));
            assertEquals(InteractionResult.PASS, alex.useItem());
            assertEquals(java.util.List.of(), alex.messages());

            alex.player().setItemInHand(InteractionHand.MAIN_HAND, WayfarersTokenService.create());
            assertEquals(InteractionResult.SUCCESS, alex.useItem());
            assertEquals(text("quest.village-quest.friends.simon.token.used"), alex.messages().getLast());
            // At twenty ticks a second this is one second, so the shown remaining time reads one
            // second under the full recharge.
            host.tick(20);
            assertEquals(InteractionResult.FAIL, alex.useItem());
            assertEquals(text("quest.village-quest.friends.simon.token.recharging", "4:59"), alex.messages().getLast());
            // The full COOLDOWN on top of the twenty ticks already passed puts the recharge surely
            // behind us.
            host.tick(WayfarersTokenService.COOLDOWN);
            assertEquals(InteractionResult.SUCCESS, alex.useItem());

            // The tonic turns a clear sky to rain, held by the friends' tick; a second tonic is refused and kept.
            assertFalse(host.overworld().isRaining());
            // A stack of two lets the refused second use show up as a count still at one.
            alex.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WEATHER_TONIC, 2));
            assertEquals(InteractionResult.SUCCESS, alex.useItem());
            host.tick();
            assertTrue(host.overworld().isRaining());
            assertEquals(InteractionResult.FAIL, alex.useItem());
            assertEquals(1, alex.player().getMainHandItem().getCount());
            // Clearing rain by hand and ticking once shows the rain is held each tick, not only
            // set once.
            host.overworld().getWeatherData().setRaining(false);
            host.tick();
            assertTrue(host.overworld().isRaining());
        } finally {
            host.stop();
        }
    }

    /**
     * Resolves the key with its arguments to the same text the player receives, so messages
     * compare as strings.
     */
    private static String text(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }
}
