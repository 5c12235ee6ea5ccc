/*
 * The source readers of the vulnerability import as an administrator uses them: a small HTTP feed in
 * the test serves one source in its published format (OSV for Ubuntu, Packagist, Maven and Go, the
 * PHP releases JSON, the Node.js security WG archive, the Node.js version index), every other source
 * is switched off, a node (the test agent answers COMMAND_BESTAND over the real gRPC server) is
 * checked, the sources are fetched and the node's findings show what that source knows. Further the
 * end-of-life source that keeps its old set when a product fails, and the data alarm raised once.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.schwachstelle.SchwachstellenEinstellungen;
import com.galrono.kastra.schwachstelle.SchwachstellenImport;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Sicherheitsprüfung: die Leser der Quellen, das Lebensende in einem Schritt und der Datenalarm. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class SchwachstellenQuellenTest {

    private static final String NODE = "{\"name\":\"node\",\"pfad\":\"/usr/bin/node\",\"fassung\":\"v22.5.0\","
            + "\"gruppe\":\"nodejs\",\"oekosystem\":\"nodejs\"}";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    @Autowired SchwachstellenImport importDienst;
    @Autowired AlertService alerts;

    /** Pfad → Inhalt, den der Feed des Tests ausliefert; fehlt ein Pfad, antwortet er 404. */
    private final Map<String, byte[]> feeds = new ConcurrentHashMap<>();
    private HttpServer feed;

    @AfterEach
    void feedStoppen() {
        if (feed != null) feed.stop(0);
    }

    @Test
    void ubuntu() throws Exception {
        String osv = """
                {"id":"UBUNTU-CVE-2099-7101","upstream":["CVE-2099-7101"],"severity":[{"type":"Ubuntu","score":"high"}],
                 "affected":[{"package":{"ecosystem":"Ubuntu:24.04:LTS","name":"kbdemo","purl":"pkg:deb/ubuntu/kbdemo@1.0-2?arch=source&distro=kbnoble"},
                   "ranges":[{"type":"ECOSYSTEM","events":[{"introduced":"0"},{"fixed":"1.0-2"}]}]}]}""";
        String offen = osv.replace("7101", "7102").replace(",{\"fixed\":\"1.0-2\"}", "");
        assertThat(befunde("ubuntu", ("{\"vulns\":[" + osv + "," + offen + "]}").getBytes(StandardCharsets.UTF_8),
                "{\"id\":\"ubuntu\",\"versionId\":\"24.04\",\"codename\":\"kbnoble\",\"container\":true}",
                "{\"name\":\"kbdemo\",\"arch\":\"amd64\",\"fassung\":\"1.0-1\",\"quelle\":\"kbdemo\",\"herkunft\":\"Ubuntu\","
                        + "\"abgleich\":\"ubuntu\",\"gruppe\":\"system\",\"genutzt\":[]}", ""))
                .contains("ubuntu behebbar kbdemo CVE-2099-7101 1.0-2", "ubuntu offen kbdemo CVE-2099-7102 ");
    }

    @Test
    void php() throws Exception {
        String releases = "{\"8.3.15\":{\"tags\":[],\"date\":\"19 Dec 2099\"},\"8.3.14\":{\"tags\":[\"security\"],\"date\":\"21 Nov 2099\"}}";
        assertThat(befunde("php", releases.getBytes(StandardCharsets.UTF_8), debian(),
                "{\"name\":\"php8.3-cli\",\"arch\":\"amd64\",\"fassung\":\"8.3.10-1\",\"quelle\":\"php8.3\",\"herkunft\":\"sury\","
                        + "\"abgleich\":\"php\",\"gruppe\":\"php\",\"genutzt\":[]}", ""))
                .contains("php behebbar php8.3  8.3.14");
    }

    @Test
    void nodejs() throws Exception {
        assertThat(befunde("nodejs", zip("security-wg-main/vuln/core/1.json", "{\"cve\":[\"CVE-2099-7301\"],"
                + "\"vulnerable\":\"22.x || 20.x\",\"patched\":\"^22.9.0 || ^20.18.0\",\"severity\":\"high\"}"), debian(), "", NODE))
                .contains("nodejs behebbar nodejs-22 CVE-2099-7301 22.9.0");
    }

    @Test
    void nodejsfassungen() throws Exception {
        assertThat(befunde("nodejsfassungen", ("[{\"version\":\"v22.11.0\",\"openssl\":\"3.0.15+quic\",\"npm\":\"10.9.0\","
                + "\"security\":true},{\"version\":\"v22.12.0\",\"security\":false}]").getBytes(StandardCharsets.UTF_8), debian(), "", NODE))
                .contains("nodejs behebbar nodejs-22  22.11.0");
    }

    @Test
    void packagist() throws Exception {
        assertThat(befunde("packagist", zip("GHSA-kb01.json", osv("GHSA-kb01", "CVE-2099-7401", "Packagist", "kb/mailer", "6.9.1")),
                debian(), "", "{\"name\":\"kb/mailer\",\"pfad\":\"/srv/app/vendor/kb/mailer\",\"fassung\":\"6.8.0\","
                        + "\"gruppe\":\"roundcube\",\"oekosystem\":\"packagist\"}"))
                .contains("packagist behebbar kb/mailer CVE-2099-7401 6.9.1");
    }

    /** Ein Jar ohne Maven-Gruppe ("?:name") trifft, weil OSV das Artefakt nur in einer Gruppe kennt. */
    @Test
    void maven() throws Exception {
        assertThat(befunde("maven", zip("GHSA-kb02.json", osv("GHSA-kb02", "CVE-2099-7402", "Maven", "org.kb:kb-databind", "2.15.2")),
                debian(), "", "{\"name\":\"?:kb-databind\",\"pfad\":\"/opt/wildfly/modules/kb-databind-2.14.0.jar\","
                        + "\"fassung\":\"2.14.0\",\"gruppe\":\"wildfly\",\"oekosystem\":\"maven\",\"enthaltenIn\":\"wildfly-30\"}"))
                .contains("maven behebbar ?:kb-databind (wildfly-30) CVE-2099-7402 2.15.2");
    }

    @Test
    void go() throws Exception {
        String osv = osv("GO-2099-kb03", "CVE-2099-7403", "Go", "golang.org/x/kb", "0.17.0")
                .replace("]}]}", "],\"ecosystem_specific\":{\"imports\":[{\"path\":\"golang.org/x/kb/html\"}]}}]}");
        assertThat(befunde("go", zip("GO-2099-kb03.json", osv), debian(), "", "{\"name\":\"golang.org/x/kb\",\"pfad\":\"/usr/bin/kbtool\","
                + "\"fassung\":\"v0.16.0\",\"gruppe\":\"system\",\"oekosystem\":\"go\",\"enthaltenIn\":\"kbtool\","
                + "\"goPaketeBekannt\":true,\"goPakete\":[\"golang.org/x/kb/html\"]}"))
                .contains("go behebbar golang.org/x/kb (kbtool) CVE-2099-7403 0.17.0");
    }

    /** Scheitert ein Produkt, bleibt der ganze alte Stand: auch die schon gelesenen Produkte davor. */
    @Test
    void lebensendeSchaltetNurGanz() throws Exception {
        for (String p : List.of("php", "nodejs", "wildfly", "debian", "ubuntu")) feeds.put("eol/" + p + ".json", eol("2099-01-01"));
        try (TestAgent agent = node(debian(), "", "")) {
            quellen(Map.of("lebensende", "eol/"));
            abrufen("lebensende");
            feeds.put("eol/php.json", eol("2099-12-31"));
            feeds.remove("eol/wildfly.json");
            abrufen("lebensende");
            assertThat(jdbc.queryForObject("SELECT ende FROM schwachstelle_lebensende WHERE produkt = 'php' AND zweig = 'kb9'",
                    LocalDate.class)).isEqualTo(LocalDate.of(2099, 1, 1));
            assertThat(jdbc.queryForObject("SELECT fehler FROM schwachstelle_quelle WHERE name = 'lebensende'", String.class))
                    .contains("404");
        }
    }

    /** Solange der Datenalarm offen ist, löst ein weiterer Abruf keinen zweiten aus. */
    @Test
    void datenalarmEinmal() throws Exception {
        try (TestAgent agent = node(debian(), "", "")) {
            alerts.entwarnung("SCHWACHSTELLEN_DATEN", "schwachstellen-daten", "Schwachstellendaten");
            // KEV antwortet 404; ihr Stand ist so alt, als käme seit Langem nichts mehr.
            quellen(Map.of("kev", "kev.json"));
            Timestamp t = jdbc.queryForObject("SELECT now()", Timestamp.class);
            jdbc.update("UPDATE schwachstelle_quelle SET stand_am = NULL WHERE name = 'kev'");
            abrufen("kev");
            abrufen("kev");
            assertThat(jdbc.queryForObject("SELECT count(*) FROM alert_event WHERE alert_key = 'schwachstellen-daten' "
                    + "AND NOT resolved AND created_at > ?", Long.class, t)).isEqualTo(1);
        }
    }

    /**
     * Dient {@code inhalt} als einzige Quelle, prüft einen Node mit diesem Bestand und ruft ab; die offenen Befunde des
     * Nodes als "quelle kategorie paket kennung fix".
     */
    private List<String> befunde(String quelle, byte[] inhalt, String system, String pakete, String fremd) throws Exception {
        feeds.put(quelle, inhalt);
        try (TestAgent agent = node(system, pakete, fremd)) {
            quellen(Map.of(quelle, quelle));
            abrufen(quelle);
            List<Map<String, Object>> befunde = JsonPath.read(mvc.perform(get("/api/v1/servers/" + agent.serverId + "/schwachstellen")
                    .with(admin())).andReturn().getResponse().getContentAsString(), "$.befunde");
            return befunde.stream().map(b -> b.get("quelle") + " " + b.get("kategorie") + " " + b.get("paket") + " "
                    + b.get("cve") + " " + b.get("fixFassung")).toList();
        }
    }

    /** Startet den Feed und schaltet die genannten Quellen (Name → Pfad im Feed) ein, alle anderen ab. */
    private void quellen(Map<String, String> pfade) throws Exception {
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", x -> {
            byte[] b = feeds.get(x.getRequestURI().getPath().substring(1));
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        feed.start();
        String basis = "http://127.0.0.1:" + feed.getAddress().getPort() + "/";
        mvc.perform(json(put("/api/v1/schwachstellen/einstellungen"), "{\"quellen\":[" + SchwachstellenEinstellungen.QUELLEN.stream()
                .map(q -> "{\"name\":\"" + q.name() + "\",\"adresse\":\"" + (pfade.containsKey(q.name()) ? basis + pfade.get(q.name()) : "") + "\"}")
                .collect(Collectors.joining(",")) + "]}")).andExpect(status().isOk());
    }

    /** Stößt den Abruf an und wartet, bis er die Quelle abgerufen hat und fertig ist. */
    private void abrufen(String quelle) throws Exception {
        Timestamp t = jdbc.queryForObject("SELECT now()", Timestamp.class);
        mvc.perform(post("/api/v1/schwachstellen/abruf").with(admin())).andExpect(status().isAccepted());
        await().atMost(30, SECONDS).until(() -> !importDienst.laeuft() && jdbc.queryForObject(
                "SELECT count(*) FROM schwachstelle_quelle WHERE name = ? AND abgerufen_am > ?", Long.class, quelle, t) > 0);
    }

    /** Ein geprüfter Node, der diesen Bestand meldet (system als JSON-Objekt, pakete und fremd als Feldinhalt). */
    private TestAgent node(String system, String pakete, String fremd) throws Exception {
        TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("swq")).online(props, registry);
        agent.antworten(null, c -> "{\"format\":4,\"kennung\":\"k\",\"system\":" + system + ",\"pakete\":[" + pakete
                + "],\"fremd\":[" + fremd + "]}");
        mvc.perform(post("/api/v1/servers/" + agent.serverId + "/schwachstellen/pruefen").with(admin())).andExpect(status().isOk());
        return agent;
    }

    private static String debian() {
        return "{\"id\":\"debian\",\"versionId\":\"99\",\"codename\":\"kbtest\",\"container\":true}";
    }

    /** Eine OSV-Meldung zu einem Paket: betroffen ab 0, behoben in {@code fix}. */
    private static String osv(String id, String cve, String oekosystem, String paket, String fix) {
        return "{\"id\":\"" + id + "\",\"aliases\":[\"" + cve + "\"],\"database_specific\":{\"severity\":\"HIGH\"},"
                + "\"affected\":[{\"package\":{\"ecosystem\":\"" + oekosystem + "\",\"name\":\"" + paket + "\"},"
                + "\"ranges\":[{\"type\":\"ECOSYSTEM\",\"events\":[{\"introduced\":\"0\"},{\"fixed\":\"" + fix + "\"}]}]}]}";
    }

    private static byte[] eol(String ende) {
        return ("[{\"cycle\":\"kb9\",\"eol\":\"" + ende + "\",\"latest\":\"kb9.1\"}]").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(String name, String inhalt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(inhalt.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
