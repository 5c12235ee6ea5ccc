/*
 * Imports the vulnerability sources in the background (on request and nightly): for each source
 * it decides whether any node needs it, fetches the file from the source's address
 * (SchwachstellenEinstellungen.adresse), reads it and switches the stored entry set over in one
 * step (SchwachstellenDaten: neueImportId, eintraegeSchreiben, umschalten; importVerwerfen on a
 * failure in between; quelleFehler keeps the old set). Readers exist for the Debian Security
 * Tracker JSON (entries per codename plus the CVE descriptions), OSV JSON (Ubuntu per codename and
 * installed source package; the Packagist, Maven and Go archives per installed package), the PHP
 * releases JSON, the Node.js security WG archive (vuln/core), the Node.js version index, the CISA
 * KEV JSON and the endoflife.date API (one file per product, switched only when all are read).
 * The readers of the entry sets keep behind ';' of bedarf a fingerprint of the file and the
 * needed packages; the same fingerprint again counts as unchanged (quelleUnveraendert).
 * Afterwards every node with an inventory is matched again, and the alarm SCHWACHSTELLEN_DATEN
 * (raised once while open) reports needed sources whose data is older than the maximum age.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToIntBiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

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
    private final TransactionTemplate tx;
    /** Der Codename im purl einer Ubuntu-Meldung, etwa distro=jammy oder distro=esm-infra/xenial. */
    private static final Pattern DISTRO = Pattern.compile("[?&]distro=(?:[^/&]*/)?([^&]+)");

    public SchwachstellenImport(SchwachstellenDaten daten, SchwachstellenEinstellungen einstellungen,
                                SchwachstellenService service, ServerRepository servers, AlertService alerts,
                                Leadership leadership, PlatformTransactionManager transaktionen) {
        this.tx = new TransactionTemplate(transaktionen);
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
            // Ubuntu nur für installierte Quellpakete, die OSV-Ökosysteme nur für die Fremdpakete im Bestand.
            case "ubuntu", "packagist", "maven", "go" ->
                    lesen(name, adresse, bedarf, "ubuntu".equals(name) ? quellpakete(name) : daten.fremd(name), ordner,
                            (d, b, p, out) -> osv(name, d, b, p, out));
            case "php" -> lesen(name, adresse, bedarf, Set.of(), ordner, this::php);
            case "nodejs" -> lesen(name, adresse, bedarf, Set.of(), ordner, this::nodejs);
            case "nodejsfassungen" -> lesen(name, adresse, bedarf, Set.of(), ordner, this::nodejsfassungen);
            case "kev" -> kev(adresse, ordner);
            case "lebensende" -> lebensende(adresse, ordner);
        }
    }

    /** Lädt eine Datei; ein Fehlschlag wird bei der Quelle vermerkt, dann null. */
    private JsonNode laden(String name, String adresse, Path ziel) throws Exception {
        Path datei = holen(name, adresse, ziel);
        return datei == null ? null : json.readTree(datei.toFile());
    }

    private Path holen(String name, String adresse, Path ziel) throws Exception {
        try {
            return abruf.holen(adresse, ziel).datei();
        } catch (QuellenAbruf.Fehlgeschlagen f) {
            daten.quelleFehler(name, f.getMessage(), f.detail());
            return null;
        }
    }

    /** Liest eine Datei in Einträge: Datei, Bereiche und Pakete des Bedarfs; gibt die Zahl der unverstandenen zurück. */
    private interface Leser {
        int lesen(Path datei, Set<String> bereiche, Set<String> pakete, List<Eintrag> out) throws IOException;
    }

    /** Lädt eine Quelle und schaltet auf ihre Einträge um; gleicher Fingerabdruck: der alte Stand gilt erneut. */
    private void lesen(String name, String adresse, String bedarf, Set<String> pakete, Path ordner, Leser leser)
            throws Exception {
        Path datei = holen(name, adresse, ordner.resolve(name));
        if (datei == null) return;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(Files.newInputStream(datei), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        md.update(String.join(",", new TreeSet<>(pakete)).getBytes(StandardCharsets.UTF_8));
        String stand = bedarf + ";" + HexFormat.of().formatHex(md.digest());
        SchwachstellenDaten.QuelleStand q = daten.quellen().get(name);
        if (q != null && q.importId() != 0 && stand.equals(q.bedarf())) {
            daten.quelleUnveraendert(name);
            return;
        }
        List<Eintrag> eintraege = new ArrayList<>();
        int unverstanden = leser.lesen(datei, Set.of(bedarf.split(",")), pakete, eintraege);
        schreiben(name, stand, eintraege, unverstanden);
    }

    /** Installierte Quellpakete eines Abgleichs aus allen Gruppen; Kernel unter dem Namen, den die Feeds führen. */
    private Set<String> quellpakete(String abgleich) {
        Set<String> gruppen = new TreeSet<>(), out = new TreeSet<>();
        for (Server s : servers.findAll()) gruppen.addAll(daten.paketeJeGruppe(s.getId()).keySet());
        for (String g : gruppen) {
            for (String qp : daten.quellpakete(abgleich, g)) out.add("kernel".equals(g) ? Abgleich.kernelQuelle(qp, abgleich) : qp);
        }
        return out;
    }

    /**
     * JSON-Dokumente einer Datei: bei einem ZIP-Archiv jeder Eintrag, dessen Pfad auf {@code muster} passt,
     * sonst die Datei selbst. Gibt die Summe der unverstandenen zurück (ein unlesbarer Eintrag zählt eins).
     */
    private int dokumente(Path datei, String muster, ToIntBiFunction<String, JsonNode> leser) throws IOException {
        byte[] kopf;
        try (InputStream in = Files.newInputStream(datei)) {
            kopf = in.readNBytes(4);
        }
        if (!Arrays.equals(kopf, new byte[] {'P', 'K', 3, 4})) {
            return leser.applyAsInt(datei.toString(), json.readTree(datei.toFile()));
        }
        int unverstanden = 0;
        try (ZipFile zip = new ZipFile(datei.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !e.getName().matches(muster)) continue;
                try (InputStream in = zip.getInputStream(e)) {
                    unverstanden += leser.applyAsInt(e.getName(), json.readTree(in));
                } catch (com.fasterxml.jackson.core.JacksonException x) {
                    unverstanden++;
                }
            }
        }
        return unverstanden;
    }

    /**
     * OSV: je Meldung {id, aliases, upstream, summary, details, severity, database_specific.severity,
     * affected: [{package: {ecosystem, name, purl}, ranges: [{type, events}], versions, ecosystem_specific}]};
     * eine Datei, eine Liste, {"vulns": [...]} oder ein Archiv solcher Dateien. Ubuntu: Bereich ist der Codename
     * aus dem purl, Fixe nur für Ubuntu Pro (Ökosystem Ubuntu:Pro:...) haben den Status pro; sonst ist der Bereich
     * das Ökosystem, betroffen der Bereich aus ranges (semver-artig) und fix die Fixe als Kommaliste.
     */
    private int osv(String quelle, Path datei, Set<String> bereiche, Set<String> pakete, List<Eintrag> out)
            throws IOException {
        boolean ubuntu = "ubuntu".equals(quelle);
        Map<String, String[]> texte = new HashMap<>();
        // Maven: ein Jar ohne Gruppe heißt "?:artefakt"; es gilt, wenn OSV das Artefakt nur in einer Gruppe kennt.
        Map<String, Set<String>> gruppen = new HashMap<>();
        List<Eintrag> roh = new ArrayList<>();
        int unverstanden = dokumente(datei, "[^/]+\\.json", (n, doc) -> {
            int u = 0;
            for (JsonNode v : doc.isArray() ? doc : doc.has("vulns") ? doc.get("vulns") : json.createArrayNode().add(doc)) {
                String kennung = v.path("id").asText("");
                for (JsonNode a : v.path("aliases")) if (a.asText().startsWith("CVE-")) kennung = a.asText();
                for (JsonNode a : v.path("upstream")) if (a.asText().startsWith("CVE-")) kennung = a.asText();
                String stufe = v.path("database_specific").path("severity").asText("");
                for (JsonNode s : v.path("severity")) if ("Ubuntu".equals(s.path("type").asText())) stufe = s.path("score").asText();
                String text = v.path("summary").asText(v.path("details").asText(""));
                if (!text.isEmpty()) texte.put(kennung, new String[] {text, null});
                for (JsonNode a : v.path("affected")) {
                    String oeko = a.path("package").path("ecosystem").asText(""), paket = a.path("package").path("name").asText("");
                    Matcher distro = DISTRO.matcher(a.path("package").path("purl").asText(""));
                    String bereich = !ubuntu ? quelle : distro.find() ? distro.group(1) : "";
                    if (!oeko.toLowerCase().startsWith(quelle)) continue;
                    if (paket.isEmpty() || bereich.isEmpty()) {
                        u++;
                        continue;
                    }
                    String ohne = "?:" + paket.substring(paket.indexOf(':') + 1);
                    if (paket.contains(":")) gruppen.computeIfAbsent(ohne, k -> new HashSet<>()).add(paket);
                    if (!bereiche.contains(bereich) || !(pakete.contains(paket) || pakete.contains(ohne))) continue;
                    List<String> fixe = new ArrayList<>(), teile = new ArrayList<>();
                    for (JsonNode r : a.path("ranges")) {
                        if ("GIT".equals(r.path("type").asText())) continue;
                        String ab = null;
                        for (JsonNode e : r.path("events")) {
                            if (e.has("introduced")) ab = e.get("introduced").asText();
                            if (!e.has("fixed") && !e.has("last_affected")) continue;
                            String bis = e.has("fixed") ? "<" + e.get("fixed").asText() : "<=" + e.get("last_affected").asText();
                            if (e.has("fixed")) fixe.add(e.get("fixed").asText());
                            teile.add((ab == null || "0".equals(ab) ? "" : ">=" + ab + " ") + bis);
                            ab = null;
                        }
                        if (ab != null) teile.add(">=" + ab);
                    }
                    if (teile.isEmpty()) a.path("versions").forEach(x -> teile.add("=" + x.asText()));
                    List<String> importe = new ArrayList<>();
                    a.path("ecosystem_specific").path("imports").forEach(i -> importe.add(i.path("path").asText()));
                    String fix = ubuntu && !fixe.isEmpty() ? fixe.get(fixe.size() - 1) : String.join(",", fixe);
                    String status = !fixe.isEmpty() ? (oeko.contains(":Pro:") ? "pro" : "behoben")
                            : ubuntu && "negligible".equals(stufe) ? "geringfuegig" : "offen";
                    roh.add(new Eintrag(bereich, paket, kennung, status, fix, String.join(" || ", teile),
                            dringlichkeit(stufe), ubuntu, "https://osv.dev/vulnerability/" + v.path("id").asText(),
                            String.join(" ", importe)));
                }
            }
            return u;
        });
        for (Eintrag e : roh) {
            String ohne = "?:" + e.paket().substring(e.paket().indexOf(':') + 1);
            if (pakete.contains(e.paket())) out.add(e);
            if (pakete.contains(ohne) && gruppen.getOrDefault(ohne, Set.of()).size() == 1) {
                out.add(new Eintrag(e.bereich(), ohne, e.kennung(), e.status(), e.fixFassung(), e.betroffen(),
                        e.dringlichkeit(), e.sicherheitsquelle(), e.verweis(), e.importe()));
            }
        }
        if (!texte.isEmpty()) daten.cveTexte(texte);
        return unverstanden;
    }

    /** PHP-Releases von php.net (JSON): {fassung: {version?, tags: ["security"], date}}; Sicherheitsfassungen je Zweig. */
    private int php(Path datei, Set<String> zweige, Set<String> pakete, List<Eintrag> out) throws IOException {
        int unverstanden = 0;
        for (Map.Entry<String, JsonNode> r : json.readTree(datei.toFile()).properties()) {
            String fassung = r.getValue().path("version").asText(r.getKey()), zweig = Fassung.zweig(fassung, 2);
            if (!zweig.contains(".")) {
                unverstanden++;
            } else if (zweige.contains(zweig) && r.getValue().path("tags").toString().contains("\"security\"")) {
                out.add(new Eintrag(zweig, "php" + zweig, "PHP-" + fassung, "behoben", fassung, "", "hoch", false,
                        "https://www.php.net/ChangeLog-" + Fassung.zweig(fassung, 1) + ".php#" + fassung, ""));
            }
        }
        return unverstanden;
    }

    /** Node.js Security WG: Archiv des Repositorys, je Lücke vuln/core/N.json = {cve, vulnerable, patched, ref, severity}. */
    private int nodejs(Path datei, Set<String> bereiche, Set<String> pakete, List<Eintrag> out) throws IOException {
        return dokumente(datei, "(.*/)?vuln/core/[^/]+\\.json", (n, v) -> {
            List<String> kennungen = new ArrayList<>();
            v.path("cve").forEach(c -> kennungen.add(c.asText()));
            if (kennungen.isEmpty()) kennungen.add("NSWG-CORE-" + n.replaceAll(".*/|\\.json$", ""));
            String patched = v.path("patched").asText("");
            for (String k : kennungen) {
                out.add(new Eintrag("nodejs", "node", k, patched.isBlank() ? "offen" : "behoben", patched,
                        v.path("vulnerable").asText(""), dringlichkeit(v.path("severity").asText("")), false,
                        v.path("ref").asText(""), ""));
            }
            return v.path("vulnerable").asText("").isBlank() ? 1 : 0;
        });
    }

    /** nodejs.org dist/index.json: [{version, security, openssl, npm}]; Sicherheitsfassungen der Linien im Bedarf. */
    private int nodejsfassungen(Path datei, Set<String> majors, Set<String> pakete, List<Eintrag> out) throws IOException {
        int unverstanden = 0;
        for (JsonNode r : json.readTree(datei.toFile())) {
            String fassung = r.path("version").asText("").replaceFirst("^v", ""), major = Fassung.zweig(fassung, 1);
            if (major.isEmpty()) {
                unverstanden++;
            } else if (majors.contains(major) && r.path("security").asBoolean(false)) {
                // betroffen nennt, was die Fassung mitbringt (Abgleich: "<fix> bringt ... mit").
                out.add(new Eintrag(major, "node", "", "behoben", fassung, "OpenSSL " + r.path("openssl").asText("?")
                        + ", npm " + r.path("npm").asText("?"), "hoch", false,
                        "https://nodejs.org/en/blog/release/v" + fassung, ""));
            }
        }
        return unverstanden;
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
        return switch (urgency.replace("*", "").toLowerCase()) {
            case "critical" -> "kritisch";
            case "high" -> "hoch";
            case "medium", "moderate" -> "mittel";
            case "low", "unimportant", "negligible" -> "niedrig";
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
        Map<String, List<WeitereLeser.Zweig>> produkte = new LinkedHashMap<>();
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
            produkte.put(produkt, liste);
            zweige += liste.size();
        }
        // Erst wenn alle Produkte gelesen sind, in einem Schritt: ein Fehlschlag lässt den alten Stand ganz stehen.
        int n = zweige, u = unverstanden;
        tx.executeWithoutResult(t -> {
            produkte.forEach(daten::lebensendeSetzen);
            daten.umschalten("lebensende", daten.neueImportId(), "", n, u);
        });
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
        } else if (!alerts.istOffen("schwachstellen-daten")) {
            alerts.alarm("SCHWACHSTELLEN_DATEN", "warning", "schwachstellen-daten", "Schwachstellendaten",
                    String.join(", ", alt));
        }
    }
}
