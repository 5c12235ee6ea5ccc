/*
 * Orders Debian package versions the way dpkg does: [epoch:]upstream[-revision]. Epochs compare
 * as numbers, then upstream and revision each with dpkg's string rule: alternating non-digit and
 * digit runs, where in the non-digit runs '~' sorts before everything, even the end of the text,
 * letters before all other characters, and digit runs compare as numbers. So 1.0~rc1 < 1.0 <
 * 1.0a < 1.0+deb12u1, and 1:0.1 > 9.9. A missing revision compares like an empty one. null counts
 * as "".
 */
package com.galrono.kastra.schwachstelle;

/**
 * Debian-Versionsnummern vergleichen.
 */
public final class DpkgFassung {

    private DpkgFassung() {
    }

    /** Ist {@code a} älter als {@code b}? */
    public static boolean aelter(String a, String b) {
        return vergleiche(a, b) < 0;
    }

    /** Negativ, null oder positiv wie {@code a} vor, gleich oder nach {@code b} kommt. */
    public static int vergleiche(String a, String b) {
        Teile x = teile(a);
        Teile y = teile(b);
        int c = Long.compare(x.epoche, y.epoche);
        if (c != 0) {
            return c;
        }
        c = verrevcmp(x.upstream, y.upstream);
        return c != 0 ? c : verrevcmp(x.revision, y.revision);
    }

    /** Die Upstream-Fassung ohne Epoche und Debian-Revision, z. B. 8.3.6 aus 1:8.3.6-1+deb12u1. */
    public static String upstream(String fassung) {
        return teile(fassung).upstream;
    }

    private record Teile(long epoche, String upstream, String revision) {
    }

    private static Teile teile(String fassung) {
        String s = fassung == null ? "" : fassung.trim();
        long epoche = 0;
        int doppelpunkt = s.indexOf(':');
        if (doppelpunkt > 0 && s.substring(0, doppelpunkt).matches("\\d{1,18}")) {
            epoche = Long.parseLong(s.substring(0, doppelpunkt));
            s = s.substring(doppelpunkt + 1);
        }
        int strich = s.lastIndexOf('-');
        if (strich < 0) {
            return new Teile(epoche, s, "");
        }
        return new Teile(epoche, s.substring(0, strich), s.substring(strich + 1));
    }

    /** Gewicht eines Zeichens im Nicht-Ziffern-Teil; 0 steht für das Ende des Teils. */
    private static int ordnung(String s, int i) {
        if (i >= s.length()) {
            return 0;
        }
        char c = s.charAt(i);
        if (ziffer(c)) {
            return 0;
        }
        if (c == '~') {
            return -1;
        }
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return c;
        }
        return c + 256;
    }

    private static boolean ziffer(char c) {
        return c >= '0' && c <= '9';
    }

    /** dpkg's verrevcmp. */
    private static int verrevcmp(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() || j < b.length()) {
            // Non-digit run, character by character.
            while ((i < a.length() && !ziffer(a.charAt(i)))
                    || (j < b.length() && !ziffer(b.charAt(j)))) {
                int oa = ordnung(a, i);
                int ob = ordnung(b, j);
                if (oa != ob) {
                    return oa - ob;
                }
                i++;
                j++;
            }
            // Digit run as a number, without overflow: skip leading zeros, then the longer run
            // is larger, otherwise the first differing digit decides.
            while (i < a.length() && a.charAt(i) == '0') {
                i++;
            }
            while (j < b.length() && b.charAt(j) == '0') {
                j++;
            }
            int erste = 0;
            while (i < a.length() && ziffer(a.charAt(i))
                    && j < b.length() && ziffer(b.charAt(j))) {
                if (erste == 0) {
                    erste = a.charAt(i) - b.charAt(j);
                }
                i++;
                j++;
            }
            if (i < a.length() && ziffer(a.charAt(i))) {
                return 1;
            }
            if (j < b.length() && ziffer(b.charAt(j))) {
                return -1;
            }
            if (erste != 0) {
                return erste;
            }
        }
        return 0;
    }
}
