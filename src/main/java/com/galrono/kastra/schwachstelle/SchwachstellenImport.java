/*
 * Imports the vulnerability sources in the background (on request and nightly): for each source
 * it decides whether any node needs it, fetches the file from the source's address
 * (SchwachstellenEinstellungen.adresse), reads it and switches the stored entry set over in one
 * step (SchwachstellenDaten: neueImportId, eintraegeSchreiben, umschalten; importVerwerfen on a
 * failure in between; quelleFehler keeps the old set). Readers exist for the Debian Security
 * Tracker JSON (entries per codename plus the CVE descriptions), the CISA KEV JSON and the
 * endoflife.date API (one file per product); a needed source without a reader is marked with an
 * error. Afterwards every node with an inventory is matched again, and the alarm
 * SCHWACHSTELLEN_DATEN reports needed sources whose data is older than the maximum age.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Abruf der Schwachstellenquellen.
 */
@Component
public class SchwachstellenImport {

    private static final Logger log = LoggerFactory.getLogger(SchwachstellenImport.class);
    /** Produkte, deren Supportende abgerufen wird (Namen wie bei endoflife.date). */
    private static final List<String> PRODUKTE = List.of("php", "nodejs", "wildfly", "debian", "ubuntu");

    private final SchwachstellenDaten daten;
    private final SchwachstellenEinstellungen einstellungen;
    private final SchwachstellenService service;
    private final ServerRepository servers;
    private final AlertService alerts;
    private final Leadership leadership;
    private final QuellenAbruf abruf = new QuellenAbruf("Kastra/0.1 (Schwachstellenabruf)");
    private final ObjectMapper json = new ObjectMapper();
    private final AtomicBoolean laeuft = new AtomicBoolean();

    public SchwachstellenImport(SchwachstellenDaten daten, SchwachstellenEinstellungen einstellungen,
                                SchwachstellenService service, ServerRepository servers, AlertService alerts,
                                Leadership leadership) {
        this.daten = daten;
        this.einstellungen = einstellungen;
        this.service = service;
        this.servers = servers;
        this.alerts = alerts;
        this.leadership = leadership;
    }

    public boolean laeuft() {
        return laeuft.get();
    }

    /** Nachts, nur auf der führenden Instanz. */
    @Scheduled(cron = "0 40 2 * * *")
    public void nachts() {
        if (leadership.istFuehrung()) abrufen();
    }

    @Async
    public void imHintergrund() {
        abrufen();
    }

    /** Quelle → ob ein Bestand sie braucht. */
    public Map<String, Boolean> benoetigt() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        bedarf().forEach((k, v) -> out.put(k, v != null));
        return out;
    }

    /** Quelle → Bedarf ("bereich1,bereich2"), null wenn nicht gebraucht. */
    private Map<String, String> bedarf() {
        Map<String, Set<String>> codenames = daten.codenames();
        boolean bestand = !daten.distributionen().isEmpty();
        Set<String> php = daten.phpZweige();
        Set<String> majors = daten.nodejsMajors();
        Map<String, String> out = new LinkedHashMap<>();
        out.put("debian", codenames.containsKey("debian") ? String.join(",", codenames.get("debian")) : null);
        out.put("ubuntu", codenames.containsKey("ubuntu") ? String.join(",", codenames.get("ubuntu")) : null);
        out.put("php", php.isEmpty() ? null : String.join(",", php));
        out.put("nodejs", majors.isEmpty() ? null : "nodejs");
        out.put("nodejsfassungen", majors.isEmpty() ? null : String.join(",", majors));
        for (String o : List.of("packagist", "maven", "go")) out.put(o, daten.fremd(o).isEmpty() ? null : o);
        out.put("kev", bestand ? "" : null);
        out.put("lebensende", bestand ? "" : null);
        return out;
    }

    private void abrufen() {
        if (!laeuft.compareAndSet(false, true)) return;
        try {
            Path ordner = Files.createTempDirectory("kastra-schwachstellen");
            try {
                for (Map.Entry<String, String> q : bedarf().entrySet()) {
                    try {
                        quelle(q.getKey(), q.getValue(), ordner);
                    } catch (Exception e) {
                        log.warn("Quelle {}: {}", q.getKey(), e.toString());
                        daten.quelleFehler(q.getKey(), "Der Abruf schlug fehl.", e.toString());
                    }
                }
            } finally {
                try (var f = Files.list(ordner)) {
                    for (Path p : (Iterable<Path>) f::iterator) Files.deleteIfExists(p);
                }
                Files.deleteIfExists(ordner);
            }
            for (Server s : servers.findAll()) {
                try {
                    service.abgleichen(s.getId());
                } catch (Exception e) {
                    log.warn("Abgleich von Node {} nach dem Abruf: {}", s.getId(), e.toString());
                }
            }
            veraltet();
        } catch (Exception e) {
            log.warn("Abruf der Schwachstellenquellen: {}", e.toString());
        } finally {
            laeuft.set(false);
        }
    }

    private void quelle(String name, String bedarf, Path ordner) throws Exception {
        String adresse = einstellungen.adresse(name);
        if (bedarf == null || adresse.isEmpty()) {
            daten.quelleRuht(name, bedarf == null ? "" : bedarf);
            return;
        }
        switch (name) {
            case "debian" -> debian(adresse, bedarf, ordner);
            case "kev" -> kev(adresse, ordner);
            case "lebensende" -> lebensende(adresse, ordner);
            default -> daten.quelleFehler(name, "Für diese Quelle gibt es noch keinen Leser.", "Quelle " + name);
        }
    }

    /** Lädt eine Datei; ein Fehlschlag wird bei der Quelle vermerkt, dann null. */
    private JsonNode laden(String name, String adresse, Path ziel) throws Exception {
        try {
            return json.readTree(abruf.holen(adresse, ziel).datei().toFile());
        } catch (QuellenAbruf.Fehlgeschlagen f) {
            daten.quelleFehler(name, f.getMessage(), f.detail());
            return null;
        }
    }

    /** Debian Security Tracker: {quellpaket: {CVE: {description, releases: {codename: {...}}}}}. */
    private void debian(String adresse, String bedarf, Path ordner) throws Exception {
        JsonNode wurzel = laden("debian", adresse, ordner.resolve("debian.json"));
        if (wurzel == null) return;
        Set<String> codenames = Set.of(bedarf.split(";")[0].split(","));
        List<Eintrag> eintraege = new ArrayList<>();
        Map<String, String[]> texte = new HashMap<>();
        int unverstanden = 0;
        for (Iterator<Map.Entry<String, JsonNode>> pi = wurzel.fields(); pi.hasNext(); ) {
            Map.Entry<String, JsonNode> paket = pi.next();
            for (Iterator<Map.Entry<String, JsonNode>> ci = paket.getValue().fields(); ci.hasNext(); ) {
                Map.Entry<String, JsonNode> cve = ci.next();
                String kennung = cve.getKey();
                String beschreibung = cve.getValue().path("description").asText("");
                if (!beschreibung.isEmpty() && kennung.startsWith("CVE-")) texte.put(kennung, new String[] {beschreibung, null});
                for (Iterator<Map.Entry<String, JsonNode>> ri = cve.getValue().path("releases").fields(); ri.hasNext(); ) {
                    Map.Entry<String, JsonNode> r = ri.next();
                    if (!codenames.contains(r.getKey())) continue;
                    JsonNode rel = r.getValue();
                    String urgency = rel.path("urgency").asText("");
                    String fix = rel.path("fixed_version").asText("");
                    String status = switch (rel.path("status").asText("")) {
                        // fixed_version 0: das Paket war nie betroffen.
                        case "resolved" -> "0".equals(fix) ? null : "behoben";
                        case "open", "undetermined" -> urgency.equals("unimportant") ? "geringfuegig"
                                : urgency.equals("end-of-life") ? "lebensende" : "offen";
                        default -> "?";
                    };
                    if (status == null) continue;
                    if ("?".equals(status)) { unverstanden++; continue; }
                    boolean sicherheit = rel.path("repositories").has(r.getKey() + "-security");
                    eintraege.add(new Eintrag(r.getKey(), paket.getKey(), kennung, status,
                            "behoben".equals(status) ? fix : "", "", dringlichkeit(urgency), sicherheit,
                            "https://security-tracker.debian.org/tracker/" + kennung, ""));
                }
            }
        }
        schreiben("debian", bedarf, eintraege, unverstanden);
        if (!texte.isEmpty()) daten.cveTexte(texte);
    }

    private static String dringlichkeit(String urgency) {
        return switch (urgency.replace("*", "")) {
            case "high" -> "hoch";
            case "medium" -> "mittel";
            case "low", "unimportant" -> "niedrig";
            default -> "unbekannt";
        };
    }

    private void schreiben(String name, String bedarf, List<Eintrag> eintraege, int unverstanden) {
        long importId = daten.neueImportId();
        try {
            daten.eintraegeSchreiben(name, importId, eintraege);
            daten.umschalten(name, importId, bedarf, eintraege.size(), unverstanden);
        } catch (RuntimeException e) {
            daten.importVerwerfen(name, importId);
            throw e;
        }
    }

    /** CISA KEV: {vulnerabilities: [{cveID, dateAdded}]} – immer die vollständige Liste. */
    private void kev(String adresse, Path ordner) throws Exception {
        JsonNode wurzel = laden("kev", adresse, ordner.resolve("kev.json"));
        if (wurzel == null) return;
        Map<String, LocalDate> kev = new HashMap<>();
        int unverstanden = 0;
        for (JsonNode v : wurzel.path("vulnerabilities")) {
            try {
                kev.put(v.path("cveID").asText(), LocalDate.parse(v.path("dateAdded").asText()));
            } catch (Exception e) {
                unverstanden++;
            }
        }
        daten.kevSetzen(kev);
        daten.umschalten("kev", daten.neueImportId(), "", kev.size(), unverstanden);
    }

    /** endoflife.date: je Produkt {adresse}{produkt}.json = [{cycle, eol, latest}]. */
    private void lebensende(String adresse, Path ordner) throws Exception {
        int zweige = 0, unverstanden = 0;
        String basis = adresse.endsWith("/") ? adresse : adresse + "/";
        for (String produkt : PRODUKTE) {
            JsonNode wurzel = laden("lebensende", basis + produkt + ".json", ordner.resolve("eol-" + produkt + ".json"));
            if (wurzel == null) return;
            List<WeitereLeser.Zweig> liste = new ArrayList<>();
            for (JsonNode z : wurzel) {
                JsonNode eol = z.path("eol");
                LocalDate ende = null;
                if (eol.isTextual()) {
                    try {
                        ende = LocalDate.parse(eol.asText());
                    } catch (Exception e) {
                        unverstanden++;
                        continue;
                    }
                } else if (eol.asBoolean(false)) {
                    unverstanden++;
                    continue;
                }
                liste.add(new WeitereLeser.Zweig(z.path("cycle").asText(), ende, z.path("latest").asText("")));
            }
            daten.lebensendeSetzen(produkt, liste);
            zweige += liste.size();
        }
        daten.umschalten("lebensende", daten.neueImportId(), "", zweige, unverstanden);
    }

    /** Alarm, wenn die Daten einer aktiven, gebrauchten Quelle älter als das Höchstalter sind. */
    private void veraltet() {
        Instant grenze = Instant.now().minus(Duration.ofHours(einstellungen.datenHoechstalterStunden()));
        Map<String, SchwachstellenDaten.QuelleStand> staende = daten.quellen();
        List<String> alt = new ArrayList<>();
        benoetigt().forEach((name, noetig) -> {
            SchwachstellenDaten.QuelleStand q = staende.get(name);
            if (noetig && !einstellungen.adresse(name).isEmpty() && q != null
                    && (q.standAm() == null || q.standAm().isBefore(grenze))) {
                alt.add(name);
            }
        });
        if (alt.isEmpty()) {
            alerts.entwarnung("SCHWACHSTELLEN_DATEN", "schwachstellen-daten", "Schwachstellendaten");
        } else {
            alerts.alarm("SCHWACHSTELLEN_DATEN", "warning", "schwachstellen-daten", "Schwachstellendaten",
                    String.join(", ", alt));
        }
    }
}
