/*
 * Keeps the speech lines currently shown, at most one per speaking body, each with an expiry tick.
 * offer accepts a line only from the given dimension and only if its sequence number is strictly
 * newer for that body. active drops expired or off-dimension entries and returns a copy. clear
 * resets both maps. The static helpers size a line's display time and decide who may receive it.
 */
package de.raldaro.kingdom;

import de.raldaro.network.NpcSpeechPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class NpcSpeechBuffer {
	public record Entry(NpcSpeechPayload speech, long until) {}

	private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
	private final LinkedHashMap<UUID, Long> sequences = new LinkedHashMap<>();

	public boolean offer(NpcSpeechPayload speech, String dimension, long now) {
		// Refusing now above Long.MAX_VALUE - 240 keeps now plus a duration of at most 240, the
		// cap in duration, from overflowing.
		if (speech == null || now < 0 || now > Long.MAX_VALUE - 240
			|| !speech.dimension().equals(dimension)
			|| speech.sequence() <= sequences.getOrDefault(speech.body(), -1L)) return false;
		// Sequences outlive their entries, up to 64 bodies, so a late older line is still rejected
		// after its newer line has expired.
		sequences.put(speech.body(), speech.sequence());
		// Reinserting moves the body to the newest position, so the size caps evict the oldest
		// first.
		entries.remove(speech.body());
		entries.put(speech.body(), new Entry(speech, now + speech.ticks()));
		while (entries.size() > 16) entries.remove(entries.keySet().iterator().next());
		while (sequences.size() > 64) sequences.remove(sequences.keySet().iterator().next());
		return true;
	}

	public List<Entry> active(String dimension, long now) {
		entries.values().removeIf(entry -> now < 0 || entry.until <= now
			|| !entry.speech.dimension().equals(dimension));
		return List.copyOf(entries.values());
	}

	public void clear() { entries.clear(); sequences.clear(); }

	public static int duration(int length) {
		// Length is clamped to 0..1024, then 60 + 2 × length is clamped to 80..240: length 5 gives
		// 80, 50 gives 160, and 90 or more gives 240.
		return Math.max(80, Math.min(240, 60 + Math.max(0, Math.min(1024, length)) * 2));
	}

	public static boolean recipient(
		NpcSpeechPayload.Scope scope,
		UUID principal,
		UUID target,
		boolean sameDimension,
		double distanceSquared) {
		// The listener must be in the same dimension and within 32 blocks. NEARBY reaches anyone
		// there, PRIVATE reaches only the principal, and any other scope reaches no one.
		return sameDimension && Double.isFinite(distanceSquared) && distanceSquared >= 0
			&& distanceSquared <= 32 * 32 && (scope == NpcSpeechPayload.Scope.NEARBY
			|| scope == NpcSpeechPayload.Scope.PRIVATE && Objects.equals(principal, target));
	}
}
