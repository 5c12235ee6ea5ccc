/*
 * Reads and writes two report settings as text rows in the setting table: whether the visitors'
 * country is recorded, and the hourly attempt count at which an attack wave counts. Every read
 * queries the table again and falls back to a default when the row is missing, null or blank.
 * Writes use an upsert keyed on the setting name.
 */
package com.galrono.kastra.bericht;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Einstellungen für Berichte und den Alarm bei Angriffswellen, gespeichert in der Tabelle
 * setting.
 */
@Component
public class BerichtEinstellungen {

    static final String BESUCHER_LAND = "berichte.besucherLand";

    /** Vorgabe für die Zahl der Versuche je Stunde, ab der eine Angriffswelle gilt. */
    public static final int SCHWELLE_VORGABE = 500;

    private final JdbcTemplate jdbc;

    public BerichtEinstellungen(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Ob das Land der Besucher erfasst wird. Ohne Eintrag ist es eingeschaltet.
     */
    public boolean besucherLand() {
        // Only a stored "false", in any letter case, switches it off; any other text counts as on.
        return !"false".equalsIgnoreCase(wert(BESUCHER_LAND, "true"));
    }

    public void besucherLand(boolean an) {
        setzen(BESUCHER_LAND, String.valueOf(an));
    }

    /** Zahl der Versuche je Stunde, ab der die Angriffswelle gemeldet wird. */
    public int angriffswelleSchwelle() {
        try {
            // A stored "abc" and a stored "0" both yield 500: text that does not parse is caught
            // below, and values of zero or less are replaced here.
            int s = Integer.parseInt(wert(SCHWELLE, String.valueOf(SCHWELLE_VORGABE)).trim());
            return s > 0 ? s : SCHWELLE_VORGABE;
        } catch (NumberFormatException e) {
            return SCHWELLE_VORGABE;
        }
    }

    public void angriffswelleSchwelle(int schwelle) {
        setzen(SCHWELLE, String.valueOf(schwelle));
    }

    static final String SCHWELLE = "alert.angriffswelle.schwelle";

    private String wert(String key, String vorgabe) {
        List<String> w = jdbc.queryForList("SELECT value FROM setting WHERE key = ?", String.class, key);
        return w.isEmpty() || w.get(0) == null || w.get(0).isBlank() ? vorgabe : w.get(0);
    }

    private void setzen(String key, String value) {
        // The upsert keeps one row per key and sets updated_at on every write.
        jdbc.update(
            "INSERT INTO setting (key, value, updated_at) VALUES (?, ?, now()) "
            + "ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, updated_at = now()",
            key, value);
    }
}
