/*
 * Compares and classifies upstream version numbers (PHP, Node.js, Composer, Maven and Go
 * modules), unlike DpkgFassung, which orders Debian package versions. A leading "v" and build
 * metadata after '+' are ignored; the dot-separated parts compare as numbers, then by any text
 * behind the number, with missing parts counting as 0 (8.3 = 8.3.0); a pre-release after the
 * first '-' sorts before the release, its parts compared as in semver. imBereich reads the ranges
 * the feeds give in npm/semver style: alternatives joined by "||", each a list of comparators
 * (<, <=, >, >=, =, !=, ^, ~) separated by blanks or commas, "a - b" for an inclusive span, x, X
 * or * as wildcards, and a bare partial version such as 20 or 1.2 as its whole line.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versionsnummern von Upstream-Software vergleichen und Bereichen zuordnen.
 */
public final class Fassung {

    private static final Pattern VERGLEICH = Pattern.compile("(<=|>=|<|>|==|=|!=|\\^|~>|~)?(.*)");
    private static final Pattern MAVEN_ZUSATZ = Pattern.compile("(?i)[.-](final|ga|release)$");

    private Fassung() {
    }

    /**
     * Die ersten {@code stellen} Zahlen der Fassung, durch Punkte getrennt, z. B. 20 aus v20.11.1
     * bei einer Stelle. Endet früher, wenn ein Teil keine Zahl ist; "" für eine unlesbare Fassung.
     */
    public static String zweig(String fassung, int stellen) {
        List<String> out = new ArrayList<>();
        for (String teil : haupt(fassung).split("\\.")) {
            if (out.size() >= stellen) {
                break;
            }
            String zahl = fuehrendeZiffern(teil);
            if (zahl.isEmpty()) {
                break;
            }
            out.add(ohneNullen(zahl));
        }
        return String.join(".", out);
    }

    /** Negativ, null oder positiv wie {@code a} vor, gleich oder nach {@code b} kommt. */
    public static int vergleiche(String a, String b) {
        String ka = kern(a);
        String kb = kern(b);
        int c = vergleicheHaupt(vorStrich(ka), vorStrich(kb));
        if (c != 0) {
            return c;
        }
        return vergleicheVorab(nachStrich(ka), nachStrich(kb));
    }

    /** Liegt die Fassung im Bereich? Ein leerer Bereich oder eine leere Fassung trifft nie. */
    public static boolean imBereich(String fassung, String bereich) {
        if (fassung == null || fassung.isBlank() || bereich == null || bereich.isBlank()) {
            return false;
        }
        for (String alternative : bereich.split("\\|\\|")) {
            if (erfuellt(fassung, alternative)) {
                return true;
            }
        }
        return false;
    }

    /** Die Fassung ohne den Maven-Zusatz einer Freigabe (.Final, .GA, .RELEASE). */
    public static String ohneMavenZusatz(String fassung) {
        if (fassung == null) {
            return "";
        }
        return MAVEN_ZUSATZ.matcher(fassung.trim()).replaceFirst("");
    }

    // --- Bereiche ---

    /** Erfüllt die Fassung alle Vergleiche einer Alternative? */
    private static boolean erfuellt(String fassung, String alternative) {
        List<String> roh = new ArrayList<>();
        for (String t : alternative.trim().split("[\\s,]+")) {
            if (t.isEmpty()) {
                continue;
            }
            // ">= 12.0.0": an operator on its own belongs to the next token.
            if (!roh.isEmpty() && roh.get(roh.size() - 1).matches("<=|>=|<|>|==|=|!=|\\^|~>|~")) {
                roh.set(roh.size() - 1, roh.get(roh.size() - 1) + t);
            } else {
                roh.add(t);
            }
        }
        if (roh.isEmpty()) {
            return false;
        }
        for (int i = 0; i < roh.size(); i++) {
            if (i + 2 < roh.size() && roh.get(i + 1).equals("-")) {
                if (vergleiche(fassung, roh.get(i)) < 0 || vergleiche(fassung, roh.get(i + 2)) > 0) {
                    return false;
                }
                i += 2;
            } else if (!erfuellt1(fassung, roh.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Ein einzelner Vergleich wie {@code >=1.2.3}, {@code ^20.1.0} oder {@code 1.2.x}. */
    private static boolean erfuellt1(String fassung, String vergleich) {
        Matcher m = VERGLEICH.matcher(vergleich);
        if (!m.matches()) {
            return false;
        }
        String op = m.group(1) == null ? "" : m.group(1);
        String wert = m.group(2);
        List<String> teile = new ArrayList<>();
        boolean platzhalter = false;
        for (String t : haupt(wert).split("\\.")) {
            if (t.equals("x") || t.equals("X") || t.equals("*")) {
                platzhalter = true;
                break;
            }
            teile.add(t);
        }
        if (teile.isEmpty() || (teile.size() == 1 && teile.get(0).isEmpty())) {
            // "*" or "x" alone: every version.
            return platzhalter && (op.isEmpty() || op.startsWith("=") || op.equals(">="));
        }
        String basis = platzhalter ? String.join(".", teile) : wert;
        boolean teilweise = platzhalter || (teile.size() < 3 && !wert.contains("-"));
        switch (op) {
            case "<": return vergleiche(fassung, basis) < 0;
            case "<=": return platzhalter ? vergleiche(fassung, obergrenze(teile, teile.size() - 1)) < 0
                    : vergleiche(fassung, basis) <= 0;
            case ">": return platzhalter ? vergleiche(fassung, obergrenze(teile, teile.size() - 1)) >= 0
                    : vergleiche(fassung, basis) > 0;
            case ">=": return vergleiche(fassung, basis) >= 0;
            case "!=": return vergleiche(fassung, wert) != 0;
            case "^": {
                int stelle = teile.size() - 1;
                for (int i = 0; i < teile.size(); i++) {
                    if (!ohneNullen(fuehrendeZiffern(teile.get(i))).equals("0")) {
                        stelle = i;
                        break;
                    }
                }
                return zwischen(fassung, basis, teile, stelle);
            }
            case "~", "~>":
                return zwischen(fassung, basis, teile, teile.size() >= 2 ? 1 : 0);
            default:
                // Bare or "=": a partial version stands for its whole line, a full one for itself.
                return teilweise ? zwischen(fassung, basis, teile, teile.size() - 1)
                        : vergleiche(fassung, wert) == 0;
        }
    }

    /** Ab {@code unten} bis unter die Fassung, deren Stelle {@code stelle} um eins höher ist. */
    private static boolean zwischen(String fassung, String unten, List<String> teile, int stelle) {
        String oben = obergrenze(teile, stelle);
        return !oben.isEmpty() && vergleiche(fassung, unten) >= 0 && vergleiche(fassung, oben) < 0;
    }

    /** Die Teile bis {@code stelle}, diese um eins erhöht: 1.2.3 an Stelle 1 ergibt 1.3. */
    private static String obergrenze(List<String> teile, int stelle) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i <= stelle; i++) {
            String zahl = fuehrendeZiffern(teile.get(i));
            if (zahl.isEmpty()) {
                return "";
            }
            out.add(i == stelle ? new java.math.BigInteger(zahl).add(java.math.BigInteger.ONE).toString() : zahl);
        }
        return String.join(".", out);
    }

    // --- Vergleich ---

    /** Ohne Leerraum, führendes v und Build-Angabe nach '+'. */
    private static String kern(String fassung) {
        String s = fassung == null ? "" : fassung.trim();
        if (s.length() > 1 && (s.charAt(0) == 'v' || s.charAt(0) == 'V') && Character.isDigit(s.charAt(1))) {
            s = s.substring(1);
        }
        int plus = s.indexOf('+');
        return plus < 0 ? s : s.substring(0, plus);
    }

    /** Der Zahlenteil vor einer Vorabkennung. */
    private static String haupt(String fassung) {
        return vorStrich(kern(fassung));
    }

    private static String vorStrich(String s) {
        int strich = s.indexOf('-');
        return strich < 0 ? s : s.substring(0, strich);
    }

    private static String nachStrich(String s) {
        int strich = s.indexOf('-');
        return strich < 0 ? "" : s.substring(strich + 1);
    }

    private static int vergleicheHaupt(String a, String b) {
        String[] ta = a.isEmpty() ? new String[0] : a.split("\\.");
        String[] tb = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(ta.length, tb.length); i++) {
            String x = i < ta.length ? ta[i] : "0";
            String y = i < tb.length ? tb[i] : "0";
            String zx = fuehrendeZiffern(x);
            String zy = fuehrendeZiffern(y);
            int c = zahlen(zx.isEmpty() ? "0" : zx, zy.isEmpty() ? "0" : zy);
            if (c == 0) {
                // Text behind the number: none comes first, e.g. 1.0 < 1.0a.
                c = x.substring(zx.length()).compareTo(y.substring(zy.length()));
            }
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        return 0;
    }

    /** Vorabkennungen wie in semver; keine Vorabkennung kommt nach jeder. */
    private static int vergleicheVorab(String a, String b) {
        if (a.equals(b)) {
            return 0;
        }
        if (a.isEmpty()) {
            return 1;
        }
        if (b.isEmpty()) {
            return -1;
        }
        String[] ta = a.split("\\.");
        String[] tb = b.split("\\.");
        for (int i = 0; i < Math.min(ta.length, tb.length); i++) {
            boolean za = ta[i].matches("\\d+");
            boolean zb = tb[i].matches("\\d+");
            int c;
            if (za && zb) {
                c = zahlen(ta[i], tb[i]);
            } else if (za || zb) {
                c = za ? -1 : 1;
            } else {
                c = ta[i].compareTo(tb[i]);
            }
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        return Integer.compare(ta.length, tb.length);
    }

    /** Zwei Ziffernfolgen als Zahlen, ohne Überlauf. */
    private static int zahlen(String a, String b) {
        String x = ohneNullen(a);
        String y = ohneNullen(b);
        return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : Integer.signum(x.compareTo(y));
    }

    private static String fuehrendeZiffern(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            i++;
        }
        return s.substring(0, i);
    }

    private static String ohneNullen(String zahl) {
        int i = 0;
        while (i < zahl.length() - 1 && zahl.charAt(i) == '0') {
            i++;
        }
        return zahl.substring(i);
    }
}
