/*
 * Maps IP addresses to two-letter country codes using address ranges loaded into the geo_bereich
 * table, each row tagged with a numeric stand. The setting row geo.stand names the stand that
 * lookups use, and a 60-second field cache spares a query per lookup. The hourly takt, or a direct
 * or asynchronous call to abrufen, takes the file from holen and passes it to einspielen, which
 * writes a new stand beside the old one. Only after a transaction switches the settings to that
 * new stand are the old rows deleted. The laeuft flag keeps two imports from running at once, and
 * every attempt stores geo.versucht and error fields for standAnzeigen.
 */
package com.galrono.kastra.bericht;

import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.schwachstelle.QuellenAbruf;
import com.galrono.kastra.util.IpAdressen;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Ordnet IP-Adressen einem Land zu, anhand der monatlichen Länderliste von
 * DB-IP Lite oder einer eigenen Quelle. Die Bereiche liegen in
 * {@code geo_bereich}, der gültige Stand steht in {@code setting}.
 */
@Service
public class GeoOrtung {

    private static final Logger log = LoggerFactory.getLogger(GeoOrtung.class);

    /** Download-Adresse je Monat (yyyy-MM). */
    static final String ADRESSE = "https://download.db-ip.com/free/dbip-country-lite-%s.csv.gz";

    /** Zeilen je Batch-Insert. */
    private static final int BUENDEL = 5000;
    /** Adressen je Abfrage. */
    private static final int ABFRAGE = 1000;

    /**
     * Minimum gap after any attempt, successful or not, before faellig allows another one.
     */
    private static final Duration WARTEN = Duration.ofHours(6);
    /**
     * A stand whose geo.abgerufen is older than this is renewed regardless of month or source.
     */
    private static final Duration HOECHSTALTER = Duration.ofDays(40);

    /** Wie lange der zwischengespeicherte Stand gilt. */
    private static final Duration STAND_GILT = Duration.ofSeconds(60);

    private final JdbcTemplate jdbc;
    private final TransactionTemplate tx;
    private final Leadership leadership;
    private final KastraProperties props;
    private final ObjectProvider<BuildProperties> build;

    /**
     * Set by abrufen through compareAndSet and cleared in its finally block, so overlapping
     * scheduled and asynchronous calls return at once instead of importing twice.
     */
    private final AtomicBoolean laeuft = new AtomicBoolean();
    /**
     * Downloads go to a fixed file name below the working directory, so each download replaces the
     * previous one.
     */
    private final Path verzeichnis;

    /**
     * Starts at -1 so the first stand() call always reads the setting; einspielen writes both
     * cache fields as soon as a new stand is committed.
     */
    private volatile long standZwischen = -1;
    private volatile Instant standGelesen = Instant.EPOCH;

    public GeoOrtung(JdbcTemplate jdbc, TransactionTemplate tx,
                     Leadership leadership, KastraProperties props,
                     ObjectProvider<BuildProperties> build) {
        this.jdbc = jdbc;
        this.tx = tx;
        this.leadership = leadership;
        this.props = props;
        this.build = build;
        this.verzeichnis = Path.of(System.getProperty("user.dir"), "geo");
    }

    /** Ist die Ortung abgestellt, bleibt jedes Land unbekannt. */
    public boolean aus() {
        return props.getBerichte().isGeoAus();
    }

    /** Ein Abruf mit Einspielung läuft gerade. */
    public boolean laeuft() {
        return laeuft.get();
    }

    /** Land zur Adresse, leer, wenn unbekannt. */
    public String land(String adresse) {
        if (adresse == null) {
            return "";
        }
        // A single lookup uses the same batched query as the multi-address path; a missing or
        // unknown address yields the empty string.
        return laender(List.of(adresse)).getOrDefault(adresse, "");
    }

    /**
     * Länder zu den Adressen. Unbekannte und ungültige Adressen fehlen in
     * der Map.
     */
    public Map<String, String> laender(Collection<String> adressen) {
        Map<String, String> out = new HashMap<>();
        if (aus() || adressen == null || adressen.isEmpty()) {
            return out;
        }

        // A stand of 0 or less means no import has succeeded yet, so every address stays unknown
        // without touching geo_bereich.
        long stand = stand();
        if (stand <= 0) {
            return out;
        }

        /* Nur gültige Adressen ohne Zonenangabe (%) gehen in die Abfrage. */
        Set<String> gueltig = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicates while keeping the input order, so each distinct
        // address is queried once.
        for (String adresse : adressen) {
            if (adresse != null && adresse.indexOf('%') < 0
                    && IpAdressen.gueltig(adresse)) {
                gueltig.add(adresse.trim());
            }
        }

        List<String> liste = new ArrayList<>(gueltig);

        // Addresses go in slices of ABFRAGE; with 2500 addresses the loop queries slices 0-999,
        // 1000-1999 and 2000-2499, all filling the same map.
        for (int i = 0; i < liste.size(); i += ABFRAGE) {
            List<String> teil = liste.subList(i,
                    Math.min(liste.size(), i + ABFRAGE));
            /* Postgres-Array-Literal für unnest. */
            String feld = "{" + String.join(",", teil) + "}";

            // For each address the lateral subquery takes the range with the largest start at or
            // below it, and the outer condition keeps it only if the address also lies at or below
            // that range's end. Rows with an empty country, which are stored ZZ entries, are left
            // out.
            jdbc.query(
                    "SELECT t.s, g.land FROM unnest(?::text[]) AS t(s) "
                    + "JOIN LATERAL (SELECT land, bis FROM geo_bereich "
                    + "WHERE stand = ? AND von <= t.s::inet "
                    + "ORDER BY von DESC LIMIT 1) g ON g.bis >= t.s::inet "
                    + "WHERE g.land <> ''",
                    rs -> { out.put(rs.getString(1), rs.getString(2).trim()); },
                    feld,
                    stand);
        }
        return out;
    }

    /**
     * Trägt {@code land} in jede Zeile ein, ermittelt aus der Adresse im
     * genannten Feld; null, wenn unbekannt.
     */
    public void landEintragen(List<Map<String, Object>> zeilen, String adressFeld) {
        if (zeilen == null || zeilen.isEmpty()) {
            return;
        }
        List<String> adressen = new ArrayList<>();
        for (Map<String, Object> z : zeilen) {
            // The list is index-aligned with zeilen, so the country for row i is found by looking
            // up adressen.get(i); a missing field becomes an empty string that laender filters
            // out.
            adressen.add(ohnePraefix(z.get(adressFeld)));
        }
        Map<String, String> laender = laender(adressen);
        for (int i = 0; i < zeilen.size(); i++) {
            String land = laender.get(adressen.get(i));
            // Every row receives the land key; an unknown address gets null rather than an empty
            // string.
            zeilen.get(i).put("land", land == null || land.isEmpty()
                    ? null : land);
        }
    }

    /** Entfernt einen Präfix wie {@code /24} hinter der Adresse. */
    private static String ohnePraefix(Object wert) {
        if (wert == null) {
            return "";
        }
        String s = wert.toString().trim();
        int schraeg = s.indexOf('/');
        return schraeg < 0 ? s : s.substring(0, schraeg);
    }

    private long stand() {
        Instant jetzt = Instant.now();
        // Within 60 seconds of the last read the cached value is returned; after that geo.stand is
        // read again, and a missing or non-numeric value becomes 0.
        if (standZwischen >= 0 && standGelesen.plus(STAND_GILT).isAfter(jetzt)) {
            return standZwischen;
        }
        long s = zahl(wert("geo.stand"));
        standZwischen = s;
        standGelesen = jetzt;
        return s;
    }

    /**
     * Snapshot of the import state for display; times are null and error fields are null when the
     * settings are blank or unparsable.
     */
    public record Stand(
            boolean aus,
            String quelle,
            String monat,
            long zeilen,
            long zeilenIpv6,
            Instant abgerufen,
            Instant versucht,
            String fehler,
            String fehlerCode,
            String fehlerDetail,
            boolean laeuft) {
    }

    public Stand standAnzeigen() {
        String quelle = props.getBerichte().getGeoQuelle();
        return new Stand(
                aus(),
                quelle == null || quelle.isBlank() ? "DB-IP Lite" : quelle,
                wert("geo.monat"),
                zahl(wert("geo.zeilen")),
                zahl(wert("geo.zeilenIpv6")),
                zeit(wert("geo.abgerufen")),
                zeit(wert("geo.versucht")),
                leerAlsNull(wert("geo.fehler")),
                leerAlsNull(wert("geo.fehlerCode")),
                leerAlsNull(wert("geo.fehlerDetail")),
                laeuft.get());
    }

    /** Stündlich zur Minute 23 prüfen, ob ein Abruf fällig ist. */
    @Scheduled(cron = "0 23 * * * *")
    public void takt() {
        // Only the node that holds cluster leadership fetches, so cluster members do not download
        // and import in parallel.
        if (aus() || !leadership.istFuehrung()) {
            return;
        }
        if (faellig(ZonedDateTime.now(ZoneOffset.UTC))) {
            abrufen();
        }
    }

    /**
     * Fällig, wenn der letzte Versuch mindestens sechs Stunden zurückliegt
     * und noch kein Stand da ist, der Stand älter als das Höchstalter ist
     * oder ab dem dritten Monatstag der laufende Monat fehlt. Bei eigener
     * Quelle zählt nur das Höchstalter.
     */
    boolean faellig(ZonedDateTime jetzt) {
        Instant versucht = zeit(wert("geo.versucht"));
        // Within six hours of any attempt nothing is due, even when no stand exists yet, which
        // spaces out retries after failures.
        if (versucht != null && versucht.plus(WARTEN).isAfter(jetzt.toInstant())) {
            return false;
        }
        if (zahl(wert("geo.stand")) <= 0) {
            return true;
        }
        Instant abgerufen = zeit(wert("geo.abgerufen"));
        // A missing or unreadable geo.abgerufen counts as overdue, as does an age past 40 days.
        if (abgerufen == null || abgerufen.plus(HOECHSTALTER)
                .isBefore(jetzt.toInstant())) {
            return true;
        }
        /* eigene Quelle: nur nach dem Höchstalter erneuern */
        String eigene = props.getBerichte().getGeoQuelle();
        if (eigene != null && !eigene.isBlank()) {
            return false;
        }
        // With the default source a new month is due from the third day on; on day 2 with last
        // month's data this returns false, on day 3 it returns true.
        return jetzt.getDayOfMonth() >= 3
                && !YearMonth.from(jetzt).toString().equals(wert("geo.monat"));
    }

    /** Abruf, ohne dass der Aufrufer wartet. */
    @Async
    public void imHintergrund() {
        abrufen();
    }

    public void abrufen() {
        if (aus() || !laeuft.compareAndSet(false, true)) {
            return;
        }
        // Error settings are cleared only after a full success; on any failure the previous stand
        // stays active and only the error fields change.
        try {
            Datei datei = holen();
            einspielen(datei);
            setzen("geo.fehler", "");
            setzen("geo.fehlerCode", "");
            setzen("geo.fehlerDetail", "");
        } catch (Abbruch e) {
            log.warn("Landesortung nicht erneuert: {}", e.getMessage());
            setzen("geo.fehler", e.getMessage());
            setzen("geo.fehlerCode", e.code.name());
            setzen("geo.fehlerDetail", kuerzen(e.detail, 4000));
        } catch (InterruptedException e) {
            // An interrupted download restores the interrupt flag and records no error text, but
            // the finally block still stores the attempt time.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            log.warn("Landesortung nicht erneuert", e);
            setzen("geo.fehler", "Die Länderdaten konnten nicht "
                    + "eingespielt werden. Es gilt weiter der bisherige Stand.");
            setzen("geo.fehlerCode", ErrorCode.GEO_DATEI_UNLESBAR.name());
            setzen("geo.fehlerDetail", kuerzen(String.valueOf(e.getMessage()), 4000));
        } finally {
            // Recording the attempt here, on every outcome, is what makes faellig wait six hours
            // before the next try.
            setzen("geo.versucht", Instant.now().toString());
            laeuft.set(false);
        }
    }

    /**
     * Path of the file to import and the month it covers; the month is empty for an own source.
     */
    record Datei(Path pfad, String monat) {
    }

    /** Fehlgeschlagener Abruf oder Einspielung, mit Code und Detail. */
    static final class Abbruch extends Exception {
        final ErrorCode code;
        final String detail;
        /** 0, wenn es keine HTTP-Antwort gab. */
        final int status;

        Abbruch(ErrorCode code, String meldung, String detail) {
            this(code, meldung, detail, 0);
        }

        Abbruch(ErrorCode code, String meldung, String detail, int status) {
            super(meldung);
            this.code = code;
            this.detail = detail == null ? "" : detail;
            this.status = status;
        }
    }

    /**
     * An own source with the file: prefix is read directly from disk, any other own source is
     * downloaded, and without one the monthly file of the current UTC month is fetched.
     */
    private Datei holen() throws Abbruch, InterruptedException {
        String eigene = props.getBerichte().getGeoQuelle();
        if (eigene != null && !eigene.isBlank()) {
            String q = eigene.trim();
            if (q.startsWith("file:")) {
                Path p = Path.of(q.substring("file:".length()));
                if (!Files.isReadable(p)) {
                    throw new Abbruch(ErrorCode.GEO_ABRUF_FEHLGESCHLAGEN,
                            "Die Datei " + p + " aus KASTRA_GEO_QUELLE ist "
                            + "nicht lesbar. Es gilt weiter der bisherige Stand.", "");
                }
                return new Datei(p, "");
            }
            return new Datei(laden(q), "");
        }
        YearMonth monat = YearMonth.now(ZoneOffset.UTC);
        try {
            return new Datei(laden(String.format(Locale.ROOT, ADRESSE, monat)),
                    monat.toString());
        } catch (Abbruch e) {
            /* Ist die Datei des laufenden Monats nicht da, gilt der Vormonat. */
            if (e.status != 404) {
                throw e;
            }
            YearMonth vorher = monat.minusMonths(1);
            return new Datei(laden(String.format(Locale.ROOT, ADRESSE, vorher)),
                    vorher.toString());
        }
    }

    private Path laden(String adresse) throws Abbruch, InterruptedException {
        QuellenAbruf abruf = new QuellenAbruf(kennung());
        try {
            // The returned datei() path is the file that holen's caller passes to einspielen.
            return abruf.holen(adresse, verzeichnis.resolve("dbip-country-lite.csv.gz"))
                    .datei();
        } catch (QuellenAbruf.Fehlgeschlagen e) {
            // The failure's detail and HTTP status are carried into Abbruch so that holen can
            // recognise a 404.
            throw new Abbruch(ErrorCode.GEO_ABRUF_FEHLGESCHLAGEN,
                    "Die Länderdaten ließen sich nicht abrufen: "
                    + e.getMessage() + " Es gilt weiter der bisherige Stand.",
                    e.detail(), e.status());
        } catch (IOException e) {
            throw new Abbruch(ErrorCode.GEO_ABRUF_FEHLGESCHLAGEN,
                    "Die Länderdaten ließen sich nicht abrufen. Es gilt "
                    + "weiter der bisherige Stand.", "GET " + adresse + "\n" + e);
        }
    }

    /**
     * Package-private so the import can be run on a prepared file without a download.
     */
    void einspielen(Datei datei) throws Abbruch {
        // Rows with any stand other than the active one are the previous stand or leftovers of
        // earlier interrupted imports and are removed before writing, so the new stand starts empty.
        long alt = zahl(wert("geo.stand"));
        /* Reste früherer, abgebrochener Einspielungen entfernen. */
        jdbc.update("DELETE FROM geo_bereich WHERE stand <> ?", alt);
        // Writing under alt + 1 keeps lookups on the old stand working during the import; for
        // example, with stand 4 active, new rows go in as stand 5.
        long neu = alt + 1;

        long zeilen = 0;
        long v6 = 0;
        int unlesbar = 0;
        List<String> beispiele = new ArrayList<>();
        List<Object[]> puffer = new ArrayList<>(BUENDEL);

        // The BufferedInputStream is required because entpackt uses mark and reset to peek at the
        // first two bytes.
        try (InputStream roh = new BufferedInputStream(Files.newInputStream(datei.pfad()));
             BufferedReader in = new BufferedReader(new InputStreamReader(
                     entpackt(roh), StandardCharsets.UTF_8))) {
            String zeile;
            while ((zeile = in.readLine()) != null) {
                /*
                 * Unlesbare Zeilen werden gezählt und übersprungen, einige
                 * davon als Beispiel aufbewahrt.
                 */
                String[] f = felder(zeile);
                if (f == null) {
                    if (!zeile.isBlank()) {
                        unlesbar++;
                        if (beispiele.size() < 5) {
                            beispiele.add(kuerzen(zeile, 200));
                        }
                    }
                    continue;
                }
                // Rows are collected and written in batches of BUENDEL, so memory stays bounded
                // regardless of the file size.
                puffer.add(new Object[]{neu, f[0], f[1], f[2]});
                zeilen++;
                // A colon in the start address marks an IPv6 range; felder guarantees both ends
                // are in the same family.
                if (f[0].contains(":")) {
                    v6++;
                }
                if (puffer.size() >= BUENDEL) {
                    schreiben(puffer);
                    puffer.clear();
                }
            }
            if (!puffer.isEmpty()) {
                schreiben(puffer);
            }
        } catch (IOException e) {
            // A read failure removes the partly written new stand, so the table again holds only
            // the active one.
            jdbc.update("DELETE FROM geo_bereich WHERE stand = ?", neu);
            throw new Abbruch(ErrorCode.GEO_DATEI_UNLESBAR, "Die Datei mit "
                    + "den Länderdaten ist nicht lesbar. Es gilt weiter der "
                    + "bisherige Stand.", datei.pfad() + "\n" + e);
        }

        /*
         * Keine lesbare Zeile oder mehr als ein Prozent unlesbare: die Datei
         * wird verworfen.
         */
        if (zeilen == 0 || unlesbar > zeilen / 100) {
            jdbc.update("DELETE FROM geo_bereich WHERE stand = ?", neu);
            throw new Abbruch(ErrorCode.GEO_DATEI_UNLESBAR, "Die Datei mit "
                    + "den Länderdaten hat nicht die erwartete Form. Es gilt "
                    + "weiter der bisherige Stand.", datei.pfad() + ": "
                    + zeilen + " lesbare, " + unlesbar
                    + " unlesbare Zeilen\n" + String.join("\n", beispiele));
        }

        long anzahl = zeilen;
        long anzahlV6 = v6;
        // The five settings switch in one transaction, so geo.stand and its row counts and month
        // never disagree.
        tx.executeWithoutResult(s -> {
            setzen("geo.stand", String.valueOf(neu));
            setzen("geo.monat", datei.monat());
            setzen("geo.zeilen", String.valueOf(anzahl));
            setzen("geo.zeilenIpv6", String.valueOf(anzahlV6));
            setzen("geo.abgerufen", Instant.now().toString());
        });
        standZwischen = neu;
        standGelesen = Instant.now();
        // Older rows are deleted only after the switch; with stand 5 now active, stand 4 stays for
        // nodes whose cache still names it and goes with the next import.
        jdbc.update("DELETE FROM geo_bereich WHERE stand <> ? AND stand <> ?", neu, alt);
        /* Statistik für den Planer nach dem Austausch der Bereiche erneuern. */
        jdbc.execute("ANALYZE geo_bereich");
        log.info("Landesortung eingespielt: {} Bereiche ({} IPv6), Stand {} {}",
                anzahl, anzahlV6, neu, datei.monat());
    }

    private void schreiben(List<Object[]> puffer) {
        jdbc.batchUpdate("INSERT INTO geo_bereich (stand, von, bis, land) "
                + "VALUES (?, ?::inet, ?::inet, ?)", puffer);
    }

    /*
     * Gzip wird an den ersten beiden Bytes erkannt, sonst bleibt der Strom
     * unverändert.
     */
    private static InputStream entpackt(InputStream in) throws IOException {
        // Reads the gzip magic bytes 0x1f 0x8b, then resets, so both compressed and plain CSV
        // files are accepted and the first line is not lost.
        in.mark(2);
        int erstesByte = in.read();
        int zweitesByte = in.read();
        in.reset();
        return erstesByte == 0x1f && zweitesByte == 0x8b
                ? new GZIPInputStream(in, 64 * 1024)
                : in;
    }

    /** @return [von, bis, landcode], oder null bei einer nicht lesbaren Zeile */
    static String[] felder(String zeile) {
        String[] f = zeile.trim().split(",", -1);
        if (f.length < 3) {
            return null;
        }
        String von = ohneAnfuehrung(f[0]);
        String bis = ohneAnfuehrung(f[1]);
        String land = ohneAnfuehrung(f[2]).toUpperCase(Locale.ROOT);

        /* Beide Adressen gültig, ohne Zone und aus derselben Familie. */
        if (!IpAdressen.gueltig(von) || !IpAdressen.gueltig(bis)
                || von.contains("%") || bis.contains("%")
                || von.contains(":") != bis.contains(":")) {
            return null;
        }
        // Only exactly two ASCII letters, after upper-casing, count as a country code.
        if (!land.matches("[A-Z]{2}")) {
            return null;
        }

        /* ZZ steht für ein unbekanntes Land und wird leer gespeichert. */
        return new String[]{von, bis, "ZZ".equals(land) ? "" : land};
    }

    private static String ohneAnfuehrung(String s) {
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        return t.trim();
    }

    /**
     * A missing key or a NULL value both read as "", which zahl turns into 0 and zeit into null.
     */
    private String wert(String key) {
        List<String> w = jdbc.queryForList(
                "SELECT value FROM setting WHERE key = ?", String.class, key);
        return w.isEmpty() || w.get(0) == null ? "" : w.get(0);
    }

    private void setzen(String key, String value) {
        // Upsert on the key, so each setting holds one row and records when it last changed.
        jdbc.update("INSERT INTO setting (key, value, updated_at) VALUES (?, ?, now()) "
                + "ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, "
                + "updated_at = now()", key, value == null ? "" : value);
    }

    /**
     * Any parse failure returns 0, which the callers treat as no stand or no count.
     */
    private static long zahl(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Instant zeit(String s) {
        try {
            return s == null || s.isBlank() ? null : Instant.parse(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String leerAlsNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static String kuerzen(String s, int grenze) {
        return s != null && s.length() > grenze ? s.substring(0, grenze) : s;
    }

    private String kennung() {
        BuildProperties b = build.getIfAvailable();
        // Identifies the client in download requests, using the build version or dev when no build
        // information is present.
        return "Kastra/" + (b != null && b.getVersion() != null
                ? b.getVersion() : "dev") + " (+https://produkt.example)";
    }
}
