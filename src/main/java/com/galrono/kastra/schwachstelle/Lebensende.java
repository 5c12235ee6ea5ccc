/*
 * Built-in end-of-support dates, used when the end-of-life source has no dated row for a branch
 * (not fetched yet, or the source lists the branch without a date). The dates are the end of
 * security support without paid extensions: PHP per php.net, Node.js per its release schedule,
 * Debian at the end of Debian LTS (the security tracker covers LTS), Ubuntu at the end of standard
 * support (ESM is Ubuntu Pro, reported separately). WildFly publishes no dates, so it has no
 * fallback. Keys are the branch names the callers use: 8.3, 20, 12, 24.04.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.util.Map;

/**
 * Hinterlegte Supportenden als Rückfall für die Lebensende-Quelle.
 */
public final class Lebensende {

    private static final Map<String, LocalDate> ENDE = Map.ofEntries(
            Map.entry("php/5.6", LocalDate.of(2018, 12, 31)),
            Map.entry("php/7.0", LocalDate.of(2019, 1, 10)),
            Map.entry("php/7.1", LocalDate.of(2019, 12, 1)),
            Map.entry("php/7.2", LocalDate.of(2020, 11, 30)),
            Map.entry("php/7.3", LocalDate.of(2021, 12, 6)),
            Map.entry("php/7.4", LocalDate.of(2022, 11, 28)),
            Map.entry("php/8.0", LocalDate.of(2023, 11, 26)),
            Map.entry("php/8.1", LocalDate.of(2025, 12, 31)),
            Map.entry("php/8.2", LocalDate.of(2026, 12, 31)),
            Map.entry("php/8.3", LocalDate.of(2027, 12, 31)),
            Map.entry("php/8.4", LocalDate.of(2028, 12, 31)),
            Map.entry("nodejs/8", LocalDate.of(2019, 12, 31)),
            Map.entry("nodejs/10", LocalDate.of(2021, 4, 30)),
            Map.entry("nodejs/11", LocalDate.of(2019, 6, 1)),
            Map.entry("nodejs/12", LocalDate.of(2022, 4, 30)),
            Map.entry("nodejs/13", LocalDate.of(2020, 6, 1)),
            Map.entry("nodejs/14", LocalDate.of(2023, 4, 30)),
            Map.entry("nodejs/15", LocalDate.of(2021, 6, 1)),
            Map.entry("nodejs/16", LocalDate.of(2023, 9, 11)),
            Map.entry("nodejs/17", LocalDate.of(2022, 6, 1)),
            Map.entry("nodejs/18", LocalDate.of(2025, 4, 30)),
            Map.entry("nodejs/19", LocalDate.of(2023, 6, 1)),
            Map.entry("nodejs/20", LocalDate.of(2026, 4, 30)),
            Map.entry("nodejs/21", LocalDate.of(2024, 6, 1)),
            Map.entry("nodejs/22", LocalDate.of(2027, 4, 30)),
            Map.entry("nodejs/23", LocalDate.of(2025, 6, 1)),
            Map.entry("nodejs/24", LocalDate.of(2028, 4, 30)),
            Map.entry("debian/8", LocalDate.of(2020, 6, 30)),
            Map.entry("debian/9", LocalDate.of(2022, 6, 30)),
            Map.entry("debian/10", LocalDate.of(2024, 6, 30)),
            Map.entry("debian/11", LocalDate.of(2026, 8, 31)),
            Map.entry("debian/12", LocalDate.of(2028, 6, 30)),
            Map.entry("ubuntu/14.04", LocalDate.of(2019, 4, 30)),
            Map.entry("ubuntu/16.04", LocalDate.of(2021, 4, 30)),
            Map.entry("ubuntu/18.04", LocalDate.of(2023, 5, 31)),
            Map.entry("ubuntu/20.04", LocalDate.of(2025, 5, 31)),
            Map.entry("ubuntu/22.04", LocalDate.of(2027, 4, 30)),
            Map.entry("ubuntu/22.10", LocalDate.of(2023, 7, 20)),
            Map.entry("ubuntu/23.04", LocalDate.of(2024, 1, 25)),
            Map.entry("ubuntu/23.10", LocalDate.of(2024, 7, 11)),
            Map.entry("ubuntu/24.04", LocalDate.of(2029, 4, 30)),
            Map.entry("ubuntu/24.10", LocalDate.of(2025, 7, 10)));

    private Lebensende() {
    }

    /** Das hinterlegte Supportende des Zweigs; null, wenn keines hinterlegt ist. */
    public static LocalDate rueckfall(String produkt, String zweig) {
        return ENDE.get(produkt + "/" + zweig);
    }
}
