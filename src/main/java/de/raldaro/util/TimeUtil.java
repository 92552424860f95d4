package de.raldaro.util;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Real-time days and weeks in the server's time zone. Days reset at local midnight, weeks on
 * Monday at local midnight.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    /** Days since 1970-01-01 in the server's time zone. */
    public static long realTimeDay() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * The day number of this week's Monday, so it steps by 7 from one week to the next, the same
     * step the quest calendar uses for a Minecraft week.
     */
    public static long realTimeWeekCycle() {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // ISO day values run from Monday 1 to Sunday 7. On a Wednesday (3), 2 days are taken off
        // to reach Monday.
        return today.toEpochDay() - (today.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
    }

    /** The quest day: the calendar's day while a server runs, else the real-time day. */
    public static long currentDay() {
        return QuestCalendarService.currentDay();
    }

    public static long millisUntilNextDailyReset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        ZonedDateTime next = now.toLocalDate().plusDays(1).atStartOfDay(now.getZone());
        // Clamped at zero so a caller never sees a negative wait.
        return Math.max(0L, Duration.between(now, next).toMillis());
    }

    public static long millisUntilNextWeeklyReset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Adding 7 makes this 1 to 7, never 0. On a Monday it is 7, the next Monday; on a
        // Wednesday, 1 - 3 + 7 = 5.
        int daysToMonday = DayOfWeek.MONDAY.getValue() - now.getDayOfWeek().getValue() + 7;
        ZonedDateTime next = now.toLocalDate().plusDays(daysToMonday).atStartOfDay(now.getZone());
        return Math.max(0L, Duration.between(now, next).toMillis());
    }

    /**
     * The two largest units, rounded up to whole minutes: "2d 5h", "3h 12m", "7m". Less than a
     * minute shows as "1m".
     */
    public static String compactResetDuration(long millis) {
        // Rounds up to whole minutes: 61,000 ms gives 2 minutes, and 0 or less gives 1. For
        // example, 3,180 minutes prints as "2d 5h".
        long minutes = Math.max(1L, (Math.max(0L, millis) + 59_999L) / 60_000L);
        long days = minutes / (24L * 60L);
        long hours = minutes / 60L % 24L;
        long rest = minutes % 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + rest + "m";
        return rest + "m";
    }
}
