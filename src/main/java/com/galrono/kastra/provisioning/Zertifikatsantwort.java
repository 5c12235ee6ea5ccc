/*
 * Reads the node's answer to a certificate command (COMMAND_CERT_ISSUE, _CERT_RENEW,
 * _MAIL_CERT_ISSUE, _FTP_CERT_ISSUE, _PANEL_CERT_ISSUE): JSON with notAfter (ISO-8601, the key
 * COMMAND_CERT_LIST also uses) and optionally notBefore, issuer and serial. The values go onto the
 * certificate row; without a readable notAfter the row is left as it was, so it stays due.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.Certificate;

import java.time.Instant;

/** Übernimmt Laufzeit und Aussteller aus der Antwort des Nodes auf eine Ausstellung. */
public final class Zertifikatsantwort {

    private static final ObjectMapper JSON = new ObjectMapper();

    private Zertifikatsantwort() {
    }

    /** Trägt die Antwort ein; true, wenn sie ein Ablaufdatum nannte. Wirft nie. */
    public static boolean zustand(Certificate cert, String payload) {
        if (cert == null || payload == null || payload.isBlank()) {
            return false;
        }
        try {
            JsonNode n = JSON.readTree(payload);
            Instant notAfter = zeit(n, "notAfter");
            Instant notBefore = zeit(n, "notBefore");
            if (notAfter == null) {
                return false;
            }
            cert.setNotAfter(notAfter);
            if (notBefore != null) {
                cert.setNotBefore(notBefore);
            }
            if (!n.path("issuer").asText("").isBlank()) {
                cert.setIssuer(n.path("issuer").asText());
            }
            if (!n.path("serial").asText("").isBlank()) {
                cert.setSerial(n.path("serial").asText());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Wie {@link #zustand}; ohne Antwort (gescheiterter Versuch) geschieht nichts. */
    public static void uebernehmen(Certificate cert, String payload) {
        if (payload != null) {
            zustand(cert, payload);
        }
    }

    private static Instant zeit(JsonNode n, String feld) {
        String v = n.path(feld).asText("");
        return v.isBlank() ? null : Instant.parse(v.trim());
    }
}
