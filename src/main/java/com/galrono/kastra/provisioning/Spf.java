/*
 * Small helpers for SPF records in TXT content. ohneAnfuehrung turns stored TXT content
 * ("a" "b", as DnsService.txtStuecke writes it) back into the one string a resolver sees, istSpf
 * tells an SPF record from other TXT records, ergaenzen and kuerzen add or remove one term and
 * leave every other term as it was (null means there is nothing to change), and lookups counts
 * the terms that cost a DNS lookup, which receivers limit to 10 (RFC 7208, 4.6.4); zerlegen gives
 * the terms one by one.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * SPF-Einträge lesen und um ein Wort ergänzen oder kürzen.
 */
public final class Spf {

    private Spf() {
    }

    /** Ist der TXT-Inhalt (mit oder ohne Anführungszeichen) ein SPF-Eintrag? */
    public static boolean istSpf(String inhalt) {
        String s = ohneAnfuehrung(inhalt).trim().toLowerCase(Locale.ROOT);
        return s.equals("v=spf1") || s.startsWith("v=spf1 ");
    }

    /**
     * Der Inhalt ohne Anführungszeichen; mehrere Stücke werden ohne Trenner aneinandergefügt, wie
     * ein Resolver sie liest. Inhalt ohne Anführungszeichen kommt getrimmt zurück, null als "".
     */
    public static String ohneAnfuehrung(String inhalt) {
        if (inhalt == null) {
            return "";
        }
        String s = inhalt.trim();
        if (!s.startsWith("\"")) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        boolean drin = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                drin = !drin;
            } else if (drin && c == '\\' && i + 1 < s.length()) {
                out.append(s.charAt(++i));
            } else if (drin) {
                out.append(c);
            }
            // Whitespace between the pieces belongs to no piece.
        }
        return out.toString();
    }

    /** Der Eintrag ohne {@code wort}; null, wenn das Wort nicht darin steht. */
    public static String kuerzen(String spf, String wort) {
        List<String> teile = teile(spf);
        boolean entfernt = teile.removeIf(t -> gleich(t, wort));
        return entfernt ? String.join(" ", teile) : null;
    }

    /**
     * Der Eintrag mit {@code wort} vor dem abschließenden {@code all}; ohne {@code all} am Ende.
     * null, wenn das Wort schon darin steht.
     */
    public static String ergaenzen(String spf, String wort) {
        List<String> teile = teile(spf);
        if (teile.stream().anyMatch(t -> gleich(t, wort))) {
            return null;
        }
        int all = -1;
        for (int i = 0; i < teile.size(); i++) {
            if (ohneQualifier(teile.get(i)).equalsIgnoreCase("all")) {
                all = i;
                break;
            }
        }
        teile.add(all < 0 ? teile.size() : all, wort);
        return String.join(" ", teile);
    }

    /** Anzahl der Begriffe, die eine DNS-Abfrage kosten: a, mx, ptr, include, exists und redirect. */
    public static int lookups(String spf) {
        int n = 0;
        for (String t : teile(spf)) {
            String m = ohneQualifier(t).toLowerCase(Locale.ROOT);
            if (m.startsWith("redirect=") || m.startsWith("include:") || m.startsWith("exists:")
                    || mechanismus(m, "a") || mechanismus(m, "mx") || mechanismus(m, "ptr")) {
                n++;
            }
        }
        return n;
    }

    /** Die Wörter des Eintrags in ihrer Reihenfolge (an Leerraum getrennt); null oder leer ergibt keine. */
    public static List<String> zerlegen(String spf) {
        return List.copyOf(teile(spf));
    }

    private static boolean mechanismus(String m, String name) {
        return m.equals(name) || m.startsWith(name + ":") || m.startsWith(name + "/");
    }

    private static List<String> teile(String spf) {
        String s = spf == null ? "" : spf.trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\\s+")));
    }

    /** Gleich ohne Rücksicht auf Groß-/Kleinschreibung; ein {@code +} ist der Standard-Qualifier. */
    private static boolean gleich(String teil, String wort) {
        String w = wort.trim();
        String a = teil.startsWith("+") ? teil.substring(1) : teil;
        String b = w.startsWith("+") ? w.substring(1) : w;
        return a.equalsIgnoreCase(b);
    }

    private static String ohneQualifier(String t) {
        return !t.isEmpty() && "+-~?".indexOf(t.charAt(0)) >= 0 ? t.substring(1) : t;
    }
}
