/*
 * Path rewriting for domain moves: replaces old absolute directories by new ones in free text
 * (configuration snippets, commands, compose files) and tells whether a text names one of them.
 * Also the data source record that the WildFly configuration reading yields.
 */
package com.galrono.kastra.provisioning;

import java.util.Comparator;
import java.util.Map;

/**
 * Schreibt Pfade eines Umzugs in Texten um.
 */
public final class UmzugPfade {

    private UmzugPfade() {
    }

    /** Eine Datenquelle aus der WildFly-Konfiguration. */
    public record Datenquelle(String name, String host, String datenbank, boolean lokal) {
    }

    /** Ersetzt jeden alten Pfad durch den neuen; {@code null} bleibt {@code null}. */
    public static String umschreiben(String text, Map<String, String> pfade) {
        if (text == null || pfade == null) {
            return text;
        }
        String out = text;
        // Longest first, so /h/u/a/b is not half-rewritten by the rule for /h/u/a.
        for (Map.Entry<String, String> e : pfade.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, String> x) -> x.getKey().length()).reversed())
                .toList()) {
            out = ersetzen(out, e.getKey(), e.getValue());
        }
        return out;
    }

    /** Nennt der Text einen der alten Pfade? */
    public static boolean nennt(String text, Map<String, String> pfade) {
        if (text == null || pfade == null) {
            return false;
        }
        for (String alt : pfade.keySet()) {
            if (stelle(text, alt, 0) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static String ersetzen(String text, String alt, String neu) {
        StringBuilder b = new StringBuilder();
        int von = 0;
        int i;
        while ((i = stelle(text, alt, von)) >= 0) {
            b.append(text, von, i).append(neu);
            von = i + alt.length();
        }
        return b.append(text.substring(von)).toString();
    }

    /** Finds {@code alt} as a whole path: neither the previous nor the next character may continue a folder name. */
    private static int stelle(String text, String alt, int von) {
        int i = text.indexOf(alt, von);
        while (i >= 0) {
            int ende = i + alt.length();
            boolean davor = i > 0 && (Character.isLetterOrDigit(text.charAt(i - 1)) || "-_.".indexOf(text.charAt(i - 1)) >= 0);
            if (!davor && (ende == text.length() || !Character.isLetterOrDigit(text.charAt(ende))
                    && text.charAt(ende) != '-' && text.charAt(ende) != '_' && text.charAt(ende) != '.')) {
                return i;
            }
            i = text.indexOf(alt, i + 1);
        }
        return -1;
    }
}
