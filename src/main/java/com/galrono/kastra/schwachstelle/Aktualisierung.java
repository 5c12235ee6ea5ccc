/*
 * Decides which findings an update job can fix and turns chosen findings into the job's
 * arguments. A fixable finding (kategorie behebbar) of Debian/Ubuntu or PHP becomes the installed
 * dpkg binaries of its source package (apt-get install --only-upgrade), a Go finding the package
 * that ships the program, when apt offers a newer version of it, and a Node.js finding the major
 * to reinstall. Maven and Packagist findings (they come with a Kastra or WildFly update), and all
 * other categories, are not updatable. The package list is only asked for when a finding needs
 * it, because the supplier may load it from the database.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aktualisieren über die Paketverwaltung oder eine Neuinstallation von Node.js.
 */
public final class Aktualisierung {

    /** Ein Go-Befund heißt „Modul (Lieferpaket)“. */
    private static final Pattern LIEFERANT = Pattern.compile("\\(([^()]+)\\)\\s*$");

    private Aktualisierung() {
    }

    /** Ein Plan: apt-Pakete, neu einzuspielende Node.js-Majors und was übersprungen wurde. */
    public record Plan(List<String> pakete, List<String> nodejs, List<Uebersprungen> uebersprungen) {

        /** Nichts zu tun. */
        public boolean leer() {
            return pakete.isEmpty() && nodejs.isEmpty();
        }
    }

    /** Ein Befund, der nicht in den Plan kam, mit Grund. */
    public record Uebersprungen(Long id, String paket, String grund) {
    }

    /**
     * Das installierte dpkg-Paket, das einen Go-Fix liefern müsste ({@code paket}, null wenn nicht
     * installiert), und warum apt nichts einspielen kann ({@code grund}, null wenn apt eine andere
     * Fassung anbietet).
     */
    public record Lieferung(Bestand.Paket paket, String grund) {
    }

    /** Lässt sich der Befund mit einem Aktualisierungsauftrag beheben? */
    public static boolean aktualisierbar(SchwachstellenDaten.Befund b, Supplier<List<Bestand.Paket>> bestand) {
        return grund(b, bestand) == null;
    }

    /** Fasst die gewählten Befunde zu Paketnamen und Node.js-Majors zusammen. */
    public static Plan planen(List<SchwachstellenDaten.Befund> gewaehlt, List<Bestand.Paket> pakete) {
        TreeSet<String> namen = new TreeSet<>();
        TreeSet<String> majors = new TreeSet<>(Comparator.comparingInt(Aktualisierung::zahl)
                .thenComparing(Comparator.naturalOrder()));
        List<Uebersprungen> uebersprungen = new ArrayList<>();
        for (SchwachstellenDaten.Befund b : gewaehlt) {
            String grund = grund(b, () -> pakete);
            if (grund != null) {
                uebersprungen.add(new Uebersprungen(b.id(), b.paket(), grund));
                continue;
            }
            switch (b.quelle()) {
                case "nodejs" -> majors.add(b.paket().substring("nodejs-".length()));
                case "go" -> namen.add(lieferant(b.paket()));
                // Debian, Ubuntu and PHP: every installed binary of the source package. b.pakete()
                // is not used, since it is cut off after six names.
                default -> namen.addAll(binaries(b, pakete));
            }
        }
        return new Plan(List.copyOf(namen), List.copyOf(majors), uebersprungen);
    }

    /** Das Lieferpaket eines Go-Befunds („modul (paket)“), sonst leer. */
    public static String lieferant(String paket) {
        if (paket == null) return "";
        Matcher m = LIEFERANT.matcher(paket);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Was apt für das installierte Paket dieses Namens anbietet. */
    public static Lieferung lieferung(String paket, List<Bestand.Paket> bestand) {
        for (Bestand.Paket p : bestand) {
            if (!"dpkg".equals(p.art()) || paket == null || paket.isEmpty() || !paket.equals(p.name())) continue;
            if (p.kandidat() == null || p.kandidat().isEmpty()) {
                return new Lieferung(p, "apt bietet für " + paket + " keine Fassung an.");
            }
            if (p.kandidat().equals(p.fassung())) {
                return new Lieferung(p, "apt bietet für " + paket + " keine neuere Fassung als "
                        + p.fassung() + " an.");
            }
            return new Lieferung(p, null);
        }
        return new Lieferung(null, paket == null || paket.isEmpty()
                ? "Das Paket, das den Fix liefert, ist nicht bekannt."
                : paket + " ist auf diesem Node nicht als Paket installiert.");
    }

    /**
     * Kommen die installierten Pakete dieses Quellpakets aus keiner Paketquelle mehr (keine
     * Herkunft oder kein Kandidat)? Dann bietet apt nichts an.
     */
    public static boolean ohnePaketquelle(String quellpaket, List<Bestand.Paket> pakete) {
        boolean gefunden = false;
        for (Bestand.Paket p : pakete) {
            if (!"dpkg".equals(p.art()) || !quellpaket.equals(quelle(p))) continue;
            gefunden = true;
            boolean ohne = p.herkunft() == null || p.herkunft().isEmpty()
                    || p.kandidat() == null || p.kandidat().isEmpty();
            if (!ohne) return false;
        }
        return gefunden;
    }

    /** Warum der Befund nicht aktualisierbar ist; null, wenn er es ist. */
    private static String grund(SchwachstellenDaten.Befund b, Supplier<List<Bestand.Paket>> bestand) {
        if (!"behebbar".equals(b.kategorie())) {
            return "Nur behebbare Befunde lassen sich aktualisieren.";
        }
        String quelle = b.quelle() == null ? "" : b.quelle();
        return switch (quelle) {
            case "debian", "ubuntu" -> binaries(b, bestand.get()).isEmpty()
                    ? "Von " + b.paket() + " ist kein Paket installiert." : null;
            case "php" -> {
                List<Bestand.Paket> pakete = bestand.get();
                if (binaries(b, pakete).isEmpty()) yield "Von " + b.paket() + " ist kein Paket installiert.";
                yield ohnePaketquelle(b.paket(), pakete)
                        ? "PHP " + b.paket().replaceFirst("^php", "") + " stammt aus keiner Paketquelle mehr;"
                            + " apt hat nichts einzuspielen."
                        : null;
            }
            case "go" -> {
                String lieferant = lieferant(b.paket());
                if (lieferant.isEmpty()) yield "Das Paket, das den Fix liefert, ist nicht bekannt.";
                yield lieferung(lieferant, bestand.get()).grund();
            }
            case "nodejs" -> !b.paket().startsWith("nodejs-") || b.paket().length() == "nodejs-".length()
                    ? "Die Node.js-Linie ist nicht bekannt."
                    : b.fixFassung() == null || b.fixFassung().isBlank()
                    ? "Für diese Node.js-Linie gibt es keine Fassung mit dem Fix."
                    : null;
            case "maven" -> "Der Fix kommt mit einer WildFly-Fassung; sie wird unter Laufzeiten › WildFly gewählt.";
            case "packagist" -> "Kastra legt diese Fassung fest; der Fix kommt mit einem Kastra-Update.";
            default -> "Dieser Befund lässt sich nicht über die Paketverwaltung beheben.";
        };
    }

    /**
     * Die installierten dpkg-Pakete zum Quellpaket des Befunds, nach Namen. Kernel-Befunde führen
     * das Quellpaket so, wie Abgleich.kernelQuelle es ableitet (linux statt linux-signed-*).
     */
    private static List<String> binaries(SchwachstellenDaten.Befund b, List<Bestand.Paket> pakete) {
        boolean kernel = "kernel".equals(b.gruppe()) && !"php".equals(b.quelle());
        TreeSet<String> out = new TreeSet<>();
        for (Bestand.Paket p : pakete) {
            if (!"dpkg".equals(p.art())) continue;
            String qp = quelle(p);
            if (b.paket().equals(qp) || kernel && b.paket().equals(Abgleich.kernelQuelle(qp, b.quelle()))) {
                out.add(p.name());
            }
        }
        return List.copyOf(out);
    }

    /** Quellpaket eines dpkg-Pakets; ohne eigenes ist es das Paket selbst (wie in node_paket). */
    private static String quelle(Bestand.Paket p) {
        return p.quellpaket() == null || p.quellpaket().isEmpty() ? p.name() : p.quellpaket();
    }

    private static int zahl(String major) {
        try {
            return Integer.parseInt(major);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
