/*
 * Downloads one file of an outside data source (vulnerability feeds, the geo country list) over
 * HTTP(S). The address always comes from the caller, which takes it from the settings or
 * KastraProperties. The request carries the caller's User-Agent, follows redirects (not from
 * https to http) and has timeouts for connecting and for the answer to start. The body is
 * streamed into a temporary file next to the target and moved onto it only after a complete 2xx
 * answer, so a failed download never replaces the previous file. A non-2xx answer throws
 * Fehlgeschlagen with the HTTP status; connection errors arrive as IOException.
 */
package com.galrono.kastra.schwachstelle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Abruf einer Datei einer Datenquelle.
 */
public class QuellenAbruf {

    private static final Duration VERBINDEN = Duration.ofSeconds(20);
    /** Bis die Antwort beginnt; der Körper selbst darf länger dauern. */
    private static final Duration ANTWORT = Duration.ofSeconds(60);
    /** So viel vom Körper einer Fehlerantwort geht ins Detail. */
    private static final int FEHLERTEXT = 500;

    private final String kennung;
    private final HttpClient client;

    /** {@code kennung} ist der User-Agent, mit dem sich Kastra bei der Quelle meldet. */
    public QuellenAbruf(String kennung) {
        this.kennung = kennung;
        this.client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(VERBINDEN)
                .build();
    }

    /** Das Ergebnis eines Abrufs: die geschriebene Datei. */
    public record Ergebnis(Path datei) {
    }

    /** Die Quelle hat mit einem Fehlerstatus geantwortet. */
    public static class Fehlgeschlagen extends Exception {
        private final String detail;
        private final int status;

        public Fehlgeschlagen(String meldung, String detail, int status) {
            super(meldung);
            this.detail = detail;
            this.status = status;
        }

        /** Anfrage und Antwort im Wortlaut, für die Fehleranzeige. */
        public String detail() {
            return detail;
        }

        /** HTTP-Status der Antwort, 0 ohne Antwort. */
        public int status() {
            return status;
        }
    }

    /** Lädt die Datei unter {@code adresse} nach {@code ziel}. */
    public Ergebnis holen(String adresse, Path ziel) throws Fehlgeschlagen, IOException, InterruptedException {
        URI uri;
        try {
            uri = URI.create(adresse);
        } catch (IllegalArgumentException e) {
            throw new Fehlgeschlagen("Die Adresse ist ungültig.", "GET " + adresse + "\n" + e.getMessage(), 0);
        }
        HttpRequest anfrage = HttpRequest.newBuilder(uri)
                .timeout(ANTWORT)
                .header("User-Agent", kennung)
                .GET()
                .build();
        Path ordner = ziel.toAbsolutePath().getParent();
        Files.createDirectories(ordner);
        Path teil = Files.createTempFile(ordner, ziel.getFileName().toString(), ".teil");
        try {
            HttpResponse<InputStream> antwort = client.send(anfrage, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = antwort.body()) {
                int status = antwort.statusCode();
                if (status < 200 || status > 299) {
                    String text = new String(in.readNBytes(FEHLERTEXT), StandardCharsets.UTF_8);
                    throw new Fehlgeschlagen("Die Quelle antwortete mit HTTP " + status + ".",
                            "GET " + adresse + "\nHTTP " + status + (text.isBlank() ? "" : "\n" + text.strip()),
                            status);
                }
                Files.copy(in, teil, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(teil, ziel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new Ergebnis(ziel);
        } finally {
            Files.deleteIfExists(teil);
        }
    }
}
