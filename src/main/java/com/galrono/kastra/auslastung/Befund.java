/*
 * The result types of the load assessment: one record for the whole fleet (Gesamt), one per node
 * (Node), a metric with its thresholds (Kennzahl), a day of the history (Tag), a forecast (Vorschau)
 * and the level (Stufe). AuslastungService builds them; the API answers them as JSON.
 */
package com.galrono.kastra.auslastung;

import java.util.List;

/** Ergebnistypen der Auslastungsbeurteilung. */
public final class Befund {

    private Befund() {
    }

    /** Stufe einer Kennzahl, eines Nodes oder des Verbunds, von gut nach schlecht. */
    public enum Stufe {
        UNBEKANNT, AUSREICHEND, BEOBACHTEN, ENG;

        /** Die schlechtere der beiden Stufen; UNBEKANNT zählt am wenigsten. */
        public Stufe schlechtere(Stufe andere) {
            return andere != null && andere.ordinal() > ordinal() ? andere : this;
        }
    }

    /** Eine Kennzahl mit ihren Schwellen und ihrer Erklärung. */
    public record Kennzahl(String schluessel, String name, double wert, String einheit,
                           double beobachten, double eng, Stufe stufe, String text) {
    }

    /** Ein Tag im Verlauf. */
    public record Tag(String tag, double cpuMittel, double cpuSpitze, double lastSpitze,
                      double ramSpitze, double iowaitMittel, long swapSpitze, double platteSpitze,
                      long anfragen, long bytes) {
    }

    /** Eine Vorhersage: in wie vielen Tagen eine Schwelle erreicht wäre. */
    public record Vorschau(int tage, String text) {
    }

    /** Beurteilung eines Nodes. */
    public record Node(Long serverId, String hostname, String label, String status, int kerne,
                       long ramBytes, long platteBytes, int stunden, Stufe stufe,
                       List<String> begruendung, List<Kennzahl> kennzahlen, List<Tag> verlauf,
                       List<Vorschau> vorschau, long anfragen, double anfragenTrend) {
    }

    /** Beurteilung des Verbunds mit allen Nodes. */
    public record Gesamt(String von, String bis, int tage, int nodes, int kerne, long ramBytes,
                         long platteBytes, Stufe stufe, String empfehlung, List<String> begruendung,
                         List<Kennzahl> kennzahlen, List<Tag> verlauf, long anfragen,
                         double anfragenTrend, Double reserve, String ausfallNode,
                         List<Node> einzeln) {
    }
}
