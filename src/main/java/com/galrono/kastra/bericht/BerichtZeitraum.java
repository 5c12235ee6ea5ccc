/*
 * Computes the time windows a report run covers and when the next run is due, always from an
 * Instant and a ZoneId so that day, week and month boundaries fall at local midnight in that zone.
 * abgeschlossen picks the last finished day, Monday-to-Sunday week or calendar month and, for days
 * and weeks, builds the German label through tage; zuletzt gives a sliding window without
 * rounding. Zeitraum.vorher derives the equally long span just before a window for comparisons.
 * naechsterVersand stands apart and works only from the rhythm, hour and weekday.
 */
package com.galrono.kastra.bericht;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Der abgeschlossene Zeitraum, den ein Berichtlauf abdeckt, und der Zeitpunkt seines nächsten
 * Versands.
 *
 * <p>Abgeschlossen heißt: der gerade laufende Tag, die laufende Woche oder der laufende Monat
 * zählt nicht mit. Die Grenzen liegen in der übergebenen Zeitzone.
 */
public final class BerichtZeitraum {

    /** Die drei Rhythmen. */
    public static final String TAEGLICH = "taeglich";
    public static final String WOECHENTLICH = "woechentlich";
    public static final String MONATLICH = "monatlich";

    /** Deutsch wie der ganze Bericht, unabhängig von der Standard-Locale. */
    private static final Locale DE = Locale.GERMAN;
    /**
     * Fixed German patterns for the period labels built by tage, abgeschlossen and zuletzt.
     */
    private static final DateTimeFormatter TAG = DateTimeFormatter.ofPattern("d. MMMM yyyy", DE);
    private static final DateTimeFormatter TAG_KURZ = DateTimeFormatter.ofPattern("d. MMMM", DE);
    private static final DateTimeFormatter TAG_ZAHL = DateTimeFormatter.ofPattern("d.", DE);
    private static final DateTimeFormatter MONAT = DateTimeFormatter.ofPattern("MMMM yyyy", DE);
    private static final DateTimeFormatter ZEIT =
            DateTimeFormatter.ofPattern("d. MMMM yyyy, HH:mm", DE);

    /**
     * Ein Zeitraum {@code [von; bis)} und wie er dem Menschen erscheint.
     * Das Ende ist ausschließlich, jeder Zeitpunkt steht in genau einem Zeitraum.
     */
    public record Zeitraum(Instant von, Instant bis, String text) {

        /** Der gleich lange Zeitraum direkt davor, für den Vergleich. */
        public Zeitraum vorher() {
            // The length is measured in exact time, not calendar units, so before a 31-day month
            // the previous span is also 31 days long and need not match the previous calendar
            // month; its label stays empty.
            final Duration d = Duration.between(von, bis);
            return new Zeitraum(von.minus(d), von, "");
        }
    }

    private BerichtZeitraum() {
    }

    /**
     * Der zuletzt abgeschlossene Zeitraum {@code rhythmus} vor {@code jetzt}, in der Zeitzone
     * {@code zone}: gestern, die letzte volle Woche (Montag bis Sonntag) oder der Vormonat.
     */
    public static Zeitraum abgeschlossen(final String rhythmus, final Instant jetzt, final ZoneId zone) {
        // The calendar date is taken in the given zone, so the same instant can be a different
        // "today" in different zones.
        final LocalDate heute = jetzt.atZone(zone).toLocalDate();
        return switch (rhythmus) {
            // Daily: from yesterday's local midnight up to today's.
            case TAEGLICH -> tage(heute.minusDays(1), heute, zone);
            case MONATLICH -> {
                // Monthly: from the first of the previous month up to the first of the current
                // one, both at local midnight.
                final LocalDate erster = heute.withDayOfMonth(1);
                final LocalDate vorher = erster.minusMonths(1);
                yield new Zeitraum(vorher.atStartOfDay(zone).toInstant(),
                        erster.atStartOfDay(zone).toInstant(), MONAT.format(vorher));
            }
            // Die letzte volle Woche endet am Sonntag; ein laufender Montag zählt noch nicht.
            default -> {
                // Any rhythm other than daily or monthly takes this branch. On a Wednesday the
                // Monday of the current week is found, and the window runs from the Monday seven
                // days earlier up to that Monday's midnight; on a Monday, that same day is used.
                final LocalDate montag = heute.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                yield tage(montag.minusDays(7), montag, zone);
            }
        };
    }

    /** Die letzten {@code dauer} bis {@code jetzt}, ohne Runden auf Tagesgrenzen. */
    public static Zeitraum zuletzt(final Duration dauer, final Instant jetzt, final ZoneId zone) {
        final Instant von = jetzt.minus(dauer);
        return new Zeitraum(von, jetzt, ZEIT.format(von.atZone(zone)) + " bis " + ZEIT.format(jetzt.atZone(zone)));
    }

    /**
     * The end date is exclusive, so the last day shown is the day before it.
     */
    private static Zeitraum tage(final LocalDate von, final LocalDate bisAusschliesslich, final ZoneId zone) {
        final LocalDate letzter = bisAusschliesslich.minusDays(1);
        final String text;
        // The label repeats only what differs: one day shows the full date, a range within one
        // month shows just the day number first, a range across months adds the month, and across
        // years both ends are written in full.
        if (von.equals(letzter)) {
            text = TAG.format(von);
        } else if (von.getYear() != letzter.getYear()) {
            text = TAG.format(von) + " bis " + TAG.format(letzter);
        } else if (von.getMonth() != letzter.getMonth()) {
            text = TAG_KURZ.format(von) + " bis " + TAG.format(letzter);
        } else {
            text = TAG_ZAHL.format(von) + " bis " + TAG.format(letzter);
        }
        return new Zeitraum(von.atStartOfDay(zone).toInstant(), bisAusschliesslich.atStartOfDay(zone).toInstant(), text);
    }

    /**
     * Der nächste Versandzeitpunkt nach {@code nach}, allein aus dem Rhythmus gerechnet.
     *
     * @param stunde     0–23 in {@code zone}
     * @param wochentag  ISO-Wochentag 1 (Montag) bis 7 (Sonntag), auf diesen Bereich begrenzt;
     *                   nur beim wöchentlichen Rhythmus genutzt
     */
    public static Instant naechsterVersand(final String rhythmus, final int stunde, final int wochentag,
            final Instant nach, final ZoneId zone) {
        final ZonedDateTime jetzt = nach.atZone(zone);
        // The candidate starts at today's local date at the requested hour; an hour outside 0–23
        // makes withHour throw a DateTimeException.
        ZonedDateTime kandidat = jetzt.toLocalDate().atStartOfDay(zone).withHour(stunde);
        switch (rhythmus) {
            case TAEGLICH -> {
                // A candidate equal to the current instant counts as past, so the same run is
                // never scheduled twice: with hour 6, at 07:30 it moves to tomorrow 06:00, at
                // 05:00 it stays today.
                if (!kandidat.isAfter(jetzt)) {
                    kandidat = kandidat.plusDays(1).withHour(stunde);
                }
            }
            case MONATLICH -> {
                // Monthly runs are on the 1st: on the 1st before the hour the same day is used,
                // otherwise the 1st of the next month.
                kandidat = kandidat.withDayOfMonth(1).withHour(stunde);
                if (!kandidat.isAfter(jetzt)) {
                    kandidat = kandidat.plusMonths(1).withDayOfMonth(1).withHour(stunde);
                }
            }
            default -> {
                // The weekday is clamped to 1–7, so 0 becomes Monday and 9 Sunday.
                final DayOfWeek tag = DayOfWeek.of(Math.max(1, Math.min(7, wochentag)));
                // nextOrSame keeps today if it is the chosen weekday; if that hour has already
                // passed, the check below moves it on by a week.
                kandidat = kandidat.with(TemporalAdjusters.nextOrSame(tag)).withHour(stunde);
                if (!kandidat.isAfter(jetzt)) {
                    kandidat = kandidat.plusWeeks(1).withHour(stunde);
                }
            }
        }
        return kandidat.toInstant();
    }
}
