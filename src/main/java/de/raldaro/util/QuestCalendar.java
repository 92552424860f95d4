/*
 * Keeps a persistent quest day and week counter that `update` advances either from world clock
 * ticks or from externally supplied real-time day and week numbers. It returns true whenever
 * stored state changed, so the caller knows to save it. The first call seeds the counters from the
 * real-time values. Later switches between the two modes keep `day` and `week` and only reset the
 * baselines. State round-trips through NBT via `toNbt` and `fromNbt`.
 */
package de.raldaro.util;

import net.minecraft.nbt.CompoundTag;

public final class QuestCalendar {
    public static final long DAY_TICKS = 24_000L;
    private static final long WEEK_TICKS = DAY_TICKS * 7L;
    /**
     * False until the first `update`. A tag without this key loads as false, so the next `update`
     * reseeds everything.
     */
    private boolean initialized;
    private boolean minecraft;
    private long day;
    private long week;
    /**
     * Last world time seen in Minecraft mode, used to measure the next tick delta.
     */
    private long lastTime;
    /**
     * Ticks accumulated toward the next day or week boundary, always kept below `DAY_TICKS` or
     * `WEEK_TICKS` after an update.
     */
    private long dailyTicks;
    private long weeklyTicks;
    /**
     * Highest real-time day and week seen. These are only raised, never lowered, while in
     * real-time mode.
     */
    private long realDay;
    private long realWeek;

    public boolean update(boolean useMinecraft, long worldTime, long realDay, long realWeek) {
        if (!initialized) {
            initialized = true;
            minecraft = useMinecraft;
            day = realDay;
            week = realWeek;
            lastTime = worldTime;
            this.realDay = realDay;
            this.realWeek = realWeek;
            return true;
        }
        if (minecraft != useMinecraft) {
            minecraft = useMinecraft;
            lastTime = worldTime;
            this.realDay = realDay;
            this.realWeek = realWeek;
            dailyTicks = 0L;
            weeklyTicks = 0L;
            return true;
        }
        if (minecraft) {
            // A clock that moved backwards gives a zero delta. Because that time differs from
            // `lastTime`, it still becomes the new baseline and the call returns true.
            long delta = worldTime >= lastTime ? worldTime - lastTime : 0L;
            if (delta == 0L && worldTime == lastTime) {
                return false;
            }
            lastTime = worldTime;
            dailyTicks += delta;
            weeklyTicks += delta;
            // Carries whole days out of the accumulator. For example, 20000 stored plus a delta of
            // 10000 gives 30000, so `day` rises by 1 and 6000 remains. Each full week adds 7 to
            // `week`.
            day += dailyTicks / DAY_TICKS;
            week += 7L * (weeklyTicks / WEEK_TICKS);
            dailyTicks %= DAY_TICKS;
            weeklyTicks %= WEEK_TICKS;
            return true;
        }
        // Only forward movement counts, so a real-time value that drops is ignored.
        long advanceDays = Math.max(0L, realDay - this.realDay);
        long advanceWeeks = Math.max(0L, realWeek - this.realWeek);
        if (advanceDays == 0L && advanceWeeks == 0L) {
            return false;
        }
        day += advanceDays;
        week += advanceWeeks;
        this.realDay = Math.max(this.realDay, realDay);
        this.realWeek = Math.max(this.realWeek, realWeek);
        return true;
    }

    public long day() {
        return day;
    }

    public long week() {
        return week;
    }

    public long remainingTicks(boolean weekly) {
        return weekly ? WEEK_TICKS - weeklyTicks : DAY_TICKS - dailyTicks;
    }

    public CompoundTag toNbt() {
        var nbt = new CompoundTag();
        nbt.putBoolean("initialized", initialized);
        nbt.putBoolean("minecraft", minecraft);
        nbt.putLong("day", day);
        nbt.putLong("week", week);
        nbt.putLong("lastTime", lastTime);
        nbt.putLong("dailyTicks", dailyTicks);
        nbt.putLong("weeklyTicks", weeklyTicks);
        nbt.putLong("realDay", realDay);
        nbt.putLong("realWeek", realWeek);
        return nbt;
    }

    public static QuestCalendar fromNbt(CompoundTag nbt) {
        var calendar = new QuestCalendar();
        calendar.initialized = nbt.getBooleanOr("initialized", false);
        calendar.minecraft = nbt.getBooleanOr("minecraft", false);
        calendar.day = nbt.getLongOr("day", 0L);
        calendar.week = nbt.getLongOr("week", 0L);
        calendar.lastTime = nbt.getLongOr("lastTime", 0L);
        // Values read from the tag are wrapped back into range with `floorMod`, so negative or
        // oversized stored counts cannot break `remainingTicks`.
        calendar.dailyTicks = Math.floorMod(nbt.getLongOr("dailyTicks", 0L), DAY_TICKS);
        calendar.weeklyTicks = Math.floorMod(nbt.getLongOr("weeklyTicks", 0L), WEEK_TICKS);
        calendar.realDay = nbt.getLongOr("realDay", 0L);
        calendar.realWeek = nbt.getLongOr("realWeek", 0L);
        return calendar;
    }
}
