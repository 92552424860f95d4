/*
 * Keeps at most one pending ticket per player, valid for 120 seconds and bound to the server
 * object that issued it.
 */
package de.raldaro.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Short-lived, server- and player-bound confirmation ledger for personal reset. */
final class PersonalResetConfirmations {
    private record Ticket(Object server, long expires) {}

    private final Map<UUID, Ticket> tickets = new HashMap<>();

    void request(Object server, UUID owner, long now) {
        // Expired tickets are pruned only when a new one is requested.
        tickets.entrySet().removeIf(e -> e.getValue().expires() <= now);
        tickets.put(owner, new Ticket(server, Math.addExact(now, 120_000L)));
    }

    boolean consume(Object server, UUID owner, long now) {
        Ticket ticket = tickets.remove(owner);
        // The server is compared by identity, so a ticket from an earlier server instance fails.
        return ticket != null && ticket.server() == server && now < ticket.expires();
    }
}
