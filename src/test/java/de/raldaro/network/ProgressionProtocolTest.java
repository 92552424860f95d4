/*
 * Checks the join handshake on a single host. A modded client can send a quest-setup open request,
 * gets exactly one view back and stays connected. A plain client is dropped with a
 * version-mismatch reason, and a second plain join under the same name is dropped again with the
 * same reason.
 */
package de.raldaro.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Host;

class ProgressionProtocolTest {
    @Test
    void modClientActsWhileAPlainClientIsTurnedAwayOnEveryJoin(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            alice.send(new QuestSetupPayloads.Open());
            assertEquals(1, alice.payloads(QuestSetupPayloads.View.class).size());
            assertNull(alice.disconnectReason());

            // The expected reason is built from ExactVersionPayload.version(), so the assertion
            // follows the version string the build reports, not a fixed literal.
            String mismatch = "Village Quest: this installation uses " + ExactVersionPayload.version()
                    + ". Client and server must use exactly the same Village Quest version, including the Unreleased number.";
            Client bob = host.joinPlain("Bob");
            assertEquals(mismatch, bob.disconnectReason().getString());
            assertFalse(bob.connected());
            // Leaving cleared the mark: the same player with the same client is checked afresh.
            Client again = host.joinPlain("Bob");
            assertEquals(mismatch, again.disconnectReason().getString());
            assertFalse(again.connected());
            // Alice is still connected after both rejections, so turning Bob away leaves the
            // modded session alone.
            assertTrue(alice.connected());
        } finally {
            host.stop();
        }
    }
}
