/*
 * Holder of the types that describe a node's package inventory and the findings made from it:
 * Paket (one dpkg package or one piece of software outside the package manager, a row of
 * node_paket), Luecke (a gap the inventory reports itself), Node (the inventory head with its
 * packages and gaps), BefundNeu (a finding as Abgleich produces it, keyed by kategorie, paket and
 * kennung like the unique key of schwachstelle_befund), Wissen (what the sources know, supplied by
 * SchwachstellenDaten.wissen) and the display titles of the package groups.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Paketbestand eines Nodes und die Befunde daraus.
 */
public final class Bestand {

    /** Anzeigenamen der Paketgruppen; unbekannte Gruppen zeigen ihren Schlüssel. */
    public static final Map<String, String> GRUPPEN_TITEL = Map.of(
            "system", "System",
            "kernel", "Kernel",
            "php", "PHP",
            "nodejs", "Node.js",
            "phpmyadmin", "phpMyAdmin",
            "roundcube", "Roundcube",
            "wildfly", "WildFly");

    private Bestand() {
    }

    /**
     * Ein Paket des Bestands. {@code art} ist dpkg oder fremd; bei dpkg sagt {@code abgleich},
     * gegen welche Quelle verglichen wird (debian, ubuntu, php, keiner), bei fremd
     * {@code oekosystem}. {@code enthaltenIn} nennt das Programm, das eine Bibliothek mitbringt;
     * {@code goPakete} die eingebauten Go-Pakete, null wenn unbekannt.
     */
    public record Paket(String art, String name, String arch, String pfad, String fassung, String quellpaket,
                        String quellfassung, String herkunft, String archiv, boolean herkunftGeschaetzt,
                        String abgleich, String kandidat, String gruppe, String oekosystem, String enthaltenIn,
                        String goPakete) {

        /** Ein dpkg-Paket: nichts mitgebracht, Go-Pakete unbekannt. */
        public Paket(String art, String name, String arch, String pfad, String fassung, String quellpaket,
                     String quellfassung, String herkunft, String archiv, boolean herkunftGeschaetzt,
                     String abgleich, String kandidat, String gruppe, String oekosystem) {
            this(art, name, arch, pfad, fassung, quellpaket, quellfassung, herkunft, archiv, herkunftGeschaetzt,
                    abgleich, kandidat, gruppe, oekosystem, "", null);
        }

        /** Eine Bibliothek, die ein anderes Programm oder Paket mitbringt. */
        public boolean mitgebracht() {
            return enthaltenIn != null && !enthaltenIn.isEmpty();
        }

        /**
         * Enthält die Fundstelle eines der Go-Pakete? Ohne genannte Pakete oder ohne Kenntnis der
         * eingebauten gilt sie vorsichtshalber als betroffen.
         */
        public boolean enthaeltEines(String importe) {
            if (importe == null || importe.isBlank() || goPakete == null) return true;
            Set<String> drin = Set.copyOf(List.of(goPakete.isBlank() ? new String[0] : goPakete.trim().split("\\s+")));
            for (String i : importe.trim().split("\\s+")) {
                if (drin.contains(i)) return true;
            }
            return false;
        }
    }

    /** Eine Lücke, die die Erhebung selbst meldet (Datei ohne Paket, unbekannte Software). */
    public record Luecke(String pfad, String art, String unit, String hinweis) {
    }

    /** Der Bestand eines Nodes, wie er zuletzt gelesen wurde. */
    public record Node(long serverId, String osId, String versionId, String codename, String kernelLaufend,
                       String kernelPaket, boolean imContainer, boolean neustartNoetig, List<Paket> pakete,
                       List<Luecke> luecken) {
    }

    /** Ein Befund aus dem Abgleich, noch ohne Id. */
    public record BefundNeu(String kategorie, String gruppe, String paket, String pakete, String fassung,
                            String fixFassung, String kennung, String quelle, String dringlichkeit, boolean kev,
                            boolean automatisch, String hinweis, String verweis) {

        /** Schlüssel wie die Eindeutigkeit in schwachstelle_befund (ohne Server). */
        public String schluessel() {
            return kategorie + "\0" + paket + "\0" + kennung;
        }
    }

    /** Was die Quellen wissen. */
    public interface Wissen {

        /** Einträge der Quelle im Bereich zu diesen Paketen. */
        List<Eintrag> eintraege(String quelle, String bereich, Collection<String> pakete);

        /** Liegen für den Bereich Daten der Quelle vor? */
        boolean bekannt(String quelle, String bereich);

        /** Ist die Lücke als aktiv ausgenutzt gelistet (KEV)? */
        boolean kev(String kennung);

        /** Lebensende eines Produktzweigs, falls bekannt. */
        Optional<LocalDate> lebensende(String produkt, String zweig);
    }
}
