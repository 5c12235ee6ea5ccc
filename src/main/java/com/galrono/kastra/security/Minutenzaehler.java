/*
 * Counts calls per key within the current wall-clock minute, for simple per-network rate limits
 * on public endpoints. Counters live in memory only; a new minute starts every key at zero. The
 * number of tracked keys is capped so a flood of distinct addresses cannot grow the map without
 * bound.
 */
package com.galrono.kastra.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Zählt Aufrufe je Schlüssel und Minute, mit einer Obergrenze für die Zahl der Schlüssel. */
public class Minutenzaehler {

    /** Minute des Zählers und Zahl der Aufrufe darin. */
    private record Stand(long minute, int anzahl) {}

    private final int maxSchluessel;
    private final Map<String, Stand> staende = new ConcurrentHashMap<>();

    public Minutenzaehler(int maxSchluessel) {
        this.maxSchluessel = maxSchluessel;
    }

    /**
     * Zählt den Aufruf und sagt, ob er in dieser Minute noch erlaubt ist (höchstens {@code grenze}
     * Aufrufe). {@code wennVoll} ist die Antwort für einen neuen Schlüssel, wenn die Tabelle auch nach
     * dem Aufräumen voll ist.
     */
    public boolean erlaubt(String schluessel, int grenzeJeMinute, boolean wennVoll) {
        long minute = System.currentTimeMillis() / 60_000L;
        if (!staende.containsKey(schluessel) && staende.size() >= maxSchluessel) {
            // Keys from earlier minutes carry no information any more.
            staende.values().removeIf(s -> s.minute() != minute);
            if (staende.size() >= maxSchluessel) {
                return wennVoll;
            }
        }
        Stand neu = staende.compute(schluessel, (k, alt) ->
                alt == null || alt.minute() != minute ? new Stand(minute, 1) : new Stand(minute, alt.anzahl() + 1));
        return neu.anzahl() <= grenzeJeMinute;
    }

    /**
     * Das Netz einer Adresse, damit die Grenze je Netz gilt: IPv4 die Adresse selbst, IPv6 die ersten
     * 64 Bit. Unbekannt wird zu "".
     */
    public static String netz(String client) {
        if (client == null || client.isBlank()) {
            return "";
        }
        String a = client.trim().toLowerCase();
        if (!a.contains(":")) {
            return a;
        }
        // IPv4-mapped IPv6 (::ffff:192.0.2.1) counts as the IPv4 address.
        if (a.contains(".")) {
            return a.substring(a.lastIndexOf(':') + 1);
        }
        int zone = a.indexOf('%');
        if (zone >= 0) {
            a = a.substring(0, zone);
        }
        // Expand "::" so the first four groups can be read off.
        String[] gruppen = new String[8];
        int doppel = a.indexOf("::");
        String[] vorn = (doppel >= 0 ? a.substring(0, doppel) : a).split(":", -1);
        String[] hinten = doppel >= 0 ? a.substring(doppel + 2).split(":", -1) : new String[0];
        if (vorn.length == 1 && vorn[0].isEmpty()) vorn = new String[0];
        if (hinten.length == 1 && hinten[0].isEmpty()) hinten = new String[0];
        for (int i = 0; i < 8; i++) gruppen[i] = "0";
        for (int i = 0; i < vorn.length && i < 8; i++) gruppen[i] = vorn[i];
        for (int i = 0; i < hinten.length && i < 8; i++) gruppen[8 - hinten.length + i] = hinten[i];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            String g = gruppen[i].replaceFirst("^0+(?=.)", "");
            sb.append(g).append(':');
        }
        return sb.append(":/64").toString();
    }
}
