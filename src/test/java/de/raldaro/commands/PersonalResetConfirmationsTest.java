/*
 * Tests the reset tickets that request records per server object and player, and that consume uses
 * at most once. A request at 1_000 still confirms at 120_999 and fails at 121_000, and a request
 * at 0 fails at 120_000, so a ticket holds for less than 120_000 ms after it is made. A consume
 * with the wrong server object still uses the ticket up.
 */
package de.raldaro.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PersonalResetConfirmationsTest {
    private final UUID owner = UUID.randomUUID();
    private final Object server = new Object();

    @Test
    void ticketConfirmsOnceWithinTwoMinutes() {
        var confirmations = new PersonalResetConfirmations();
        confirmations.request(server, owner, 1_000L);
        assertTrue(confirmations.consume(server, owner, 120_999L));
        // The first consume used the ticket, so a second call fails even apart from the time.
        assertFalse(confirmations.consume(server, owner, 121_000L));
    }

    @Test
    void expiredOrForeignTicketsNeverConfirm() {
        var confirmations = new PersonalResetConfirmations();
        confirmations.request(server, owner, 0L);
        assertFalse(confirmations.consume(server, owner, 120_000L));
        confirmations.request(server, owner, 0L);
        // A failed check still uses the ticket up.
        assertFalse(confirmations.consume(new Object(), owner, 1L));
        assertFalse(confirmations.consume(server, owner, 2L));
        // A player who never requested has no ticket to use.
        assertFalse(confirmations.consume(server, UUID.randomUUID(), 2L));
    }
}
