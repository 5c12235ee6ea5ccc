/*
 * Types read from the further data sources besides the vulnerability feeds. Zweig is one branch
 * of a product as the end-of-life source lists it: its name (e.g. 8.3, 20, 12 or 24.04), the date
 * its support ends (null when the source gives none) and its latest version ("" when unknown);
 * SchwachstellenDaten.lebensendeSetzen stores them in schwachstelle_lebensende.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;

/**
 * Leser der weiteren Datenquellen.
 */
public final class WeitereLeser {

    /** Ein Zweig eines Produkts mit Supportende und neuester Fassung. */
    public record Zweig(String name, LocalDate ende, String aktuell) {
    }

    private WeitereLeser() {
    }
}
