/*
 * Picks which of four refusal variants an NPC gives a player, allowing at most one every 300 ticks
 * per NPC and player pair. The variants cycle on each repeat, and the memory is capped at the 512
 * most recent pairs.
 */
package de.raldaro.kingdom;

import java.util.LinkedHashMap;
import java.util.OptionalInt;
import java.util.UUID;

final class NpcRefusalDialogue {
	private record Key(UUID person, UUID player) {}
	private record Said(long tick, int variant) {}

	private final LinkedHashMap<Key, Said> last = new LinkedHashMap<>();

	OptionalInt next(UUID person, UUID player, long now) {
		if (person == null || player == null || now < 0) return OptionalInt.empty();
		Key key = new Key(person, player);
		Said previous = last.get(key);
		// A tick earlier than the stored one skips the wait instead of blocking.
		if (previous != null && now >= previous.tick && now - previous.tick < 300) return OptionalInt.empty();
		// The first variant comes from both id hashes and falls in 0..3; each later variant
		// advances by one, modulo 4.
		int variant = previous == null ? Math.floorMod(person.hashCode() ^ player.hashCode(), 4) : (previous.variant + 1) % 4;
		// Removing before putting moves the pair to the newest position, so the loop below evicts
		// the pair that spoke least recently.
		last.remove(key);
		last.put(key, new Said(now, variant));
		while (last.size() > 512) last.remove(last.keySet().iterator().next());
		return OptionalInt.of(variant);
	}
}
