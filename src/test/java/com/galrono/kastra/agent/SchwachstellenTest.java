/*
 * The vulnerability pages through SchwachstellenController as an administrator uses them: settings
 * (with an unknown level as the mistake), fetching the sources from a small HTTP feed in the test,
 * checking a node (the test agent answers COMMAND_BESTAND over the real gRPC server), its findings
 * and inventory, the overview, updating packages, acknowledging and lifting, the review list and
 * the acknowledge list. Also: the alarm of a finding is cleared once it is gone, the
 * review list counts end-of-life findings under their category, and a key reported in the facts
 * makes the inventory due.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.schwachstelle.Eintrag;
import com.galrono.kastra.schwachstelle.SchwachstellenDaten;
import com.galrono.kastra.schwachstelle.SchwachstellenService;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Sicherheitsprüfung: Quellen, Bestand, Befunde, Prüfliste und Einstellungen. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class SchwachstellenTest {

    private static final String CVE = "CVE-2099-7001";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    @Autowired SchwachstellenDaten daten;
    @Autowired SchwachstellenService service;
    @Autowired AlertService alerts;

    @Test
    void einstellungen() throws Exception {
        // "dringend" is not an accepted level, so the update answers 400 and names the offending
        // field under fields.
        mvc.perform(json(put("/api/v1/schwachstellen/einstellungen"), "{\"mindestdringlichkeit\":\"dringend\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.mindestdringlichkeit").exists());
        // A partial update with only alarm and karenzStunden is accepted and echoed back with
        // those values.
        mvc.perform(json(put("/api/v1/schwachstellen/einstellungen"), "{\"alarm\":\"kev\",\"karenzStunden\":5}"))
                .andExpect(jsonPath("$.alarm").value("kev")).andExpect(jsonPath("$.karenzStunden").value(5));
        mvc.perform(get("/api/v1/schwachstellen/einstellungen").with(admin()))
                .andExpect(jsonPath("$.quellen[0].name").value("debian"));
    }

    @Test
    void abrufUndUebersicht() throws Exception {
        // Port 0 lets the system pick a free port; the test reads it back from getAddress() when
        // it builds the source address.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The data is nested by package, then CVE, then release per codename. Codename kbtest and
        // fixed_version 1.0-2 match the node's kbpaket 1.0-1 from antworten(), which makes the CVE
        // fixable on that node.
        byte[] json = ("{\"kbpaket\":{\"" + CVE + "\":{\"description\":\"Test\",\"releases\":{\"kbtest\":"
                + "{\"status\":\"resolved\",\"fixed_version\":\"1.0-2\",\"urgency\":\"high\","
                + "\"repositories\":{\"kbtest-security\":\"1.0-2\"}}}}}}").getBytes(StandardCharsets.UTF_8);
        // Only /debian.json has a handler, and it sends the whole body with its exact length
        // before closing the exchange.
        feed.createContext("/debian.json", x -> { x.sendResponseHeaders(200, json.length); x.getResponseBody().write(json); x.close(); });
        feed.start();
        try (TestAgent agent = node()) {
            String aus = "{\"name\":\"%s\",\"adresse\":\"%s\"}";
            // Points debian at the feed and gives kev and lebensende an empty address, the same
            // form the sources test uses for sources it switches off.
            mvc.perform(json(put("/api/v1/schwachstellen/einstellungen"), "{\"quellen\":["
                    + aus.formatted("debian", "http://127.0.0.1:" + feed.getAddress().getPort() + "/debian.json") + ","
                    + aus.formatted("kev", "") + "," + aus.formatted("lebensende", "") + "]}")).andExpect(status().isOk());
            // The fetch is only accepted (202) and runs in the background, so the test waits for
            // the finding in the database.
            mvc.perform(post("/api/v1/schwachstellen/abruf").with(admin())).andExpect(status().isAccepted());
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject(
                    "SELECT count(*) FROM schwachstelle_befund WHERE server_id = ? AND kennung = ?",
                    Long.class, agent.serverId, CVE) > 0);
            // The overview spans every server in the shared database, so the JSONPath filter
            // narrows it to this node and hasItem tolerates other findings.
            mvc.perform(get("/api/v1/schwachstellen").with(admin()))
                    .andExpect(jsonPath("$.befunde[?(@.serverId == " + agent.serverId + ")].cve").value(hasItem(CVE)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails; the argument 0
            // means no delay.
            feed.stop(0);
        }
    }

    @Test
    void pruefenBestandUndBefunde() throws Exception {
        try (TestAgent agent = node()) {
            // quellpaket carries the "quelle" field from the reported inventory, which here has
            // the same name as the binary package.
            mvc.perform(get("/api/v1/servers/" + agent.serverId + "/bestand").with(admin()))
                    .andExpect(jsonPath("$.pakete[0].name").value("kbpaket"))
                    .andExpect(jsonPath("$.pakete[0].quellpaket").value("kbpaket"));
            // The entry is "behoben" with fix 1.0-2 and the installed version is 1.0-1, so the
            // finding lands in category behebbar.
            mvc.perform(get("/api/v1/servers/" + agent.serverId + "/schwachstellen").with(admin()))
                    .andExpect(jsonPath("$.bestand.codename").value("kbtest"))
                    .andExpect(jsonPath("$.befunde[0].kategorie").value("behebbar"))
                    .andExpect(jsonPath("$.befunde[0].cve").value(CVE));
        }
    }

    @Test
    void aktualisieren() throws Exception {
        try (TestAgent agent = node()) {
            // With alle true the answer lists the packages to update, here kbpaket.
            mvc.perform(json(post("/api/v1/servers/" + agent.serverId + "/schwachstellen/aktualisieren"), "{\"alle\":true}"))
                    .andExpect(jsonPath("$.pakete[0]").value("kbpaket"));
            // Nach dem Job liest der Panel den Bestand neu; mit der neuen Fassung ist der Befund erledigt.
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject(
                    "SELECT count(*) FROM schwachstelle_befund WHERE server_id = ? AND erledigt_am IS NULL",
                    Long.class, agent.serverId) == 0);
            // befehle records every command the node received, so this shows the update command
            // really reached the agent.
            assertThat(befehle).extracting(RunCommand::getType).contains(CommandType.COMMAND_PAKETE_AKTUALISIEREN);
        }
    }

    @Test
    void quittierenUndAufheben() throws Exception {
        try (TestAgent agent = node()) {
            long id = befund(agent);
            // Acknowledging stores the given reason and returns it.
            mvc.perform(json(post("/api/v1/schwachstellen/befunde/" + id + "/quittieren"), "{\"grund\":\"nicht erreichbar\"}"))
                    .andExpect(jsonPath("$.quittiertGrund").value("nicht erreichbar"));
            // Lifting the acknowledgement clears quittiertAm again.
            mvc.perform(delete("/api/v1/schwachstellen/befunde/" + id + "/quittierung").with(admin()))
                    .andExpect(jsonPath("$.quittiertAm").isEmpty());
        }
    }

    @Test
    void prueflisteUndQuittierliste() throws Exception {
        // Status "offen" writes the entry with an empty fix version, so the finding has no fix to
        // install.
        try (TestAgent agent = node("offen")) {
            long id = befund(agent);
            // The review list carries its document as a JSON string in inhalt, which is parsed a
            // second time below.
            String inhalt = JsonPath.read(mvc.perform(get("/api/v1/schwachstellen/pruefliste").with(admin()))
                    .andReturn().getResponse().getContentAsString(), "$.inhalt");
            // JsonPath yields small numbers as Integer, which is why the long id is cast before
            // comparing.
            assertThat((List<Object>) JsonPath.read(inhalt, "$.luecken[*].befunde[*].id")).contains((int) id);
            // The text is a header line followed by one line per finding, "CVE | package | id |
            // reason". uebernehmen true applies it, and the answer counts one acknowledged
            // finding.
            mvc.perform(json(post("/api/v1/schwachstellen/quittierliste"), "{\"uebernehmen\":true,\"text\":\"kastra-quittierung v1\\n"
                    + CVE + " | kbpaket | " + id + " | nicht genutzt\"}"))
                    .andExpect(jsonPath("$.quittiert").value(1));
        }
    }

    @Test
    void alarmEntwarntNachUpdate() throws Exception {
        // This raises the alarm on fixable findings from level hoch with no grace period, and the
        // entry written by node() has level hoch. The check inside node() therefore opens the
        // alarm at once.
        mvc.perform(json(put("/api/v1/schwachstellen/einstellungen"),
                "{\"alarm\":\"behebbar\",\"mindestdringlichkeit\":\"hoch\",\"karenzStunden\":0}")).andExpect(status().isOk());
        try (TestAgent agent = node()) {
            // The alarm key is "schwachstelle:" followed by the server id.
            assertThat(alerts.istOffen("schwachstelle:" + agent.serverId)).isTrue();
            mvc.perform(json(post("/api/v1/servers/" + agent.serverId + "/schwachstellen/aktualisieren"), "{\"alle\":true}"))
                    .andExpect(status().isOk());
            // After the update, antworten() reports 1.0-2, the next inventory closes the finding,
            // and the alarm is cleared.
            await().atMost(20, SECONDS).until(() -> !alerts.istOffen("schwachstelle:" + agent.serverId));
        }
    }

    @Test
    void prueflisteZaehltLebensendeUnterKategorie() throws Exception {
        // The review list counts over all servers in the shared database, so the test compares
        // against the counts taken before this node is checked.
        int fremd = ausgelassen("fremd"), andere = ausgelassen("andereKategorie");
        // PHP 7.0 ist über das hinterlegte Supportende abgelaufen; ohne php.net-Daten kommt „nicht erfasst“ dazu.
        TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("sw")).online(props, registry);
        // A try on an existing, effectively final variable closes the agent at the end just like a
        // declared resource.
        try (agent) {
            // The inventory holds a single php7.0 package with abgleich php and gives no version
            // or codename in system.
            agent.antworten(null, c -> "{\"format\":4,\"kennung\":\"p\",\"system\":{\"id\":\"debian\",\"container\":true},"
                    + "\"pakete\":[{\"name\":\"php7.0-cli\",\"fassung\":\"7.0.33-1\",\"quelle\":\"php7.0\","
                    + "\"herkunft\":\"php\",\"abgleich\":\"php\",\"gruppe\":\"php\",\"genutzt\":[]}]}");
            mvc.perform(post("/api/v1/servers/" + agent.serverId + "/schwachstellen/pruefen").with(admin()))
                    .andExpect(status().isOk());
            // fremd must stay unchanged; the end-of-life finding has to be counted under
            // andereKategorie instead, which must grow.
            assertThat(ausgelassen("fremd")).isEqualTo(fremd);
            assertThat(ausgelassen("andereKategorie")).isGreaterThan(andere);
        }
    }

    @Test
    void gemeldeteKennungMachtBestandFaellig() throws Exception {
        try (TestAgent agent = node()) {
            // Backdates the inventory attempt recorded by node() by 11 minutes, so the due check
            // below runs against an older attempt time.
            jdbc.update("UPDATE node_bestand SET versucht_am = now() - interval '11 minutes' WHERE server_id = ?", agent.serverId);
            // The facts report inventory key k2, while the last inventory answer carried k.
            agent.senden(AgentMessage.newBuilder().setFacts(NodeFacts.newBuilder().setHostname("x")
                    .setBestandKennung("k2")).build());
            // faellig takes server ids and a cutoff one day back; the wait covers the facts being
            // handled asynchronously.
            await().atMost(10, SECONDS).until(() -> daten.faellig(List.of(agent.serverId),
                    Instant.now().minus(1, ChronoUnit.DAYS)).contains(agent.serverId));
            // This is called directly rather than waiting for a schedule.
            service.faelligePruefen();
            // node() already asked for one inventory, so more than one BESTAND command shows that
            // the due check sent another.
            assertThat(befehle).filteredOn(c -> c.getType() == CommandType.COMMAND_BESTAND).hasSizeGreaterThan(1);
        }
    }

    /**
     * Reads the count under ausgelassen for the given reason from the review list.
     */
    private int ausgelassen(String grund) throws Exception {
        return JsonPath.read(mvc.perform(get("/api/v1/schwachstellen/pruefliste").with(admin()))
                .andReturn().getResponse().getContentAsString(), "$.ausgelassen." + grund);
    }

    /**
     * Holds the commands received by the node last set up through antworten(); each new node
     * replaces it.
     */
    private Queue<RunCommand> befehle;

    private TestAgent node() throws Exception {
        return node("behoben");
    }

    /** Ein Node mit einem Paket kbpaket 1.0-1 (Codename kbtest), die Lücke dazu mit Status {@code status}, geprüft. */
    private TestAgent node(String status) throws Exception {
        // A new import id per call; the entry below is written under it and then switched in.
        long importId = daten.neueImportId();
        // Only status behoben gets fix version 1.0-2; any other status gets an empty fix.
        daten.eintraegeSchreiben("debian", importId, List.of(new Eintrag("kbtest", "kbpaket", CVE, status,
                "behoben".equals(status) ? "1.0-2" : "", "", "hoch", true, "", "")));
        // Switches the debian source to this import for codename kbtest before the node is
        // checked, so the check reads the entry just written.
        daten.umschalten("debian", importId, "kbtest", 1, 0);
        // online() registers the agent, so the panel can send it commands over gRPC.
        TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("sw")).online(props, registry);
        // The responder must be in place before pruefen, because the check asks the node for its
        // inventory.
        antworten(agent);
        mvc.perform(post("/api/v1/servers/" + agent.serverId + "/schwachstellen/pruefen").with(admin()))
                .andExpect(status().isOk());
        return agent;
    }

    /**
     * queryForObject throws when no row or more than one row matches, so a missing finding fails
     * the test here.
     */
    private long befund(TestAgent agent) {
        return jdbc.queryForObject("SELECT id FROM schwachstelle_befund WHERE server_id = ? AND kennung = ?",
                Long.class, agent.serverId, CVE);
    }

    /** Antwortet als Node: den Bestand mit der aktuellen Fassung; ein Update hebt sie auf 1.0-2. */
    private void antworten(TestAgent agent) {
        // Mutable state that the background responder reads and the update command changes; it
        // starts at 1.0-1, below the fix 1.0-2.
        AtomicReference<String> fassung = new AtomicReference<>("1.0-1");
        befehle = agent.antworten(null, c -> {
            // Raises the version before answering, so every later BESTAND reports 1.0-2 and the
            // finding can be closed.
            if (c.getType() == CommandType.COMMAND_PAKETE_AKTUALISIEREN) fassung.set("1.0-2");
            // Commands other than BESTAND get an empty object; kandidat 1.0-2 is the version on
            // offer for an update.
            return c.getType() != CommandType.COMMAND_BESTAND ? "{}" : "{\"format\":4,\"kennung\":\"k\","
                    + "\"system\":{\"id\":\"debian\",\"versionId\":\"99\",\"codename\":\"kbtest\",\"container\":true},"
                    + "\"pakete\":[{\"name\":\"kbpaket\",\"arch\":\"amd64\",\"fassung\":\"" + fassung.get()
                    + "\",\"quelle\":\"kbpaket\",\"herkunft\":\"Debian\",\"abgleich\":\"debian\","
                    + "\"kandidat\":\"1.0-2\",\"gruppe\":\"system\",\"genutzt\":[]}]}";
        });
    }
}
