/*
 * Builds scan exclusions from accepted malware findings. A finding counts only when it has a path,
 * a checksum and a virus name, and findings that agree on all three collapse into one, with
 * checksums trimmed and compared without regard to case. von returns the exclusions sorted so json
 * yields a stable form, while enthaelt and gleich compare single findings by the same key.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.MalwareFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ausnahmen für Suchläufe, gebildet aus bestätigten Fundstücken.
 */
public final class ScanAusnahmen {

    public static final int GRENZE = 2000;

    /** Eine Ausnahme: Pfad, Prüfsumme und Virus zusammen. */
    public record Ausnahme(String pfad, String sha256, String virus) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private ScanAusnahmen() {
    }

    /**
     * Bestätigte Fundstücke mit Pfad, Prüfsumme und Virus, je Ausnahme nur eines.
     */
    public static List<MalwareFinding> gueltige(Collection<MalwareFinding> funde) {
        // LinkedHashMap with putIfAbsent keeps the first finding for each key and the input order.
        Map<Ausnahme, MalwareFinding> je = new LinkedHashMap<>();
        for (MalwareFinding f : funde) {
            if (!f.isAccepted() || leer(f.getPath()) || leer(f.getSha256()) || leer(f.getVirus())) {
                continue;
            }
            // Gleiche Fundstücke ergeben nur eine Ausnahme.
            je.putIfAbsent(schluessel(f), f);
        }
        return List.copyOf(je.values());
    }

    /** Die Ausnahmen, sortiert. */
    public static List<Ausnahme> von(Collection<MalwareFinding> funde) {
        List<Ausnahme> liste = new ArrayList<>();
        for (MalwareFinding f : gueltige(funde)) {
            // The emitted checksum is only trimmed and keeps its case, while the key lowercases
            // it; of two findings that differ only in case, the first one's spelling is emitted.
            liste.add(new Ausnahme(f.getPath(), f.getSha256().trim(), f.getVirus()));
        }
        // Sorted by path, then checksum, then virus, so the same findings always give the same
        // order.
        liste.sort(Comparator.comparing(Ausnahme::pfad)
                .thenComparing(Ausnahme::sha256)
                .thenComparing(Ausnahme::virus));
        return List.copyOf(liste);
    }

    /** Ob das Fundstück einer gültigen Ausnahme entspricht. */
    public static boolean enthaelt(Collection<MalwareFinding> funde, MalwareFinding fund) {
        // A finding without path, checksum or virus never matches, even if an equal-looking
        // exclusion exists.
        if (leer(fund.getPath()) || leer(fund.getSha256()) || leer(fund.getVirus())) {
            return false;
        }
        Ausnahme gesucht = schluessel(fund);
        // Rebuilds the valid set on every call, so each lookup walks all of funde.
        return gueltige(funde).stream().anyMatch(f -> schluessel(f).equals(gesucht));
    }

    /**
     * Ob zwei Fundstücke dieselbe Ausnahme ergeben; ohne Prüfsumme nie.
     */
    public static boolean gleich(MalwareFinding a, MalwareFinding b) {
        // Unlike enthaelt, only the checksum must be present here; blank paths or virus names
        // still compare through the key.
        if (leer(a.getSha256()) || leer(b.getSha256())) {
            return false;
        }
        return schluessel(a).equals(schluessel(b));
    }

    /** Die Ausnahmen als JSON; leer, wenn es keine gibt. */
    public static String json(List<Ausnahme> liste) {
        // No exclusions yield an empty string rather than JSON with an empty list.
        if (liste.isEmpty()) {
            return "";
        }
        try {
            // The list is wrapped in an object under the key ausnahmen.
            return JSON.writeValueAsString(Map.of("ausnahmen", liste));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Ausnahme schluessel(MalwareFinding f) {
        return new Ausnahme(f.getPath(), f.getSha256().trim().toLowerCase(Locale.ROOT), f.getVirus());
    }

    private static boolean leer(String s) {
        return s == null || s.isBlank();
    }
}
