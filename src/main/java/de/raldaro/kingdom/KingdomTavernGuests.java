/*
 * Keeps the persistent per-village ledger behind tavern guests: how long the current inn has
 * warmed up, which guest is visiting, how long the stay lasts and when the next draw is allowed.
 * Callers feed it observations, through observeInn for warmup and observe for the visit countdown.
 * They call draw at most once per day and end to close a visit with a cooldown. Loading validates
 * every row, and any bad row makes the ledger opaque: it is then read-only and saving returns the
 * loaded tag unchanged. Unknown NBT keys are kept through the retained tags.
 */
package de.raldaro.kingdom;

import de.raldaro.util.QuestCalendar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class KingdomTavernGuests {
    private final LivingKingdomsState state;
    /**
     * At most 16,384 villages are tracked; new records are refused past that, and load rejects
     * larger lists.
     */
    private final Map<UUID, Record> records = new HashMap<>();
    private Tag retained = new CompoundTag();
    private boolean opaque;

    /**
     * day is the last day a draw was attempted and doubles as the visit token. nextClock is the
     * earliest clock for the next draw. active and last are guest indices 0 to 3, or -1 for none.
     * remaining and warmup are ticks. lastTick, graceUntil and warmupTick are not saved and start
     * again at -1 after loading.
     */
    private static final class Record {
        CompoundTag retained = new CompoundTag();
        long day = -1L;
        long nextClock;
        long lastTick = -1L;
        long graceUntil = -1L;
        int active = -1;
        int last = -1;
        int remaining;
        int warmup;
        UUID inn;
        long warmupTick = -1L;
    }

    KingdomTavernGuests(LivingKingdomsState state) {
        this.state = state;
    }

    public long visitToken(UUID village) {
        Record r = records.get(village);
        return r == null ? -1L : r.day;
    }

    public boolean readOnly() {
        return opaque || state.readOnly() || state.people().readOnly();
    }

    public int active(UUID village) {
        Record r = records.get(village);
        return !readOnly() && r != null ? r.active : -1;
    }


    /**
     * A record is created only by a valid, loaded observation under the cap. A different inn
     * resets warmup, an invalid one clears it, and an unloaded one only breaks the chain of
     * measurements.
     */
    void observeInn(UUID village, UUID inn, long now, boolean valid, boolean loaded) {
        if (readOnly() || inn == null || now < 0L || state.village(village).isEmpty()) {
            return;
        }
        if (!records.containsKey(village) && (!valid || !loaded
                || records.size() >= 16384)) {
            return;
        }
        var r = records.computeIfAbsent(village, id -> new Record());
        if (!inn.equals(r.inn)) {
            r.inn = inn;
            r.warmup = 0;
            r.warmupTick = -1L;
            state.setDirty();
        }
        if (!loaded) {
            r.warmupTick = -1L;
            return;
        }
        if (!valid) {
            if (r.warmup != 0) {
                r.warmup = 0;
                state.setDirty();
            }
            r.warmupTick = -1L;
            return;
        }
        // Warmup grows by the time between consecutive observations at most 100 ticks apart: seen
        // at 1,000 and again at 1,040 adds 40, while a gap of 150 adds nothing and only restarts
        // measuring; the total is capped at 48,000.
        long delta = r.warmupTick < 0L || now < r.warmupTick || now - r.warmupTick > 100L
                ? 0L : now - r.warmupTick;
        r.warmupTick = now;
        if (delta > 0L && r.warmup < 48000) {
            r.warmup = (int) Math.min(48000L, (long) r.warmup + delta);
            state.setDirty();
        }
    }

    boolean ready(UUID village, UUID inn) {
        Record r = records.get(village);
        return !readOnly() && r != null && inn != null && inn.equals(r.inn)
                && r.warmup >= 48000;
    }

    /**
     * Only the official inn counts, only while its phase is ACTIVE, and only if its id matches the
     * inn whose warmup reached 48,000 ticks.
     */
    public boolean ready(UUID village) {
        return state.anchors().official(village, BuildingScanner.Role.INN)
                .filter(anchor -> anchor.phase() == BuildingOperation.Phase.ACTIVE
                        && ready(village, anchor.id()))
                .isPresent();
    }

    /** Ephemeral view of the persisted server-tick Inn-opening ledger. */
    public record Opening(int elapsed, int remaining, boolean progressing) {
    }

    /**
     * A read-only ledger reports -1 values, and an unseen or replaced inn reports a fresh
     * 48,000-tick wait. progressing means the last warmup observation lies within 100 ticks of
     * now.
     */
    public Opening opening(UUID village, UUID inn, long now) {
        if (readOnly()) {
            return new Opening(-1, -1, false);
        }
        Record r = records.get(village);
        if (r == null || inn == null || !inn.equals(r.inn)) {
            return new Opening(0, 48000, false);
        }
        return new Opening(r.warmup, 48000 - r.warmup,
                r.warmupTick >= 0L && now >= r.warmupTick && now - r.warmupTick <= 100L);
    }

    /** Formats the opening progress of the village's official inn. */
    public Component openingText(UUID village, long now) {
        final String bundle = "screen.village-quest.inn.opening.";
        Optional<KingdomAnchorRegistry.AnchorView> inn = state.anchors()
                .official(village, BuildingScanner.Role.INN);
        if (inn.isEmpty()) {
            return Component.translatable(bundle + "unregistered");
        }
        Opening view = opening(village, inn.get().id(), now);
        if (view.elapsed() < 0) {
            return Component.translatable(bundle + "unknown");
        }
        if (view.remaining() == 0) {
            return Component.translatable(bundle + "ready");
        }
        // Remaining ticks round up to whole seconds: 1,201 ticks give 61 seconds, shown as 1:01.
        // Elapsed time is shown in 1,200-tick minutes out of 40.
        int seconds = (view.remaining() + 19) / 20;
        return Component.translatable(bundle
                        + (view.progressing() ? "progress" : "paused"),
                view.elapsed() / 1_200, 40,
                seconds / 60, String.format(Locale.ROOT, "%02d", seconds % 60));
    }

    /**
     * Allows one attempt per day: day is stored before the cooldown check and the 1-in-10 roll, so
     * a failed roll still uses up the day. The pick skips the last guest: with last 2, nextInt(3)
     * gives 0, 1 or 2, and values from 2 up shift by one, giving 0, 1 or 3. The stay lasts 7,200
     * to 12,000 ticks.
     */
    boolean draw(UUID village, long clock, boolean eligible,
            RandomGenerator random) {
        if (readOnly() || !eligible || clock < 0L || state.village(village).isEmpty()) {
            return false;
        }
        if (!records.containsKey(village) && records.size() >= 16384) {
            return false;
        }
        var r = records.computeIfAbsent(village, id -> new Record());
        long day = clock / QuestCalendar.DAY_TICKS;
        if (r.active >= 0 || day <= r.day) {
            return false;
        }
        r.day = day;
        state.setDirty();
        if (clock < r.nextClock || random.nextInt(10) != 0) {
            return false;
        }
        int choice = random.nextInt(r.last < 0 ? 4 : 3);
        if (r.last >= 0 && choice >= r.last) {
            choice++;
        }
        r.active = choice;
        r.remaining = 7200 + random.nextInt(4801);
        r.lastTick = -1L;
        r.graceUntil = -1L;
        state.setDirty();
        return true;
    }

    /**
     * Counts the stay down by the same 100-tick gap rule as warmup; an unloaded observation clears
     * lastTick, so the next loaded one starts fresh and subtracts nothing.
     */
    void observe(UUID village, long now, boolean loaded) {
        Record r = records.get(village);
        if (readOnly() || r == null || r.active < 0) {
            return;
        }
        long delta = !loaded || r.lastTick < 0L || now < r.lastTick || now - r.lastTick > 100L
                ? 0L : now - r.lastTick;
        r.lastTick = loaded ? now : -1L;
        if (delta > 0L) {
            r.remaining = (int) Math.max(0L, r.remaining - delta);
            state.setDirty();
        }
    }

    /**
     * A graceUntil of -1 lets a spent visit expire at once.
     */
    boolean expired(UUID village, long now) {
        Record r = records.get(village);
        return r != null && r.active >= 0 && r.remaining == 0 && now >= r.graceUntil;
    }

    /**
     * Grace is only extended while time remains, so talking after the countdown reaches zero sets
     * no new grace.
     */
    void dialogue(UUID village, long now) {
        Record r = records.get(village);
        if (!readOnly() && r != null && r.active >= 0 && r.remaining > 0) {
            r.graceUntil = now + 100L;
        }
    }

    void end(UUID village, long clock) {
        Record r = records.get(village);
        if (readOnly() || r == null || r.active < 0 || clock < 0L) {
            return;
        }
        r.last = r.active;
        r.active = -1;
        r.remaining = 0;
        r.lastTick = -1L;
        r.graceUntil = -1L;
        // The cooldown ends 48,000 clock ticks after the end and saturates at Long.MAX_VALUE; an
        // existing later cooldown is never moved earlier.
        r.nextClock = Math.max(r.nextClock,
                clock > Long.MAX_VALUE - 48000L
                        ? Long.MAX_VALUE : clock + 48000L);
        state.setDirty();
    }

    void load(Tag payload) {
        if (payload == null) {
            return;
        }
        // The raw payload is kept so an opaque ledger can write it back unchanged.
        retained = payload.copy();
        if (!(payload instanceof CompoundTag root) || root.getIntOr("schema", 0) != 1
                || !(root.get("records") instanceof ListTag rows)
                || rows.size() > 16384) {
            opaque = true;
            return;
        }
        // A bad row marks the ledger opaque, but later rows still load. A missing day, nextClock,
        // active, last or remaining falls back to a value that fails validation. An empty or
        // malformed village or inn id throws IllegalArgumentException.
        for (Tag value : rows) {
            try {
                if (!(value instanceof CompoundTag t)) {
                    throw new IllegalArgumentException();
                }
                UUID village = UUID.fromString(t.getStringOr("village", ""));
                Record r = new Record();
                r.retained = t.copy();
                r.day = t.getLongOr("day", -2L);
                r.nextClock = t.getLongOr("nextClock", -1L);
                r.active = t.getIntOr("active", -2);
                r.last = t.getIntOr("last", -2);
                r.remaining = t.getIntOr("remaining", -1);
                r.inn = t.contains("inn") ? UUID.fromString(t.getStringOr("inn", "")) : null;
                r.warmup = t.getIntOr("warmup", 0);
                // Rows for unknown or duplicate villages are rejected. An idle record must have
                // zero remaining time, and any warmup needs an inn.
                if (records.containsKey(village) || state.village(village).isEmpty()
                        || r.day < -1L || r.nextClock < 0L || r.active < -1 || r.active > 3
                        || r.last < -1 || r.last > 3 || r.remaining < 0
                        || r.remaining > 12000
                        || r.active < 0 && r.remaining != 0
                        || r.warmup < 0 || r.warmup > 48000
                        || r.warmup > 0 && r.inn == null) {
                    throw new IllegalArgumentException();
                }
                records.put(village, r);
            } catch (IllegalArgumentException bad) {
                opaque = true;
            }
        }
    }

    Tag toNbt() {
        if (opaque) {
            return retained.copy();
        }
        CompoundTag root = retained instanceof CompoundTag c ? c.copy() : new CompoundTag();
        root.putInt("schema", 1);
        ListTag rows = new ListTag();
        // Rows are written sorted by village id, so the output order is stable; a record without
        // an inn removes any retained inn key.
        records.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            Record r = e.getValue();
            CompoundTag t = r.retained.copy();
            t.putString("village", e.getKey().toString());
            t.putLong("day", r.day);
            t.putLong("nextClock", r.nextClock);
            t.putInt("active", r.active);
            t.putInt("last", r.last);
            t.putInt("remaining", r.remaining);
            t.putInt("warmup", r.warmup);
            if (r.inn != null) {
                t.putString("inn", r.inn.toString());
            } else {
                t.remove("inn");
            }
            rows.add(t);
        });
        root.put("records", rows);
        return root;
    }
}
