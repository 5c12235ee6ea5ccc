/*
 * Normalizes list filter inputs for the controllers in this package: search text, an escaped LIKE
 * pattern built from it, and a start instant that defaults to the epoch.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Gemeinsame Hilfen für die Filter der Listen.
 */
final class Listenfilter {

    /** Höchstlänge des Suchtexts. */
    static final int SUCHE_HOECHSTENS = 200;

    private Listenfilter() {
    }

    /**
     * Der Suchtext, kleingeschrieben und gekürzt; null wird leer.
     */
    static String suche(String roh) {
        if (roh == null) {
            return "";
        }
        String s = roh.strip().toLowerCase(Locale.ROOT);
        // Stripping and lowercasing come before the cut, so a 250-character search keeps its first
        // 200 characters.
        return s.length() > SUCHE_HOECHSTENS ? s.substring(0, SUCHE_HOECHSTENS) : s;
    }

    /**
     * LIKE-Muster für die Suche; die Platzhalter % und _ werden mit '!' maskiert.
     */
    static String muster(String suche) {
        // '!' is doubled first so the escapes added afterwards are not doubled again. "50%_a!"
        // becomes "%50!%!_a!!%", and "" becomes "%%".
        return "%" + suche.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    /**
     * Beginn des Zeitraums als ISO-8601-Zeitpunkt; fehlt er, gilt die Epoche.
     */
    static Instant seit(String roh) {
        if (roh == null || roh.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            // Only a full instant is accepted; a bare date without a time fails and is reported on
            // the "seit" field.
            return Instant.parse(roh.strip());
        } catch (DateTimeParseException e) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Beginn des Zeitraums ist kein Zeitpunkt. Die Liste ist ungefiltert geblieben.")
                    .hint("ISO-8601 in UTC, etwa 2026-12-01T00:00:00Z.")
                    .field("seit", "Kein Zeitpunkt");
        }
    }
}
