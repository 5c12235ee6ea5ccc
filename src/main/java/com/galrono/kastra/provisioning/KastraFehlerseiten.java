/*
 * The panel's own default error pages, keyed by HTTP status code in ascending order. The node
 * state sends them once per node (defaultErrorPages); a page a subscription or domain sets itself
 * (error_page) takes the place of the default for its code. Each page is a small self-contained
 * HTML document in German without outside resources, so it also renders when the backend behind
 * the vhost is down.
 */
package com.galrono.kastra.provisioning;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Die Vorgabe-Fehlerseiten von Kastra je Statuscode.
 */
public final class KastraFehlerseiten {

    private static final Map<Integer, String> ALLE;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(400, seite(400, "Ungültige Anfrage", "Der Server konnte die Anfrage nicht verstehen."));
        m.put(401, seite(401, "Anmeldung erforderlich", "Für diese Seite ist eine Anmeldung nötig."));
        m.put(403, seite(403, "Zugriff verweigert", "Sie haben keine Berechtigung, diese Seite aufzurufen."));
        m.put(404, seite(404, "Seite nicht gefunden", "Die angeforderte Seite gibt es nicht."));
        m.put(405, seite(405, "Methode nicht erlaubt", "Diese Art der Anfrage ist hier nicht erlaubt."));
        m.put(408, seite(408, "Zeitüberschreitung", "Die Anfrage hat zu lange gedauert."));
        m.put(413, seite(413, "Anfrage zu groß", "Die gesendeten Daten überschreiten die erlaubte Größe."));
        m.put(429, seite(429, "Zu viele Anfragen", "Bitte warten Sie einen Moment und versuchen Sie es dann erneut."));
        m.put(500, seite(500, "Interner Fehler", "Auf dem Server ist ein Fehler aufgetreten."));
        m.put(502, seite(502, "Fehlerhaftes Gateway", "Die Anwendung hinter dieser Seite antwortet nicht richtig."));
        m.put(503, seite(503, "Vorübergehend nicht erreichbar", "Die Seite wird gerade gewartet oder ist überlastet. Bitte versuchen Sie es später erneut."));
        m.put(504, seite(504, "Zeitüberschreitung des Gateways", "Die Anwendung hinter dieser Seite hat nicht rechtzeitig geantwortet."));
        ALLE = Collections.unmodifiableMap(m);
    }

    private KastraFehlerseiten() {
    }

    /** Alle Vorgabe-Fehlerseiten, aufsteigend nach Statuscode. */
    public static Map<Integer, String> alle() {
        return ALLE;
    }

    private static String seite(int code, String titel, String text) {
        return "<!DOCTYPE html>\n<html lang=\"de\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + code + " " + titel + "</title>\n"
                + "<style>body{font-family:sans-serif;margin:0;display:flex;min-height:100vh;"
                + "align-items:center;justify-content:center;background:#f5f5f5;color:#333}"
                + "main{text-align:center;padding:2em}h1{font-size:3em;margin:0}p{margin:.5em 0}</style>\n"
                + "</head>\n<body>\n<main>\n<h1>" + code + "</h1>\n<p><strong>" + titel + "</strong></p>\n"
                + "<p>" + text + "</p>\n</main>\n</body>\n</html>\n";
    }
}
