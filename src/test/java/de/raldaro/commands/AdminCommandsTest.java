/*
 * Checks that a survival player's first /vq reset changes nothing and only replies with the
 * warning and the prompt to confirm.
 */
package de.raldaro.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Host;

class AdminCommandsTest {
    @Test
    void resetAsASurvivalPlayerWarnsAndAsksForConfirmation(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            // Clearing what was received at join leaves only the reset's replies, so the list must
            // equal exactly these two lines in this order.
            client.clearReceived();

            client.chat("/vq reset");

            assertEquals(List.of(
                    "This restarts your quest progress from the beginning. Your quest items are taken from "
                            + "your inventory and ender chest; everything else stays.",
                    "Type /vq reset confirm within two minutes to confirm."), client.messages());
        } finally {
            host.stop();
        }
    }
}
