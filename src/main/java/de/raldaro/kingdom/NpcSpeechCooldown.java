/*
 * Decides whether an NPC may say a line now. Repeating the same line to the same listener in the
 * same scope waits 600 ticks, and a different line waits 160. On top of that, each listener
 * accepts at most one nearby line per 400 ticks, counted across all speakers. The two maps keep at
 * most 512 pairs and 128 listeners.
 */
package de.raldaro.kingdom;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Repetition gate for NPC lines, keyed by speaker, listener and nearby flag. */
final class NpcSpeechCooldown {
	private record Key(UUID speaker, UUID listener, boolean ambient) {}
	private record Said(long tick, String line) {}

	private final LinkedHashMap<Key, Said> last = new LinkedHashMap<>();
	private final LinkedHashMap<UUID, Long> ambient = new LinkedHashMap<>();

	boolean allow(UUID speaker, UUID listener, String line, long now, boolean nearby) {
		if (speaker == null || listener == null || line == null || line.isBlank() || now < 0) return false;
		Key key = new Key(speaker, listener, nearby);
		Said previous = last.get(key);
		if (previous != null && now >= previous.tick && now - previous.tick
			< (previous.line.equals(line) ? 600 : 160)) return false;
		Long lastAmbient = ambient.get(listener);
		// A tick earlier than the stored one skips this wait, as it does for the pair check above.
		if (nearby && lastAmbient != null && now >= lastAmbient && now - lastAmbient < 400) return false;
		// Reinserting makes this key the newest, so eviction drops the one used least recently.
		last.remove(key);
		last.put(key, new Said(now, line));
		while (last.size() > 512) last.remove(last.keySet().iterator().next());
		if (nearby) {
			ambient.remove(listener);
			ambient.put(listener, now);
			while (ambient.size() > 128) ambient.remove(ambient.keySet().iterator().next());
		}
		return true;
	}
}
