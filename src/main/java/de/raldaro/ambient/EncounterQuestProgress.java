/*
 * Wraps a private copy of a quest tag holding a kind name, progress, a pending flag and
 * completedDay. A quest starts through accept, which requires canOffer; advance counts progress up
 * to the kind's target, and complete marks it pending and records the day. clear drops the quest
 * keys but keeps completedDay and schema, so no new quest is offered until a later day. Only
 * schema 1 tags whose kind is empty or a known name accept changes.
 */
package de.raldaro.ambient;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/** Stored progress of a single ambient-encounter quest. */
public final class EncounterQuestProgress {
	private final CompoundTag tag;

	/**
	 * parse returns null for unknown names, which makes writable() false for such tags.
	 */
	public enum Kind {
		PROVISIONS(false, 2, 1), COMPANY(false, 2, 45), GREETINGS(false, 2, 1),
		ZOMBIES(true, 2, 2), IRON(true, 2, 1), LIGHT(true, 2, 2);
		public final boolean hunter; public final int levels; public final int target;
		Kind(boolean hunter, int levels, int target) { this.hunter = hunter; this.levels = levels; this.target = target; }
		public String key() { return name().toLowerCase(Locale.ROOT); }
		public boolean delivery() { return this == PROVISIONS || this == IRON; }
		public static Kind parse(String value) {
			try { return valueOf(value); } catch (IllegalArgumentException ignored) { return null; }
		}
	}

	/**
	 * Copies the input so later writes never touch the caller's tag; only a fresh tag gets schema
	 * 1, so an existing tag without it stays read-only.
	 */
	public EncounterQuestProgress(CompoundTag value) {
		tag = value == null ? new CompoundTag() : value.copy();
		if (value == null) tag.putInt("schema", 1);
	}
	public boolean writable() { return tag.getIntOr("schema", -1) == 1 && (text("kind").isEmpty() || kind() != null); }
	public Kind kind() { return Kind.parse(text("kind")); }
	public boolean active() { return kind() != null; }
	public boolean pending() { return tag.getBooleanOr("pending", false); }
	public int progress() { return Math.max(0, tag.getIntOr("progress", 0)); }
	public long paidDay() { return tag.getLongOr("completedDay", Long.MIN_VALUE); }
	public boolean canOffer(long day) { return writable() && !active() && day > paidDay(); }
	public String text(String key) { return tag.getStringOr(key, ""); }
	public long number(String key) { return tag.getLongOr(key, 0L); }
	public void text(String key, String value) { tag.putString(key, value); }
	public void number(String key, long value) { tag.putLong(key, value); }
	public boolean accept(Kind requested, long day) {
		if (!canOffer(day) || requested == null) return false;
		tag.putString("kind", requested.name()); tag.putInt("progress", 0); tag.putBoolean("pending", false);
		for (String key : List.of("companion", "origin", "dimension", "village", "villageName", "target", "torch0", "torch1")) tag.remove(key);
		return true;
	}
	public boolean advance(int amount) {
		if (!writable() || !active() || pending() || amount <= 0) return false;
		// Clamped in long arithmetic: target 45, progress 40 and amount 10 give 45; a quest
		// already at target returns false.
		int value = (int) Math.min((long) kind().target, (long) progress() + amount);
		if (value == progress()) return false;
		tag.putInt("progress", value); return true;
	}
	public boolean complete(long day) {
		if (!writable() || !active() || pending() || progress() < kind().target || day <= paidDay()) return false;
		tag.putBoolean("pending", true); tag.putLong("completedDay", day); return true;
	}
	/**
	 * completedDay is kept, so canOffer stays false until a day after it.
	 */
	public void clear() {
		for (String key : List.of("kind", "progress", "pending", "companion", "origin", "dimension", "village", "villageName", "target", "torch0", "torch1")) tag.remove(key);
	}
	public CompoundTag snapshot() { return tag.copy(); }
}
