/*
 * Settings of the vulnerability check, stored as text rows in the setting table: the alarm mode,
 * the lowest urgency that alarms, the grace period, the maximum age of the source data and the
 * address of each source. The list of sources (QUELLEN) fixes their names and order; an address
 * stored as "" switches a source off, a missing row means its default address.
 */
package com.galrono.kastra.schwachstelle;

import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Einstellungen der Sicherheitsprüfung in der Tabelle setting.
 */
@Component
public class SchwachstellenEinstellungen {

    /** Eine Quelle mit Namen, Titel und Vorgabe-Adresse. */
    public record QuelleDef(String name, String titel, String vorgabe) {
    }

    /** Vorgaben zeigen auf den Feed-Ersatz dieser Maschine (stubs/feeds); echte Quellen setzt der Admin. */
    static final String FEEDS = "http://127.0.0.1:21590/";

    /** Die Quellen in der Reihenfolge der Oberfläche; die Namen sind die von schwachstelle_quelle. */
    public static final List<QuelleDef> QUELLEN = List.of(
            new QuelleDef("debian", "Debian Security Tracker", FEEDS + "debian.json"),
            new QuelleDef("ubuntu", "Ubuntu Security (OSV)", FEEDS + "ubuntu.json"),
            new QuelleDef("php", "PHP-Releases", FEEDS + "php.json"),
            new QuelleDef("nodejs", "Node.js Security WG", FEEDS + "nodejs-security-wg.zip"),
            new QuelleDef("nodejsfassungen", "Node.js-Fassungen", FEEDS + "nodejs-index.json"),
            new QuelleDef("packagist", "OSV Packagist", FEEDS + "packagist.zip"),
            new QuelleDef("maven", "OSV Maven", FEEDS + "maven.zip"),
            new QuelleDef("go", "OSV Go", FEEDS + "go.zip"),
            new QuelleDef("kev", "CISA Known Exploited Vulnerabilities",
                    FEEDS + "kev.json"),
            new QuelleDef("lebensende", "endoflife.date", FEEDS + "eol/"));

    /** Dringlichkeiten, die dringendste zuerst. */
    public static final List<String> STUFEN = List.of("kritisch", "hoch", "mittel", "niedrig");

    /** Alarm-Arten. */
    public static final Set<String> ALARM = Set.of("aus", "kev", "behebbar");

    private final JdbcTemplate jdbc;

    public SchwachstellenEinstellungen(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public String alarm() {
        String a = wert("schwachstellen.alarm");
        return a != null && ALARM.contains(a) ? a : "behebbar";
    }

    public String mindestdringlichkeit() {
        String m = wert("schwachstellen.mindestdringlichkeit");
        return m != null && STUFEN.contains(m) ? m : "hoch";
    }

    public int karenzStunden() {
        return zahl("schwachstellen.karenzStunden", 24);
    }

    public int datenHoechstalterStunden() {
        return zahl("schwachstellen.datenHoechstalterStunden", 72);
    }

    /** Adresse einer Quelle; "" heißt abgeschaltet, ohne Eintrag gilt die Vorgabe. */
    public String adresse(String name) {
        String a = wert("schwachstellen.quelle." + name);
        if (a != null) return a;
        return QUELLEN.stream().filter(q -> q.name().equals(name)).map(QuelleDef::vorgabe).findFirst().orElse("");
    }

    public void setzen(String key, String value) {
        jdbc.update("INSERT INTO setting (key, value, updated_at) VALUES (?, ?, now()) "
                + "ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, updated_at = now()", key, value);
    }

    private int zahl(String key, int vorgabe) {
        try {
            String w = wert(key);
            return w == null || w.isBlank() ? vorgabe : Integer.parseInt(w.trim());
        } catch (NumberFormatException e) {
            return vorgabe;
        }
    }

    /** Der gespeicherte Wert, null ohne Zeile. */
    private String wert(String key) {
        List<String> w = jdbc.queryForList("SELECT value FROM setting WHERE key = ?", String.class, key);
        return w.isEmpty() ? null : (w.get(0) == null ? "" : w.get(0));
    }
}
