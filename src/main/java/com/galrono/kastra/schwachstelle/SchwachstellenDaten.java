/*
 * Persists vulnerability-source data, per-node inventory and findings in PostgreSQL through a
 * JdbcTemplate. A source import has a fixed order: draw an id with neueImportId, write rows under
 * it with eintraegeSchreiben, then either umschalten, which moves the source's import_id pointer
 * and deletes every other set, or importVerwerfen. Readers such as eintraegeFuer join on that
 * pointer, so half-written sets stay invisible. Node inventory flows through faellig, then
 * bestandSpeichern or bestandFehler, and is read back by node, pakete and the package queries.
 * wissen bundles KEV, end-of-life and source state for a check run, and befundeSchreiben merges
 * that run's findings into schwachstelle_befund.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Schwachstellen-Datenhaltung: die Stände aller Quellen (Eintragsmenge,
 * Abrufzeit, Fehlerstand), die Einträge der Quellen, der gelesene Bestand der
 * Nodes und der fortlaufende Befundbestand.
 *
 * <p>Je Quelle wird eine neue Eintragsmenge unter einer neuen
 * {@code import_id} geschrieben und erst über den Zeiger umgeschaltet, wenn
 * sie vollständig ist — ein fehlgeschlagener Bezug lässt den bisherigen Stand
 * stehen. Listen von Werten werden als Feldliste ({@code ANY}) übergeben.
 */
@Repository
public class SchwachstellenDaten {

    /** Zeilen je Stapel beim Schreiben. */
    private static final int BUENDEL = 2000;

    private final JdbcTemplate jdbc;
    /**
     * Used only by node() to parse the stored luecken column; writing uses JsonNode.toString
     * instead.
     */
    private final ObjectMapper json = new ObjectMapper();

    public SchwachstellenDaten(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // === Quellenstände ===

    @Transactional(readOnly = true)
    public Map<String, QuelleStand> quellen() {
        // LinkedHashMap keeps the ORDER BY name order for callers that iterate the map.
        Map<String, QuelleStand> out = new LinkedHashMap<>();
        // The lambda is a RowCallbackHandler called once per row; null timestamps come back as
        // null Instants through zeit.
        jdbc.query("SELECT * FROM schwachstelle_quelle ORDER BY name", rs -> {
            // getInt and getLong return 0 for SQL NULL, so a source whose row was only created by
            // quelleFehler shows eintraege 0 and importId 0, which bekannt in wissen treats as not
            // known.
            out.put(rs.getString("name"), new QuelleStand(
                    rs.getString("name"), rs.getString("bedarf"),
                    zeit(rs, "abgerufen_am"), zeit(rs, "stand_am"),
                    rs.getString("fehler"), rs.getString("fehler_detail"),
                    rs.getInt("eintraege"), rs.getInt("unverstanden"),
                    rs.getLong("import_id")));
        });
        return out;
    }

    /** Nur Abrufzeit und Fehlerstand der Quelle; der Bezugszeiger bleibt stehen. */
    @Transactional
    public void quelleFehler(String quelle, String fehler, String detail) {
        // Upsert: a first failure creates a row with only name, time and error; on conflict,
        // bedarf, stand_am, counts and import_id are left untouched, so the last good entry set
        // stays in force.
        jdbc.update("INSERT INTO schwachstelle_quelle (name, abgerufen_am, fehler, fehler_detail) "
                + "VALUES (?, now(), ?, ?) ON CONFLICT (name) DO UPDATE SET "
                + "abgerufen_am = now(), fehler = EXCLUDED.fehler, fehler_detail = EXCLUDED.fehler_detail",
                quelle, fehler, detail);
    }

    /** Die Quelle ist unverändert — der bisherige Stand gilt erneut. */
    @Transactional
    public void quelleUnveraendert(String quelle) {
        // Plain UPDATE, so a source without a row is not created here; stand_am moves to now,
        // counting the unchanged set as current again.
        jdbc.update("UPDATE schwachstelle_quelle SET abgerufen_am = now(), stand_am = now(), "
                + "fehler = NULL, fehler_detail = NULL WHERE name = ?", quelle);
    }

    /**
     * Die Quelle wird diesmal nicht abgerufen: nur der Bedarf wird
     * fortgeschrieben und der Fehlerstand gelöscht, der Bezugszeiger bleibt
     * stehen.
     */
    @Transactional
    public void quelleRuht(String quelle, String bedarf) {
        // Only name and bedarf are written; abgerufen_am and stand_am keep their values, or stay
        // null on a new row, so a resting source does not look freshly fetched.
        jdbc.update("INSERT INTO schwachstelle_quelle (name, bedarf) VALUES (?, ?) "
                + "ON CONFLICT (name) DO UPDATE SET bedarf = EXCLUDED.bedarf, "
                + "fehler = NULL, fehler_detail = NULL", quelle, bedarf);
    }

    // === Bezug ===

    public long neueImportId() {
        // Each call draws a fresh sequence value, so the rows of one import can be told apart from
        // all older sets of the same source by import_id alone.
        Long id = jdbc.queryForObject("SELECT nextval('schwachstelle_import_seq')", Long.class);
        // A null result maps to 0, the same value a source row without import_id reads as; bekannt
        // treats 0 as having no valid set.
        return id == null ? 0 : id;
    }

    /** Schreibt die geparste Eintragsmenge der neuen {@code import_id}. */
    public void eintraegeSchreiben(String quelle, long importId, List<Eintrag> eintraege) {
        // Writes in slices of BUENDEL rows; for example, 4500 entries become batches of 2000, 2000
        // and 500. Without a caller transaction, slices already sent stay in the table if a later
        // one fails, and importVerwerfen removes them by import_id.
        for (int i = 0; i < eintraege.size(); i += BUENDEL) {
            // subList is a view on eintraege; Math.min cuts the last slice at the end of the list.
            List<Eintrag> teil = eintraege.subList(i, Math.min(eintraege.size(), i + BUENDEL));
            // These rows stay invisible to eintraegeFuer until umschalten points the source at
            // this importId, because readers join on q.import_id.
            jdbc.batchUpdate("INSERT INTO schwachstelle_eintrag (quelle, import_id, bereich, paket, "
                    + "kennung, status, fix_fassung, betroffen, dringlichkeit, sicherheitsquelle, "
                    + "verweis, importe) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    teil, teil.size(), (ps, e) -> {
                        ps.setString(1, quelle);
                        ps.setLong(2, importId);
                        ps.setString(3, e.bereich());
                        ps.setString(4, e.paket());
                        ps.setString(5, e.kennung());
                        ps.setString(6, e.status());
                        ps.setString(7, e.fixFassung());
                        ps.setString(8, e.betroffen());
                        ps.setString(9, e.dringlichkeit());
                        ps.setBoolean(10, e.sicherheitsquelle());
                        ps.setString(11, e.verweis());
                        // A null importe is stored as an empty string rather than SQL NULL.
                        ps.setString(12, e.importe() == null ? "" : e.importe());
                    });
        }
    }

    /** Schaltet auf die neue Eintragsmenge um und verwirft die alte. */
    @Transactional
    public void umschalten(String quelle, long importId, String bedarf, int eintraege,
                           int unverstanden) {
        // One upsert sets the pointer, the counts, bedarf and both timestamps, and clears the
        // error, so after commit readers see the new set in full.
        jdbc.update("INSERT INTO schwachstelle_quelle (name, bedarf, abgerufen_am, stand_am, "
                + "eintraege, unverstanden, import_id) VALUES (?, ?, now(), now(), ?, ?, ?) "
                + "ON CONFLICT (name) DO UPDATE SET bedarf = EXCLUDED.bedarf, "
                + "abgerufen_am = now(), stand_am = now(), fehler = NULL, fehler_detail = NULL, "
                + "eintraege = EXCLUDED.eintraege, unverstanden = EXCLUDED.unverstanden, "
                + "import_id = EXCLUDED.import_id",
                quelle, bedarf, eintraege, unverstanden, importId);
        // Runs in the same transaction as the pointer update and removes every other import of
        // this source, including leftover rows of earlier imports that were never discarded.
        jdbc.update("DELETE FROM schwachstelle_eintrag WHERE quelle = ? AND import_id <> ?",
                quelle, importId);
    }

    /** Verwirft den soeben geschriebenen, nicht übernommenen Stand dieses Bezugs. */
    public void importVerwerfen(String quelle, long importId) {
        // Deletes only the rows of this import, leaving the set under the source pointer
        // untouched. Called after umschalten with the same id, it would remove the set that has
        // just become valid.
        jdbc.update("DELETE FROM schwachstelle_eintrag WHERE quelle = ? AND import_id = ?",
                quelle, importId);
    }

    /** Beschreibungs-Cache je Kennung (Beschreibung, CVSS) — angereichert, nie gelöscht. */
    public void cveTexte(Map<String, String[]> texte) {
        // Each map value is a two-element array: index 0 is the description, index 1 is the CVSS
        // as decimal text or null. The entries are copied into a list so they can be cut into
        // slices of BUENDEL.
        List<Map.Entry<String, String[]>> liste = new ArrayList<>(texte.entrySet());
        for (int i = 0; i < liste.size(); i += BUENDEL) {
            List<Map.Entry<String, String[]>> teil = liste.subList(i, Math.min(liste.size(), i + BUENDEL));
            // On conflict the description is always replaced, even with null, while cvss keeps the
            // stored score when the new one is NULL; geaendert_am is set explicitly only on
            // update.
            jdbc.batchUpdate("INSERT INTO schwachstelle_cve (kennung, beschreibung, cvss) VALUES (?, ?, ?) "
                    + "ON CONFLICT (kennung) DO UPDATE SET beschreibung = EXCLUDED.beschreibung, "
                    + "cvss = COALESCE(EXCLUDED.cvss, schwachstelle_cve.cvss), geaendert_am = now()",
                    teil, teil.size(), (ps, e) -> {
                        ps.setString(1, e.getKey());
                        ps.setString(2, e.getValue()[0]);
                        // A missing score is sent as a typed SQL NULL so that the COALESCE in the
                        // statement can keep an earlier value.
                        if (e.getValue()[1] == null) {
                            ps.setNull(3, java.sql.Types.NUMERIC);
                        } else {
                            // new BigDecimal throws NumberFormatException on text that is not a
                            // decimal number, which aborts the running batch.
                            ps.setBigDecimal(3, new java.math.BigDecimal(e.getValue()[1]));
                        }
                    });
        }
    }

    /**
     * KEV-Listung: die genannten Kennungen werden mit ihrem Datum gesetzt,
     * bei allen anderen wird die Listung gelöscht.
     */
    @Transactional
    public void kevSetzen(Map<String, java.time.LocalDate> kev) {
        // batchUpdate with batch size BUENDEL slices the list internally, so no manual loop is
        // needed here.
        List<Map.Entry<String, java.time.LocalDate>> liste = new ArrayList<>(kev.entrySet());
        // Creates cache rows for KEV ids not yet described; beschreibung and cvss of existing rows
        // are left as they are.
        jdbc.batchUpdate("INSERT INTO schwachstelle_cve (kennung, kev, kev_seit) VALUES (?, TRUE, ?) "
                + "ON CONFLICT (kennung) DO UPDATE SET kev = TRUE, kev_seit = EXCLUDED.kev_seit",
                liste, BUENDEL, (ps, e) -> {
                    ps.setString(1, e.getKey());
                    // The LocalDate is passed directly through setObject and relies on the
                    // driver's java.time support.
                    ps.setObject(2, e.getValue());
                });
        // Runs after the inserts in the same transaction: every flagged row whose kennung is not
        // in the map loses its listing, so the map must be the complete list rather than a delta.
        jdbc.update(con -> {
            var ps = con.prepareStatement("UPDATE schwachstelle_cve SET kev = FALSE, kev_seit = NULL "
                    + "WHERE kev AND NOT (kennung = ANY (?))");
            // The ids are bound as one text array for ANY. An empty map gives an empty array, for
            // which the NOT ANY condition holds on every row, clearing all KEV flags.
            ps.setArray(1, con.createArrayOf("text", kev.keySet().toArray()));
            return ps;
        });
    }

    /**
     * Lebensende: je Produkt werden alle bisherigen Zweige gelöscht und die
     * gelesenen Zweige (auch solche ohne Datum) neu gesetzt.
     */
    @Transactional
    public void lebensendeSetzen(String produkt, List<WeitereLeser.Zweig> zweige) {
        // Delete and insert share one transaction, so readers never see the product without
        // branches in between; branches missing from the new list disappear.
        jdbc.update("DELETE FROM schwachstelle_lebensende WHERE produkt = ?", produkt);
        jdbc.batchUpdate("INSERT INTO schwachstelle_lebensende (produkt, zweig, ende, aktuell) "
                + "VALUES (?, ?, ?, ?)", zweige, BUENDEL, (ps, z) -> {
                    ps.setString(1, produkt);
                    ps.setString(2, z.name());
                    // ende may be null; wissen skips such rows, and its lebensende then falls back
                    // to Lebensende.rueckfall.
                    ps.setObject(3, z.ende());
                    // A null aktuell is stored as an empty string.
                    ps.setString(4, z.aktuell() == null ? "" : z.aktuell());
                });
    }

    /** Der Wissensstand für einen Prüflauf; Einträge werden je Anfrage gelesen. */
    @Transactional(readOnly = true)
    public Bestand.Wissen wissen() {
        // KEV ids, end-of-life dates and source states are read once here and captured by the
        // returned object; only eintraege reads the tables again at each call.
        Set<String> kev = new java.util.HashSet<>(jdbc.queryForList(
                "SELECT kennung FROM schwachstelle_cve WHERE kev", String.class));
        // The key joins product and branch with '/', the same form lebensende builds for lookup;
        // for example, produkt a with zweig 1 becomes "a/1".
        Map<String, java.time.LocalDate> ende = new HashMap<>();
        jdbc.query("SELECT produkt, zweig, ende FROM schwachstelle_lebensende "
                + "WHERE ende IS NOT NULL",
                (RowCallbackHandler) rs -> ende.put(rs.getString("produkt") + "/" + rs.getString("zweig"),
                        rs.getObject("ende", java.time.LocalDate.class)));
        // The source states come from quellen, whose query runs inside this method's read-only
        // transaction.
        Map<String, QuelleStand> stand = quellen();
        return new Bestand.Wissen() {
            // Reads the live tables through eintraegeFuer, so entries follow a switch made after
            // wissen was built, while bekannt still answers from the snapshot.
            public List<Eintrag> eintraege(String quelle, String bereich, Collection<String> pakete) {
                return eintraegeFuer(quelle, bereich, pakete);
            }

            public boolean bekannt(String quelle, String bereich) {
                QuelleStand q = stand.get(quelle);
                // A source counts as known for a bereich only if it once completed (standAm set),
                // points at a real import (non-zero id) and lists the bereich in its bedarf.
                return q != null && q.standAm() != null && q.importId() != 0
                        && bedarfEnthaelt(q.bedarf(), bereich);
            }

            public boolean kev(String kennung) {
                return kev.contains(kennung);
            }

            public Optional<java.time.LocalDate> lebensende(String produkt, String zweig) {
                java.time.LocalDate d = ende.get(produkt + "/" + zweig);
                // When the table has no dated row, Lebensende.rueckfall is consulted; the Optional
                // is empty only if that also yields null.
                return Optional.ofNullable(d != null ? d : Lebensende.rueckfall(produkt, zweig));
            }
        };
    }

    /** Ist der Bereich im Bedarf? Maßgeblich ist die Kommaliste vor dem ersten ';'. */
    static boolean bedarfEnthaelt(String bedarf, String bereich) {
        // A null or empty bedarf covers no bereich.
        if (bedarf == null || bedarf.isEmpty()) {
            return false;
        }
        // Only text before the first ';' counts. For example, with bedarf "a,b;x", bereich "b"
        // matches the list [a, b] and gives true, while "x" gives false.
        int semikolon = bedarf.indexOf(';');
        String bereiche = semikolon < 0 ? bedarf : bedarf.substring(0, semikolon);
        // Each comma part must match exactly, without trimming: "a, b" yields " b", which does not
        // match "b".
        return java.util.Arrays.asList(bereiche.split(",")).contains(bereich);
    }

    /**
     * Einträge der gültigen Eintragsmenge einer Quelle zu den Paketen — die
     * Pakete als Feldliste, nie als String-Literal im Statement.
     */
    List<Eintrag> eintraegeFuer(String quelle, String bereich, Collection<String> pakete) {
        // An empty package collection returns an immutable empty list without running a query.
        if (pakete.isEmpty()) {
            return List.of();
        }
        return jdbc.query(con -> {
            // The join on q.import_id limits results to the set the source pointer names, so rows
            // of an import still being written, or already superseded, are excluded.
            var ps = con.prepareStatement("SELECT e.* FROM schwachstelle_eintrag e "
                    + "JOIN schwachstelle_quelle q ON q.name = e.quelle AND q.import_id = e.import_id "
                    + "WHERE e.quelle = ? AND e.bereich = ? AND e.paket = ANY (?)");
            ps.setString(1, quelle);
            ps.setString(2, bereich);
            // All packages are bound as one text array and matched with ANY.
            ps.setArray(3, con.createArrayOf("text", pakete.toArray()));
            return ps;
        }, (rs, i) -> new Eintrag(rs.getString("bereich"), rs.getString("paket"),
                rs.getString("kennung"), rs.getString("status"), rs.getString("fix_fassung"),
                rs.getString("betroffen"), rs.getString("dringlichkeit"),
                rs.getBoolean("sicherheitsquelle"), rs.getString("verweis"),
                rs.getString("importe")));
    }

    /** Codenamen je {@code os_id}. */
    @Transactional(readOnly = true)
    public Map<String, Set<String>> codenames() {
        // TreeMap and TreeSet sort the os_ids and their codenames; rows with an empty codename are
        // excluded in SQL.
        Map<String, Set<String>> out = new TreeMap<>();
        jdbc.query("SELECT DISTINCT os_id, codename FROM node_bestand WHERE codename <> ''",
                (RowCallbackHandler) rs -> out.computeIfAbsent(rs.getString("os_id"), k -> new TreeSet<>())
                        .add(rs.getString("codename")));
        return out;
    }

    /** Distributions-Schlüssel aus {@code os_id} und {@code version_id} ("os_id/version_id"). */
    @Transactional(readOnly = true)
    public Set<String> distributionen() {
        // The key is built in SQL with ||, and rows with either part empty are skipped, so every
        // key has both parts; for example, os_id x with version_id 1 becomes "x/1".
        return new java.util.TreeSet<>(jdbc.queryForList(
                "SELECT DISTINCT os_id || '/' || version_id FROM node_bestand "
                        + "WHERE os_id <> '' AND version_id <> ''", String.class));
    }

    /** Quellpakete des dpkg-Bestands zu einem Abgleich und einer Gruppe. */
    @Transactional(readOnly = true)
    public Set<String> quellpakete(String abgleich, String gruppe) {
        // Only dpkg rows of the given abgleich and gruppe count, across all nodes; the names come
        // back distinct and sorted.
        return new java.util.TreeSet<>(jdbc.queryForList(
                "SELECT DISTINCT quellpaket FROM node_paket WHERE art = 'dpkg' AND abgleich = ? AND gruppe = ?",
                String.class, abgleich, gruppe));
    }

    /** PHP-Zweige aus den Quellpaketnamen des Abgleichs 'php' (ohne Präfix "php"). */
    @Transactional(readOnly = true)
    public Set<String> phpZweige() {
        Set<String> out = new TreeSet<>();
        for (String qp : jdbc.queryForList(
                "SELECT DISTINCT quellpaket FROM node_paket "
                        + "WHERE art = 'dpkg' AND abgleich = 'php'", String.class)) {
            // replaceFirst with "^php" removes only a leading "php"; for example, "php8.2" becomes
            // "8.2", and names without the prefix are added unchanged.
            out.add(qp.replaceFirst("^php", ""));
        }
        return out;
    }

    /** Namen der Fremdpakete eines Ökosystems. */
    @Transactional(readOnly = true)
    public Set<String> fremd(String oekosystem) {
        // Only 'fremd' rows count, across all nodes, and the ecosystem must match exactly.
        return new TreeSet<>(jdbc.queryForList(
                "SELECT DISTINCT name FROM node_paket "
                        + "WHERE art = 'fremd' AND oekosystem = ?", String.class, oekosystem));
    }

    /** Vermerkt die vom Agenten gemeldete Kennung des Paket-Stands, sofern sie sich geändert hat. */
    public void kennungGemeldet(long serverId, String kennung) {
        // The WHERE on the conflict branch skips the update when the value is unchanged; a first
        // report creates a row carrying only server_id and this kennung, which faellig treats as
        // never read.
        jdbc.update("INSERT INTO node_bestand (server_id, gemeldete_kennung) VALUES (?, ?) "
                + "ON CONFLICT (server_id) DO UPDATE SET gemeldete_kennung = EXCLUDED.gemeldete_kennung "
                + "WHERE node_bestand.gemeldete_kennung <> EXCLUDED.gemeldete_kennung",
                serverId, kennung);
    }

    // === Bestandsdaten ===

    /**
     * Welche Nodes der Lauf erneut lesen muss. Ein Node ohne Bestandszeile ist
     * fällig. Wurde er nie gelesen, ist er fällig, wenn noch kein Versuch
     * vermerkt ist oder der letzte über eine Stunde zurückliegt. Ohne gemeldete
     * Kennung entscheidet das Alter des gelesenen Stands gegen
     * {@code hoechstalter}; sonst ist er fällig, wenn die gemeldete Kennung von
     * der gelesenen abweicht und der letzte Versuch über zehn Minuten
     * zurückliegt.
     */
    @Transactional(readOnly = true)
    public List<Long> faellig(List<Long> kandidaten, java.time.Instant hoechstalter) {
        // An empty candidate list returns without a query.
        if (kandidaten.isEmpty()) {
            return List.of();
        }
        // Every candidate starts as due, so ids without a node_bestand row keep true.
        // LinkedHashMap keeps the candidate order for the result.
        Map<Long, Boolean> faellig = new java.util.LinkedHashMap<>();
        for (Long id : kandidaten) {
            faellig.put(id, true);
        }
        jdbc.query(con -> {
            var ps = con.prepareStatement(
                    "SELECT server_id, gemeldete_kennung, gelesene_kennung, gelesen_am, versucht_am "
                            + "FROM node_bestand WHERE server_id = ANY (?)");
            // The candidate ids are bound as one bigint array.
            ps.setArray(1, con.createArrayOf("bigint", kandidaten.toArray()));
            return ps;
        }, rs -> {
            java.time.Instant gelesen = zeit(rs, "gelesen_am");
            java.time.Instant versucht = zeit(rs, "versucht_am");
            String gemeldet = rs.getString("gemeldete_kennung");
            boolean neu;
            // Never read successfully: due if never tried or last tried over 3600 s ago, so a
            // failing node is retried at most hourly.
            if (gelesen == null) {
                neu = versucht == null
                        || versucht.isBefore(java.time.Instant.now().minusSeconds(3600));
            } else if (gemeldet.isEmpty()) {
                neu = gelesen.isBefore(hoechstalter);
            } else {
                // Due when the reported kennung differs from the read one and the last attempt is
                // older than 600 s. For example, with a mismatch and an attempt five minutes ago,
                // the node is not due; eleven minutes ago, it is.
                neu = !gemeldet.equals(rs.getString("gelesene_kennung"))
                        && (versucht == null
                                || versucht.isBefore(java.time.Instant.now().minusSeconds(600)));
            }
            // Overwrites the initial true with the decision for this row.
            faellig.put(rs.getLong("server_id"), neu);
        });
        // Keeps only the ids marked true, in candidate order.
        return faellig.entrySet().stream()
                .filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
    }

    /**
     * Ein fehlgeschlagenes Lesen: den Versuch und womit er scheiterte
     * vermerken, den zuletzt gelesenen Stand aber lassen.
     */
    @Transactional
    public void bestandFehler(long serverId, String fehler, boolean agentZuAlt) {
        // Touches only versucht_am, fehler and agent_zu_alt; gelesen_am and the package rows stay,
        // so node() still returns the last good inventory, and the retry timers in faellig count
        // from this versucht_am.
        jdbc.update("INSERT INTO node_bestand (server_id, versucht_am, fehler, agent_zu_alt) "
                + "VALUES (?, now(), ?, ?) ON CONFLICT (server_id) DO UPDATE SET "
                + "versucht_am = now(), fehler = EXCLUDED.fehler, "
                + "agent_zu_alt = EXCLUDED.agent_zu_alt",
                serverId, fehler, agentZuAlt);
    }

    /** Ersetzt den gelesenen Bestand eines Nodes vollständig. */
    @Transactional
    public void bestandSpeichern(long serverId, JsonNode daten) {
        // path never returns null: a missing "system" gives a missing node whose asText and
        // asBoolean defaults apply, so an empty payload stores empty strings and false.
        JsonNode s = daten.path("system");
        // One upsert sets both read and attempt time and clears fehler and agent_zu_alt.
        // listen_alter_stunden is NULL when the field is absent and -1 when it is present but not
        // readable as a number. The jsonb columns receive text that SQL casts.
        jdbc.update("INSERT INTO node_bestand (server_id, gelesene_kennung, gelesen_am, "
                + "versucht_am, fehler, agent_zu_alt, os_id, version_id, codename, "
                + "kernel_laufend, kernel_paket, im_container, neustart_noetig, "
                + "listen_alter_stunden, quellen, gruppen, laufzeit, luecken, meldungen) "
                + "VALUES (?, ?, now(), now(), NULL, FALSE, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?::jsonb, ?::jsonb, ?::jsonb, ?::jsonb, ?::jsonb) "
                + "ON CONFLICT (server_id) DO UPDATE SET gelesene_kennung = EXCLUDED.gelesene_kennung, "
                + "gelesen_am = now(), versucht_am = now(), fehler = NULL, agent_zu_alt = FALSE, "
                + "os_id = EXCLUDED.os_id, version_id = EXCLUDED.version_id, "
                + "codename = EXCLUDED.codename, kernel_laufend = EXCLUDED.kernel_laufend, "
                + "kernel_paket = EXCLUDED.kernel_paket, im_container = EXCLUDED.im_container, "
                + "neustart_noetig = EXCLUDED.neustart_noetig, "
                + "listen_alter_stunden = EXCLUDED.listen_alter_stunden, "
                + "quellen = EXCLUDED.quellen, gruppen = EXCLUDED.gruppen, "
                + "laufzeit = EXCLUDED.laufzeit, luecken = EXCLUDED.luecken, "
                + "meldungen = EXCLUDED.meldungen",
                serverId, daten.path("kennung").asText(""),
                s.path("id").asText(""), s.path("versionId").asText(""),
                s.path("codename").asText(""), s.path("kernelLaufend").asText(""),
                s.path("kernelPaket").asText(""), s.path("container").asBoolean(false),
                s.path("neustartNoetig").asBoolean(false),
                s.has("listenAlterStunden") ? s.path("listenAlterStunden").asInt(-1) : null,
                text(daten.path("quellen"), "[]"), text(daten.path("gruppen"), "[]"),
                text(daten.path("laufzeit"), "{}"), text(daten.path("luecken"), "[]"),
                text(daten.path("fehler"), "[]"));

        // dpkg packages and foreign findings are collected into one list, so that one key scheme
        // deduplicates both kinds.
        List<Bestand.Paket> pakete = new ArrayList<>();
        // Nur ein Agent ab Format 4 meldet die Nutzung — davor sind leere
        // Gruppen kein Befund, sondern fehlende Kenntnis.
        boolean nutzungBekannt = daten.path("format").asInt(0) >= 4;
        // Maps package key to the space-joined groups from genutzt; it is filled only for format 4
        // and above, so for older agents the column stays NULL.
        Map<String, String> genutzt = new HashMap<>();
        for (JsonNode p : daten.path("pakete")) {
            // dpkg packages have an empty pfad; abgleich defaults to "keiner" and gruppe to
            // "system" when the agent omits them.
            Bestand.Paket paket = new Bestand.Paket("dpkg",
                    p.path("name").asText(""), p.path("arch").asText(""), "",
                    p.path("fassung").asText(""), p.path("quelle").asText(""),
                    p.path("quellFassung").asText(""), p.path("herkunft").asText(""),
                    p.path("archiv").asText(""), p.path("herkunftGeschaetzt").asBoolean(false),
                    p.path("abgleich").asText("keiner"), p.path("kandidat").asText(""),
                    p.path("gruppe").asText("system"), "");
            pakete.add(paket);
            if (nutzungBekannt) {
                List<String> gruppen = new ArrayList<>();
                for (JsonNode g : p.path("genutzt")) {
                    gruppen.add(g.asText(""));
                }
                // An empty genutzt array becomes "" (known, unused), which differs from NULL
                // (unknown); the key lets the insert lambda find the value for the deduplicated
                // package.
                genutzt.put(schluessel(paket), String.join(" ", gruppen).strip());
            }
        }
        // Foreign findings have no arch, so their pfad separates several copies of the same name.
        for (JsonNode f : daten.path("fremd")) {
            pakete.add(new Bestand.Paket("fremd", f.path("name").asText(""), "",
                    f.path("pfad").asText(""), f.path("fassung").asText(""), "", "", "", "",
                    false, "", "", f.path("gruppe").asText("system"),
                    f.path("oekosystem").asText(""), f.path("enthaltenIn").asText(""),
                    goPakete(f)));
        }
        // Pakete mit gleicher Art, gleichem Namen, gleicher Arch und gleichem
        // Pfad werden nur einmal geschrieben; das erste gewinnt.
        Map<String, Bestand.Paket> eindeutig = new java.util.LinkedHashMap<>();
        // For example, two dpkg entries with the same name and arch keep only the first, while
        // entries that differ in arch both stay.
        for (Bestand.Paket p : pakete) {
            // Pakete ohne Namen werden übergangen.
            if (!p.name().isEmpty()) {
                eindeutig.putIfAbsent(schluessel(p), p);
            }
        }
        // Delete and batch insert run in one transaction, so the node's package list is replaced
        // as a whole.
        jdbc.update("DELETE FROM node_paket WHERE server_id = ?", serverId);
        List<Bestand.Paket> liste = new ArrayList<>(eindeutig.values());
        jdbc.batchUpdate("INSERT INTO node_paket (server_id, art, name, arch, pfad, fassung, "
                + "quellpaket, quellfassung, herkunft, archiv, herkunft_geschaetzt, abgleich, "
                + "kandidat, gruppe, oekosystem, enthalten_in, go_pakete, genutzt) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", liste, BUENDEL,
                (ps, p) -> {
                    ps.setLong(1, serverId);
                    ps.setString(2, p.art());
                    ps.setString(3, p.name());
                    ps.setString(4, p.arch());
                    ps.setString(5, p.pfad());
                    ps.setString(6, p.fassung());
                    // An empty quellpaket falls back to the package name and an empty quellfassung
                    // to fassung, so source-package queries such as quellpakete and phpZweige also
                    // find binaries without a separate source.
                    ps.setString(7, p.quellpaket().isEmpty() ? p.name() : p.quellpaket());
                    ps.setString(8, p.quellfassung().isEmpty() ? p.fassung() : p.quellfassung());
                    ps.setString(9, p.herkunft());
                    ps.setString(10, p.archiv());
                    ps.setBoolean(11, p.herkunftGeschaetzt());
                    ps.setString(12, p.abgleich());
                    ps.setString(13, p.kandidat());
                    ps.setString(14, p.gruppe());
                    ps.setString(15, p.oekosystem());
                    ps.setString(16, p.enthaltenIn());
                    // For foreign findings this is null when goPakete reports the Go packages as
                    // unknown.
                    ps.setString(17, p.goPakete());
                    // Null, wenn der Agent die Nutzung nicht meldet.
                    ps.setString(18, genutzt.get(schluessel(p)));
                });
    }

    /**
     * The NUL separator keeps parts from running into each other, so "a"+"bc" and "ab"+"c" give
     * different keys. The same key drives deduplication and the genutzt lookup.
     */
    private static String schluessel(Bestand.Paket p) {
        return p.art() + "\0" + p.name() + "\0" + p.arch() + "\0" + p.pfad();
    }

    /** Die Bestandszeile eines Nodes, falls es sie gibt. */
    @Transactional(readOnly = true)
    public Optional<Map<String, Object>> kopf(long serverId) {
        // server_id is the conflict key of every upsert on node_bestand, so this returns at most
        // one row.
        List<Map<String, Object>> z = jdbc.queryForList(
                "SELECT * FROM node_bestand WHERE server_id = ?", serverId);
        // Returns the raw column map, also for nodes that were only tried and never read, unlike
        // node().
        return z.isEmpty() ? Optional.empty() : Optional.of(z.get(0));
    }

    /** Die gemeldete Nutzung der dpkg-Pakete eines Nodes. */
    @Transactional(readOnly = true)
    public List<Pruefliste.Nutzung> nutzung(long serverId) {
        // genutzt is NULL for packages stored from agents below format 4.
        return jdbc.query("SELECT name, quellpaket, genutzt FROM node_paket "
                        + "WHERE server_id = ? AND art = 'dpkg'",
                (rs, i) -> new Pruefliste.Nutzung(rs.getString("name"),
                        rs.getString("quellpaket"), rs.getString("genutzt")), serverId);
    }

    /** Beschreibung und CVSS je Kennung aus dem Beschreibungs-Cache. */
    @Transactional(readOnly = true)
    public Map<String, Pruefliste.CveText> cveTexte(Collection<String> kennungen) {
        // Empty input returns an empty mutable map without a query; ids missing from the cache are
        // simply absent from the result.
        Map<String, Pruefliste.CveText> out = new HashMap<>();
        if (kennungen.isEmpty()) {
            return out;
        }
        jdbc.query(con -> {
            var ps = con.prepareStatement("SELECT kennung, beschreibung, cvss FROM schwachstelle_cve "
                    + "WHERE kennung = ANY (?)");
            ps.setArray(1, con.createArrayOf("text", kennungen.toArray()));
            return ps;
        }, rs -> {
            // The NUMERIC score is read as BigDecimal, so a missing score stays null instead of
            // 0.0.
            BigDecimal cvss = rs.getBigDecimal("cvss");
            out.put(rs.getString("kennung"),
                    new Pruefliste.CveText(rs.getString("beschreibung"),
                            cvss == null ? null : cvss.doubleValue()));
        });
        return out;
    }

    /** Hostnames der PHP-vhosts eines Servers je PHP-Fassung. */
    @Transactional(readOnly = true)
    public Map<String, List<String>> phpDomains(long serverId) {
        // TreeMap sorts by PHP version text; the hostnames within a version follow the ORDER BY.
        Map<String, List<String>> out = new TreeMap<>();
        jdbc.query("SELECT p.version, v.hostname FROM vhost v "
                        + "JOIN subscription s ON s.id = v.subscription_id "
                        + "JOIN php_settings p ON p.vhost_id = v.id "
                        + "WHERE s.server_id = ? AND v.runtime = 'php' "
                        + "ORDER BY v.hostname",
                (RowCallbackHandler) rs -> out.computeIfAbsent(rs.getString("version"), k -> new ArrayList<>())
                        .add(rs.getString("hostname")), serverId);
        return out;
    }

    /** Vhost-Hostnames je Node-Zweig. */
    @Transactional(readOnly = true)
    public Map<String, List<String>> nodeDomains(long serverId) {
        Map<String, List<String>> out = new TreeMap<>();
        jdbc.query("SELECT n.version, v.hostname FROM vhost v "
                        + "JOIN subscription s ON s.id = v.subscription_id "
                        + "JOIN node_settings n ON n.vhost_id = v.id "
                        + "WHERE s.server_id = ? AND v.runtime = 'node' ORDER BY v.hostname",
                rs -> {
                    // Rows are grouped by the value Fassung.zweig returns with argument 1, so
                    // several full versions can share one list.
                    String major = Fassung.zweig(rs.getString("version"), 1);
                    out.computeIfAbsent(major, k -> new ArrayList<>()).add(rs.getString("hostname"));
                }, serverId);
        return out;
    }

    /**
     * Returns an inventory only for a node read at least once (gelesen_am set); packages come from
     * pakete and gaps from the stored luecken JSON.
     */
    @Transactional(readOnly = true)
    public Optional<Bestand.Node> node(long serverId) {
        List<Map<String, Object>> kopf = jdbc.queryForList(
                "SELECT * FROM node_bestand WHERE server_id = ? AND gelesen_am IS NOT NULL",
                serverId);
        if (kopf.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Object> k = kopf.get(0);
        List<Bestand.Paket> pakete = pakete(serverId);
        List<Bestand.Luecke> luecken = new ArrayList<>();
        try {
            // String.valueOf turns a null column into "null", which parses as a JSON null with no
            // elements, so the loop does not run.
            for (JsonNode l : json.readTree(String.valueOf(k.get("luecken")))) {
                luecken.add(new Bestand.Luecke(l.path("pfad").asText(""), l.path("art").asText(""),
                        l.path("unit").asText(""), l.path("hinweis").asText("")));
            }
        } catch (Exception ignoriert) {
            // Ein beschädigtes Lückenfeld verhindert die Prüfung nicht.
        }
        // str turns missing text columns into "", and the booleans are true only for an actual
        // TRUE.
        return Optional.of(new Bestand.Node(serverId, str(k.get("os_id")),
                str(k.get("version_id")), str(k.get("codename")), str(k.get("kernel_laufend")),
                str(k.get("kernel_paket")), Boolean.TRUE.equals(k.get("im_container")),
                Boolean.TRUE.equals(k.get("neustart_noetig")), pakete, luecken));
    }

    /**
     * Ordered by the same parts schluessel joins, which gives a stable order; genutzt is not read
     * here.
     */
    @Transactional(readOnly = true)
    public List<Bestand.Paket> pakete(long serverId) {
        return jdbc.query("SELECT * FROM node_paket WHERE server_id = ? ORDER BY art, name, arch, pfad",
                (rs, i) -> new Bestand.Paket(rs.getString("art"), rs.getString("name"),
                        rs.getString("arch"), rs.getString("pfad"), rs.getString("fassung"),
                        rs.getString("quellpaket"), rs.getString("quellfassung"),
                        rs.getString("herkunft"), rs.getString("archiv"),
                        rs.getBoolean("herkunft_geschaetzt"), rs.getString("abgleich"),
                        rs.getString("kandidat"), rs.getString("gruppe"),
                        rs.getString("oekosystem"), rs.getString("enthalten_in"),
                        rs.getString("go_pakete")), serverId);
    }

    /**
     * Die Go-Pakete eines Fremdfunds, durch Leerzeichen getrennt; null, wenn
     * der Agent sie nicht als bekannt meldet.
     */
    static String goPakete(JsonNode f) {
        // Unless goPaketeBekannt is true, the result is null, which keeps "unknown" apart from a
        // known but empty list ("").
        if (!f.path("goPaketeBekannt").asBoolean(false)) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (JsonNode p : f.path("goPakete")) {
            out.add(p.asText(""));
        }
        // For example, ["a", "b"] becomes "a b".
        return String.join(" ", out);
    }

    /** Die Hauptfassungen der Node.js-Fremdfunde im Bestand. */
    @Transactional(readOnly = true)
    public Set<String> nodejsMajors() {
        // Empty fassung values are excluded in SQL, and empty results of Fassung.zweig are dropped
        // here.
        Set<String> out = new TreeSet<>();
        for (String f : jdbc.queryForList(
                "SELECT DISTINCT fassung FROM node_paket WHERE art = 'fremd' "
                        + "AND oekosystem = 'nodejs' AND fassung <> ''", String.class)) {
            String major = Fassung.zweig(f, 1);
            if (!major.isEmpty()) {
                out.add(major);
            }
        }
        return out;
    }

    /**
     * Counts the node's dpkg packages per herkunft and abgleich pair, largest groups first, with
     * ties ordered by herkunft.
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> abdeckung(long serverId) {
        return jdbc.queryForList("SELECT herkunft, abgleich, count(*) AS pakete "
                + "FROM node_paket WHERE server_id = ? AND art = 'dpkg' "
                + "GROUP BY herkunft, abgleich ORDER BY count(*) DESC, herkunft", serverId);
    }

    /**
     * Counts packages of both kinds per gruppe; TreeMap sorts by group name.
     */
    @Transactional(readOnly = true)
    public Map<String, Integer> paketeJeGruppe(long serverId) {
        Map<String, Integer> out = new TreeMap<>();
        jdbc.query("SELECT gruppe, count(*) AS n FROM node_paket WHERE server_id = ? GROUP BY gruppe",
                (RowCallbackHandler) rs -> out.put(rs.getString("gruppe"), rs.getInt("n")), serverId);
        return out;
    }

    // === Befundbestand ===

    /**
     * Übernimmt einen Prüflauf in den fortlaufenden Befundbestand: bekannte
     * Befunde werden fortgeschrieben ({@code erstmals_gesehen} eingefroren),
     * neue kommen hinzu, nicht mehr gemeldete erhalten {@code erledigt_am}.
     * Eine Quittierung überlebt den Lauf; tritt eine KEV-Listung danach ein,
     * gilt die Quittierung nicht mehr.
     */
    @Transactional
    public void befundeSchreiben(long serverId, List<Bestand.BefundNeu> befunde, Instant jetzt) {
        // One timestamp serves the whole run: every upserted row gets it as zuletzt_gesehen, and
        // the closing update marks only rows strictly older than it as done. For example, a Go
        // finding acknowledged as 'behebbar' that now comes as 'offen' gets a new row, receives
        // the old acknowledgement, and the old row is closed.
        var t = java.sql.Timestamp.from(jetzt);

        // Quittierungen offener Go-Befunde, deren Kategorie zwischen 'behebbar'
        // und 'offen' wechselt, gehen auf den neuen Befund über.
        var uebernahmen = uebernahmen(befunde, jdbc.query(
                "SELECT * FROM schwachstelle_befund WHERE server_id = ? AND erledigt_am IS NULL "
                + "AND quelle = 'go' AND kategorie IN ('behebbar', 'offen')",
                (rs, i) -> zeile(rs, i), serverId));

        // The open Go findings were read before this upsert, so uebernahmen compares against the
        // previous run. On conflict, a finding that was closed and reappears gets a fresh
        // erstmals_gesehen and an unset gemeldet_am, while an open one keeps both; erledigt_am is
        // always reset.
        jdbc.batchUpdate("INSERT INTO schwachstelle_befund (server_id, kategorie, gruppe, paket, pakete, fassung, "
                + "fix_fassung, kennung, quelle, dringlichkeit, kev, automatisch, hinweis, verweis, "
                + "erstmals_gesehen, zuletzt_gesehen) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                // Ein wieder aufgetretener oder neu als KEV gelisteter Befund gilt
                // als noch nicht gemeldet.
                + "ON CONFLICT (server_id, kategorie, paket, kennung) DO UPDATE SET "
                + "gruppe = EXCLUDED.gruppe, pakete = EXCLUDED.pakete, fassung = EXCLUDED.fassung, "
                + "fix_fassung = EXCLUDED.fix_fassung, quelle = EXCLUDED.quelle, "
                + "dringlichkeit = EXCLUDED.dringlichkeit, automatisch = EXCLUDED.automatisch, "
                + "hinweis = EXCLUDED.hinweis, verweis = EXCLUDED.verweis, "
                + "zuletzt_gesehen = EXCLUDED.zuletzt_gesehen, "
                + "erstmals_gesehen = CASE WHEN schwachstelle_befund.erledigt_am IS NOT NULL "
                + "  THEN EXCLUDED.erstmals_gesehen ELSE schwachstelle_befund.erstmals_gesehen END, "
                + "gemeldet_am = CASE WHEN schwachstelle_befund.erledigt_am IS NOT NULL "
                + "  OR (EXCLUDED.kev AND NOT schwachstelle_befund.kev) THEN NULL "
                + "  ELSE schwachstelle_befund.gemeldet_am END, "
                // Eine neue KEV-Listung hebt die Quittierung auf.
                + "quittiert_am = CASE WHEN EXCLUDED.kev AND NOT schwachstelle_befund.kev THEN NULL "
                + "  ELSE schwachstelle_befund.quittiert_am END, "
                + "quittiert_von = CASE WHEN EXCLUDED.kev AND NOT schwachstelle_befund.kev THEN NULL "
                + "  ELSE schwachstelle_befund.quittiert_von END, "
                + "quittiert_grund = CASE WHEN EXCLUDED.kev AND NOT schwachstelle_befund.kev THEN NULL "
                + "  ELSE schwachstelle_befund.quittiert_grund END, "
                + "kev = EXCLUDED.kev, erledigt_am = NULL",
                befunde, BUENDEL,
                (ps, b) -> {
                    ps.setLong(1, serverId);
                    ps.setString(2, b.kategorie());
                    ps.setString(3, b.gruppe());
                    ps.setString(4, b.paket());
                    ps.setString(5, b.pakete());
                    ps.setString(6, b.fassung());
                    ps.setString(7, b.fixFassung());
                    ps.setString(8, b.kennung());
                    ps.setString(9, b.quelle());
                    ps.setString(10, b.dringlichkeit());
                    ps.setBoolean(11, b.kev());
                    ps.setBoolean(12, b.automatisch());
                    ps.setString(13, b.hinweis());
                    ps.setString(14, b.verweis());
                    // Both seen timestamps get t; on conflict, the CASE decides whether
                    // erstmals_gesehen keeps its old value.
                    ps.setTimestamp(15, t);
                    ps.setTimestamp(16, t);
                });
        // Die übernommenen Quittierungen auf die soeben geschriebenen Zeilen setzen.
        jdbc.batchUpdate("UPDATE schwachstelle_befund SET quittiert_am = ?, quittiert_von = ?, quittiert_grund = ? "
                + "WHERE server_id = ? AND kategorie = ? AND paket = ? AND kennung = ?",
                uebernahmen, BUENDEL, (ps, u) -> {
                    // These updates run after the upsert, so their target rows exist. A null
                    // quittiertAm from the old finding writes NULL, clearing any acknowledgement
                    // the target row had.
                    ps.setTimestamp(1, u.quittiertAm() == null ? null : java.sql.Timestamp.from(u.quittiertAm()));
                    ps.setString(2, u.quittiertVon());
                    ps.setString(3, u.quittiertGrund());
                    ps.setLong(4, serverId);
                    ps.setString(5, u.kategorie());
                    ps.setString(6, u.paket());
                    ps.setString(7, u.kennung());
                });
        // Was in diesem Lauf nicht gesehen wurde, gilt als erledigt.
        jdbc.update("UPDATE schwachstelle_befund SET erledigt_am = ? WHERE server_id = ? AND erledigt_am IS NULL "
                + "AND zuletzt_gesehen < ?", t, serverId, t);
    }

    /**
     * Ermittelt für neue Go-Befunde der Kategorien {@code behebbar} und
     * {@code offen}, die bisher nicht in ihrer Kategorie, wohl aber in der
     * jeweils anderen offen waren, die zu übernehmende Quittierung. Ist der
     * neue Befund als KEV gelistet, der bisherige aber nicht, wird nichts
     * übernommen.
     */
    static List<Uebernahme> uebernahmen(List<Bestand.BefundNeu> befunde, List<Befund> aktiv) {
        // Only these two categories can swap into each other.
        Set<String> wechselbar = Set.of("behebbar", "offen");
        // Old open Go findings are keyed by category, package and kennung, joined with NUL.
        Map<String, Befund> bisher = new HashMap<>();
        for (Befund a : aktiv) {
            if ("go".equals(a.quelle()) && wechselbar.contains(a.kategorie())) {
                bisher.put(a.kategorie() + "\0" + a.paket() + "\0" + a.kennung(), a);
            }
        }
        List<Uebernahme> out = new ArrayList<>();
        for (Bestand.BefundNeu b : befunde) {
            // Skips non-Go findings, other categories and findings already open in their own
            // category, whose row keeps its acknowledgement through the upsert.
            if (!"go".equals(b.quelle()) || !wechselbar.contains(b.kategorie())
                    || bisher.containsKey(b.schluessel())) {
                continue;
            }
            // Die jeweils andere der beiden wechselbaren Kategorien.
            String andere = "behebbar".equals(b.kategorie()) ? "offen" : "behebbar";
            // For example, a new 'offen' finding for paket p and kennung k looks up an open
            // 'behebbar' finding for p and k.
            Befund a = bisher.get(andere + "\0" + b.paket() + "\0" + b.kennung());
            // Eine neue KEV-Listung übernimmt keine Quittierung.
            if (a != null && (!b.kev() || a.kev())) {
                out.add(new Uebernahme(b.kategorie(), b.paket(), b.kennung(),
                        a.quittiertAm(), a.quittiertVon(), a.quittiertGrund()));
            }
        }
        return out;
    }

    /** Ein übernommener Entscheid; null-Quittierung hebt eine bestehende auf. */
    record Uebernahme(String kategorie, String paket, String kennung,
                      Instant quittiertAm, String quittiertVon, String quittiertGrund) {
    }

    /** Alle offenen Befunde eines Nodes — {@code serverId} null: alle Nodes. */
    @Transactional(readOnly = true)
    public List<Befund> offeneBefunde(Long serverId) {
        // A null serverId returns the open findings of all nodes, ordered by server first.
        if (serverId == null) {
            return jdbc.query("SELECT * FROM schwachstelle_befund WHERE erledigt_am IS NULL "
                            + "ORDER BY server_id, gruppe, kategorie, paket, kennung",
                    (rs, i) -> zeile(rs, i));
        }
        return jdbc.query("SELECT * FROM schwachstelle_befund WHERE erledigt_am IS NULL "
                        + "AND server_id = ? ORDER BY gruppe, kategorie, paket, kennung",
                (rs, i) -> zeile(rs, i), serverId);
    }

    /**
     * Looks up one finding by id, whether open or closed; the result is empty if no row exists.
     */
    @Transactional(readOnly = true)
    public Optional<Befund> befund(long id) {
        List<Befund> z = jdbc.query("SELECT * FROM schwachstelle_befund WHERE id = ?",
                (rs, i) -> zeile(rs, i), id);
        return z.isEmpty() ? Optional.empty() : Optional.of(z.get(0));
    }

    @Transactional
    public void quittieren(long id, String von, String grund) {
        // Overwrites any existing acknowledgement with the current time and does not check whether
        // the finding is still open.
        jdbc.update("UPDATE schwachstelle_befund SET quittiert_am = now(), quittiert_von = ?, quittiert_grund = ? "
                + "WHERE id = ?", von, grund, id);
    }

    @Transactional
    public void quittierungAufheben(long id) {
        // Clears all three fields; on later runs the upsert in befundeSchreiben keeps them as they
        // are.
        jdbc.update("UPDATE schwachstelle_befund SET quittiert_am = NULL, quittiert_von = NULL, "
                + "quittiert_grund = NULL WHERE id = ?", id);
    }

    /** Vermerkt die Befunde als gemeldet. */
    @Transactional
    public void gemeldet(Collection<Long> ids) {
        // An empty collection returns without sending a statement.
        if (ids.isEmpty()) {
            return;
        }
        jdbc.update(con -> {
            var ps = con.prepareStatement(
                    "UPDATE schwachstelle_befund SET gemeldet_am = now() WHERE id = ANY (?)");
            // The ids are bound as one bigint array for ANY.
            ps.setArray(1, con.createArrayOf("bigint", ids.toArray()));
            return ps;
        });
    }

    /**
     * Maps a full schwachstelle_befund row to Befund, with nullable timestamps going through zeit;
     * shared by every SELECT * reader of findings.
     */
    private Befund zeile(ResultSet rs, int i) throws SQLException {
        return new Befund(rs.getLong("id"), rs.getLong("server_id"),
                rs.getString("kategorie"), rs.getString("gruppe"), rs.getString("paket"),
                rs.getString("pakete"), rs.getString("fassung"), rs.getString("fix_fassung"),
                rs.getString("kennung"), rs.getString("quelle"), rs.getString("dringlichkeit"),
                rs.getBoolean("kev"), rs.getBoolean("automatisch"),
                rs.getString("hinweis"), rs.getString("verweis"),
                zeit(rs, "erstmals_gesehen"), zeit(rs, "zuletzt_gesehen"),
                zeit(rs, "erledigt_am"), zeit(rs, "quittiert_am"),
                rs.getString("quittiert_von"), rs.getString("quittiert_grund"),
                zeit(rs, "gemeldet_am"));
    }

    // === Werte ===

    private static Instant zeit(ResultSet rs, String spalte) throws SQLException {
        // getTimestamp returns null for SQL NULL, which maps to a null Instant rather than the
        // epoch.
        java.sql.Timestamp t = rs.getTimestamp(spalte);
        return t == null ? null : t.toInstant();
    }

    private static String str(Object o) {
        // Turns null into "", so Bestand.Node gets empty strings for missing columns.
        return o == null ? "" : o.toString();
    }

    /** Ein JSON-Feld eines Prüflaufs als Text für die jsonb-Spalte des Bestands. */
    private String text(JsonNode n, String leer) {
        // Missing or null fields become the given empty JSON text, so the ::jsonb cast in
        // bestandSpeichern always receives valid JSON.
        return n == null || n.isMissingNode() || n.isNull() ? leer : n.toString();
    }

    /** Stand einer Quelle. */
    public record QuelleStand(
            String name, String bedarf, Instant abgerufenAm, Instant standAm,
            String fehler, String fehlerDetail, int eintraege, int unverstanden, long importId) {
    }

    /** Ein Befund aus dem Befundbestand. */
    public record Befund(
            long id, long serverId, String kategorie, String gruppe, String paket, String pakete,
            String fassung, String fixFassung, String kennung, String quelle, String dringlichkeit,
            boolean kev, boolean automatisch, String hinweis, String verweis,
            Instant erstmalsGesehen, Instant zuletztGesehen, Instant erledigtAm,
            Instant quittiertAm, String quittiertVon, String quittiertGrund, Instant gemeldetAm) {
    }
}
