/*
 * Holds one finished report as nested records: its period with bounds and time zone, two flags,
 * and ordered sections whose key figures and table cells are already text.
 */
package com.galrono.kastra.bericht;

import java.time.Instant;
import java.util.List;

/**
 * Inhalt eines Berichts: Zeitraum und Abschnitte mit Kennzahlen und Tabellen.
 *
 * <p>Ein Abschnitt ohne Zahlen trägt in {@code leer} seinen Ersatztext.
 */
public record BerichtDaten(long berichtId, String name, String zeitraum,
                           Instant von, Instant bis, String zeitzone,
                           boolean befund, boolean mitLand,
                           List<Abschnitt> abschnitte) {

    public record Abschnitt(String art, String titel, List<Kennzahl> kennzahlen,
                            List<Tabelle> tabellen, String leer) {}

    /** Wert als fertig formatierter Text. */
    public record Kennzahl(String titel, String wert, String vorher, Integer veraenderung) {}

    /**
     * Rows are lists of text cells, so nothing is formatted at this level.
     */
    public record Tabelle(String titel, List<Spalte> spalten, List<List<String>> zeilen) {}

    public record Spalte(String titel, String art) {}
}
