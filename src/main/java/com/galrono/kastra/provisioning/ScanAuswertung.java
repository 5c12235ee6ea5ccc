/*
 * Parses the scan result a node sends back and derives the status, the hint and the one-line
 * summary shown for the run. lesen reads the findings and counters from JSON and fills in defaults
 * for absent fields. The instance methods then only format what was read.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Das Ergebnis eines Suchlaufs, wie der Node es meldet.
 */
public record ScanAuswertung(List<Fund> funde, int dateien, boolean unvollstaendig,
                             int nichtGeprueft, boolean mindestens, String grund, String ausgabe,
                             int verschont) {

    public record Fund(String pfad, String virus, String sha256, String quarantaeneId) {
        /**
         * Mit Quarantäne-Kennung liegt die Datei in Quarantäne, sonst ist sie nur gefunden.
         */
        public String status() {
            // A blank quarantine id counts like a missing one, so the file is reported as FOUND.
            return quarantaeneId == null || quarantaeneId.isBlank() ? "FOUND" : "QUARANTINED";
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Liest die Antwort des Nodes; wirft IllegalArgumentException, wenn sie kein JSON-Objekt ist.
     */
    public static ScanAuswertung lesen(String payload) {
        JsonNode node;
        try {
            node = JSON.readTree(payload);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("kein JSON-Objekt");
        }
        List<Fund> funde = new ArrayList<>();
        for (JsonNode f : node.path("funde")) {
            // When absent, pfad and virus become empty strings, while sha256 and id stay null.
            funde.add(new Fund(f.path("pfad").asText(), f.path("virus").asText(),
                    f.path("sha256").asText(null), f.path("id").asText(null)));
        }
        // dateien is -1 when absent, which distinguishes "not reported" from a run over zero
        // files.
        return new ScanAuswertung(List.copyOf(funde),
                node.has("dateien") ? node.path("dateien").asInt() : -1,
                node.path("unvollstaendig").asBoolean(false),
                node.path("nichtGeprueft").asInt(0),
                node.path("mindestens").asBoolean(false),
                leerZuNull(node.path("grund").asText(null)),
                leerZuNull(node.path("ausgabe").asText(null)),
                Math.max(0, node.path("verschont").asInt(0)));
    }

    /** INCOMPLETE für einen unvollständigen Lauf, sonst SUCCEEDED. */
    public String status() {
        return unvollstaendig ? "INCOMPLETE" : "SUCCEEDED";
    }

    /** Der Hinweis zu einem unvollständigen Lauf, sonst null. */
    public String hinweis() {
        if (!unvollstaendig) {
            return null;
        }
        // Without a reason from the node a fixed sentence is used, and the node's output, if any,
        // follows on a new line.
        String kopf = grund != null ? grund : "Der Suchlauf hat nicht jede Datei geprüft.";
        return ausgabe == null ? kopf : kopf + "\n" + ausgabe;
    }

    /** Für die Zeile im Verlauf, einzeln. */
    public String kurz() {
        // With 2 findings, verschont 1, an incomplete run, mindestens set and nichtGeprueft 40,
        // the result is "unvollständig, 2 Fund(e), 1 bestätigte Datei(en) übergangen, nicht
        // geprüft: mindestens 40".
        String befund = funde.isEmpty() ? "ohne Befund" : funde.size() + " Fund(e)";
        // Übergangene bestätigte Dateien werden eigens genannt.
        if (verschont > 0) {
            befund = befund + ", " + verschont + " bestätigte Datei(en) übergangen";
        }
        if (!unvollstaendig) {
            return befund;
        }
        return "unvollständig, " + befund + ", nicht geprüft: " + (mindestens ? "mindestens " : "")
                + nichtGeprueft;
    }

    /**
     * Turns blank text into null, so hinweis uses its default sentence and leaves out empty
     * output.
     */
    private static String leerZuNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
