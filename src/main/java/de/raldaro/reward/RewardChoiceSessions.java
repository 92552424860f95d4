/*
 * Keeps at most one reward-choice ticket per player in memory: open issues a random token valid
 * for 2400 units of the caller's clock and replaces any earlier ticket, and consume spends it
 * once.
 */
package de.raldaro.reward;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RewardChoiceSessions {
    public record Ticket(UUID token,String identity,Set<String> options,long expires){}
    private final Map<UUID,Ticket> tickets=new HashMap<>();
    public Ticket open(UUID player,String identity,Set<String> options,long now){var ticket=new Ticket(UUID.randomUUID(),identity,Set.copyOf(options),now+2400);tickets.put(player,ticket);return ticket;}
    /**
     * Token, identity and option must all match, and now equal to expires still passes; a failed
     * check leaves the ticket in place.
     */
    public boolean consume(UUID player,UUID token,String identity,String option,long now){var ticket=tickets.get(player);if(ticket==null||!ticket.token().equals(token)||!ticket.identity().equals(identity)||!ticket.options().contains(option)||now>ticket.expires())return false;tickets.remove(player);return true;}
    public void clear(UUID player){tickets.remove(player);}
}
