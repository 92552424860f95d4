/*
 * Unit tests of QuestCalendar.update, which takes a mode flag, a clock tick count, a real day and
 * a real week, and returns whether the calendar changed. In game mode, whole days of clock
 * progress move the day and week, and a clock that runs backwards is only rebased. In real mode, a
 * lower real day is ignored, and switching modes drops partial ticks. Saved state round-trips
 * through NBT and clamps stored partial ticks.
 */
package de.raldaro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuestCalendarTest {
    @Test
    void minecraftClockAdvancesDaysAndWeeks() {
        var calendar = new QuestCalendar();
        // The first update sets the day and week from its arguments and reports a change.
        assertTrue(calendar.update(true, 1_000L, 5L, 3L));
        assertEquals(5L, calendar.day());
        assertFalse(calendar.update(true, 1_000L, 9L, 9L));
        // Seven days plus 6,000 ticks take day 5 to 12 and week 3 to 10, leaving 18,000 ticks in
        // the day, which matches a 24,000-tick day.
        calendar.update(true, 1_000L + 7 * QuestCalendar.DAY_TICKS + 6_000L, 9L, 9L);
        assertEquals(12L, calendar.day());
        assertEquals(10L, calendar.week());
        assertEquals(18_000L, calendar.remainingTicks(false));
        // A clock that runs backwards counts nothing but rebases.
        assertTrue(calendar.update(true, 0L, 9L, 9L));
        assertEquals(12L, calendar.day());
        // The 6,000 partial ticks kept through the rebase plus 18,000 new ones complete one day:
        // 12 becomes 13.
        calendar.update(true, 18_000L, 9L, 9L);
        assertEquals(13L, calendar.day());
    }

    @Test
    void realTimeNeverGoesBackAndModeSwitchDropsPartialTicks() {
        var calendar = new QuestCalendar();
        calendar.update(true, 0L, 2L, 1L);
        // 12,000 partial ticks build up in game mode before the switch.
        calendar.update(true, 12_000L, 2L, 1L);
        assertTrue(calendar.update(false, 12_000L, 4L, 1L));
        // After the switch, a full day remains and the day stays at 2, so the real day passed at
        // the switch becomes the base.
        assertEquals(QuestCalendar.DAY_TICKS, calendar.remainingTicks(false));
        assertEquals(2L, calendar.day());
        // Real day 6 is two past the base of 4, taking the day from 2 to 4 and the week to 2.
        assertTrue(calendar.update(false, 0L, 6L, 2L));
        assertEquals(4L, calendar.day());
        assertEquals(2L, calendar.week());
        // A real day lower than the last one changes nothing.
        assertFalse(calendar.update(false, 0L, 1L, 0L));
        assertEquals(4L, calendar.day());
    }

    @Test
    void storedStateRoundTripsAndClampsPartialTicks() {
        var calendar = new QuestCalendar();
        calendar.update(true, 0L, 1L, 1L);
        // 30,000 ticks give one whole day plus 6,000 partial ticks, so the saved tag carries a
        // partial count.
        calendar.update(true, 30_000L, 1L, 1L);
        var copy = QuestCalendar.fromNbt(calendar.toNbt());
        assertEquals(calendar.toNbt(), copy.toNbt());
        var nbt = calendar.toNbt();
        nbt.putLong("dailyTicks", -6_000L);
        // A stored partial count of -6,000 still reads back as 6,000 remaining, a value within one
        // day.
        assertEquals(6_000L, QuestCalendar.fromNbt(nbt).remainingTicks(false));
    }
}
