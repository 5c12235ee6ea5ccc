/*
 * Types of the review list (Prüfliste) through which findings of distribution packages are
 * acknowledged. Nutzung is one dpkg package of a node with the package groups that use it
 * (genutzt: null when the agent did not report usage, "" when nothing uses it, otherwise group
 * names separated by blanks); CveText is the cached description and CVSS score of one CVE, the
 * score null when none is known. The class also decides which open findings may go on the list
 * (ausschluss), writes the instructions embedded in the exported list, and reads the pasted
 * answer: a header line "kastra-quittierung v1", then one line "Kennung | Paket | Befund-IDs |
 * Grund" per gap.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prüfliste zum Quittieren von Befunden.
 */
public final class Pruefliste {

    /** Gemeldete Nutzung eines dpkg-Pakets. */
    public record Nutzung(String name, String quellpaket, String genutzt) {
    }

    /** Beschreibung und CVSS-Wert einer CVE. */
    public record CveText(String beschreibung, Double cvss) {
    }

    /** Warum ein Befund nicht auf die Liste kommt. */
    public enum Ausschluss {
        ERLEDIGT("Der Befund ist schon erledigt."),
        AKTIV_AUSGENUTZT("Die Lücke wird aktiv ausgenutzt (KEV); sie wird behoben, nicht quittiert."),
        AKTUALISIERBAR("Für den Befund gibt es ein Update; er wird aktualisiert, nicht quittiert."),
        FREMD("Befunde in mitgebrachter Software werden nicht über die Liste quittiert."),
        UNBEKANNT("Der Agent meldet nicht, was das Paket nutzt; der Befund lässt sich nicht über die Liste quittieren."),
        KATEGORIE("Befunde dieser Art werden nicht über die Liste quittiert.");

        private final String meldung;

        Ausschluss(String meldung) {
            this.meldung = meldung;
        }

        public String meldung() {
            return meldung;
        }
    }

    /** Kategorien, die sich über die Liste quittieren lassen. */
    private static final Set<String> QUITTIERBAR = Set.of("offen", "geringfuegig", "pro", "behebbar");

    /** Das Ergebnis des Einlesens: ob die Kopfzeile da war, und die Zeilen darunter. */
    public record Gelesen(boolean kopf, List<Zeile> zeilen) {
    }

    /** Eine Zeile der Antwort; fehler ist gesetzt, wenn sie sich nicht lesen ließ. */
    public record Zeile(int nummer, String text, String fehler, String kennung, String paket, List<Long> ids,
                        String grund) {
    }

    /**
     * Die Gruppen, die die Binärpakete des Befunds nutzen; null, wenn die Nutzung eines davon
     * nicht gemeldet ist.
     */
    public static Set<String> genutztVon(SchwachstellenDaten.Befund b, List<Nutzung> nutzung) {
        Set<String> out = new HashSet<>();
        for (Nutzung n : nutzung) {
            if (!b.paket().equals(n.quellpaket()) && !b.paket().equals(n.name())) continue;
            if (n.genutzt() == null) return null;
            for (String g : n.genutzt().trim().split("\\s+")) if (!g.isEmpty()) out.add(g);
        }
        return out;
    }

    /** Null, wenn der Befund auf die Liste darf; sonst der Grund, warum nicht. */
    public static Ausschluss ausschluss(SchwachstellenDaten.Befund b, Set<String> genutztVon, boolean aktualisierbar) {
        if (b.erledigtAm() != null) return Ausschluss.ERLEDIGT;
        if (b.kev()) return Ausschluss.AKTIV_AUSGENUTZT;
        if (aktualisierbar) return Ausschluss.AKTUALISIERBAR;
        if (!QUITTIERBAR.contains(b.kategorie())) return Ausschluss.KATEGORIE;
        if (!"debian".equals(b.quelle()) && !"ubuntu".equals(b.quelle())) return Ausschluss.FREMD;
        if (genutztVon == null) return Ausschluss.UNBEKANNT;
        return null;
    }

    /** Die Anleitung in der Datei, für den Menschen oder das Werkzeug, das sie prüft. */
    public static List<String> anleitung() {
        return List.of(
                "Jede Lücke unter luecken betrifft ein Distributionspaket auf den genannten Nodes.",
                "genutztVon nennt die Technologien, die das Paket nutzen; leer heißt: nichts auf dem Node nutzt es.",
                "Greift eine Lücke hier nicht, eine Zeile der Antwort: Kennung | Paket | Befund-IDs | Grund.",
                "Die Befund-IDs durch Komma getrennt; der Grund sagt, warum die Lücke hier nicht greift.",
                "Die Antwort beginnt mit der Zeile kastra-quittierung v1; Zeilen mit # sind Kommentare.",
                "Lücken, die greifen könnten, gehören nicht in die Antwort.");
    }

    /** Liest die eingefügte Antwort. */
    public static Gelesen lesen(String text) {
        boolean kopf = false;
        List<Zeile> zeilen = new ArrayList<>();
        String[] z = text.split("\\r?\\n", -1);
        for (int i = 0; i < z.length; i++) {
            String t = z[i].strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (!kopf) {
                // Alles vor der Kopfzeile (etwa Text eines Werkzeugs) wird übergangen.
                if (t.equalsIgnoreCase("kastra-quittierung v1")) kopf = true;
                continue;
            }
            zeilen.add(zeile(i + 1, t));
        }
        return new Gelesen(kopf, zeilen);
    }

    private static Zeile zeile(int nummer, String t) {
        String[] teile = t.split("\\|", 4);
        if (teile.length < 4) {
            return new Zeile(nummer, t, "Die Zeile hat nicht die Form Kennung | Paket | Befund-IDs | Grund.",
                    null, null, List.of(), null);
        }
        String kennung = teile[0].strip(), paket = teile[1].strip(), grund = teile[3].strip();
        List<Long> ids = new ArrayList<>();
        for (String id : teile[2].split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            try {
                ids.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                return new Zeile(nummer, t, "„" + id + "“ ist keine Befund-ID.", null, null, List.of(), null);
            }
        }
        if (kennung.isEmpty() || paket.isEmpty() || ids.isEmpty()) {
            return new Zeile(nummer, t, "Kennung, Paket und mindestens eine Befund-ID sind Pflicht.",
                    null, null, List.of(), null);
        }
        if (grund.isEmpty()) {
            return new Zeile(nummer, t, "Ohne Grund wird nichts quittiert.", null, null, List.of(), null);
        }
        if (grund.length() > 1000) grund = grund.substring(0, 1000);
        return new Zeile(nummer, t, null, kennung, paket, ids, grund);
    }

    private Pruefliste() {
    }
}
