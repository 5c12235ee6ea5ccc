/*
 * Checks a path that must stay below a domain's working directory (the document root). It is
 * normalised to plain segments joined by "/", without leading "./", repeated or trailing slashes;
 * absolute paths, ".." and unusual characters are refused with a field message.
 */
package com.galrono.kastra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Prüfung relativer Pfade unterhalb des Arbeitsverzeichnisses. */
public final class Pfade {

    /** Erlaubte Zeichen eines Pfadteils. */
    private static final Pattern TEIL = Pattern.compile("[A-Za-z0-9._~@+-]+");

    private Pfade() {
    }

    /**
     * Ergebnis der Prüfung: {@code pfad} ist der normalisierte Pfad ("" für das Verzeichnis
     * selbst), {@code problem} die Feldmeldung, wenn er nicht taugt.
     */
    public record Befund(String pfad, String problem) {
        public boolean istGut() {
            return problem == null;
        }
    }

    /** Prüft und normalisiert einen Pfad relativ zum Arbeitsverzeichnis. */
    public static Befund relativ(String eingabe) {
        String p = eingabe == null ? "" : eingabe.trim();
        if (p.startsWith("/") || p.startsWith("~")) {
            return new Befund(null, "Muss ein relativer Pfad sein");
        }
        List<String> teile = new ArrayList<>();
        for (String t : p.split("/")) {
            if (t.isEmpty() || t.equals(".")) {
                continue;
            }
            if (t.equals("..")) {
                return new Befund(null, "Darf nicht mit .. aus dem Arbeitsverzeichnis führen");
            }
            if (!TEIL.matcher(t).matches()) {
                return new Befund(null, "Nur Buchstaben, Ziffern und . _ - ~ @ + sind erlaubt");
            }
            teile.add(t);
        }
        return new Befund(String.join("/", teile), null);
    }
}
