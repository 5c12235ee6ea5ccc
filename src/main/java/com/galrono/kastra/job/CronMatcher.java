/*
 * Reads the five-field crontab schedules that users store (minute hour day month weekday) and
 * tells whether one is valid and whether it is due in a given minute. Spring's CronExpression does
 * the parsing; it wants a seconds field first, which is fixed to 0 here.
 */
package com.galrono.kastra.job;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.springframework.scheduling.support.CronExpression;

/**
 * Crontab-Ausdruecke der Zeitplaene (fuenf Felder) pruefen und abgleichen.
 */
public final class CronMatcher {

    private CronMatcher() {
    }

    /** Ob der Ausdruck ein gueltiger Crontab-Ausdruck mit fuenf Feldern ist. */
    public static boolean isValid(String schedule) {
        return parse(schedule) != null;
    }

    /** Ob der Zeitplan in der Minute von {@code now} an der Reihe ist; ein ungueltiger nie. */
    public static boolean matches(String schedule, ZonedDateTime now) {
        CronExpression cron = parse(schedule);
        if (cron == null) return false;
        ZonedDateTime minute = now.truncatedTo(ChronoUnit.MINUTES);
        // The next firing after the second before this minute is this minute itself when it is due.
        return minute.equals(cron.next(minute.minusSeconds(1)));
    }

    private static CronExpression parse(String schedule) {
        // Exactly five fields: Spring would also take a sixth (seconds) or a macro like @daily.
        if (schedule == null || schedule.trim().split("\\s+").length != 5) return null;
        try {
            return CronExpression.parse("0 " + schedule.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
