/*
 * One row of a vulnerability source's entry set (table schwachstelle_eintrag): what a feed says
 * about one package in one bereich (a codename, PHP branch, Node.js major or the ecosystem name).
 * status is behoben, pro, offen, geringfuegig or lebensende; fixFassung is one version, a comma
 * list (OSV) or "||"-joined ranges (Node.js security WG); betroffen is the affected range; importe
 * lists Go import paths separated by spaces ("" when none). rang and hoechste order the urgency
 * levels kritisch > hoch > mittel > niedrig > anything else (unbekannt).
 */
package com.galrono.kastra.schwachstelle;

/**
 * Ein Eintrag einer Schwachstellenquelle zu einem Paket.
 */
public record Eintrag(String bereich, String paket, String kennung, String status, String fixFassung,
                      String betroffen, String dringlichkeit, boolean sicherheitsquelle, String verweis,
                      String importe) {

    /** Rang einer Dringlichkeit: höher ist dringender; Unbekanntes hat den niedrigsten. */
    public static int rang(String dringlichkeit) {
        if (dringlichkeit == null) return 0;
        return switch (dringlichkeit) {
            case "kritisch" -> 4;
            case "hoch" -> 3;
            case "mittel" -> 2;
            case "niedrig" -> 1;
            default -> 0;
        };
    }

    /** Die dringendere der beiden Stufen; bei Gleichstand die erste. */
    public static String hoechste(String a, String b) {
        return rang(b) > rang(a) ? b : a;
    }
}
