/*
 * Runtimes of a node through RuntimeController as an administrator uses them: PHP versions,
 * extensions, package source, update and default; Node.js versions and default; the container
 * runtime. The test agent (TestAgent, hence this package) answers as the node over the real gRPC
 * server: reads with fixed version lists, jobs with success, and every command is kept for checks.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Laufzeiten eines Nodes: PHP, Node.js und Container. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class RuntimeTest {

    /** Was der Node auf die Lesebefehle meldet; Aufträge beantwortet er leer mit Erfolg. */
    private static final Map<CommandType, String> NUTZLAST = Map.of(
            CommandType.COMMAND_PHP_VERSIONS, "{\"fassungen\":[{\"version\":\"8.2\",\"installiert\":true,"
                    + "\"pakete\":[\"php8.2-cli\",\"php8.2-fpm\"]},{\"version\":\"8.4\",\"installiert\":false}]}",
            CommandType.COMMAND_NODE_VERSIONS, "{\"fassungen\":[{\"version\":\"22\",\"installiert\":true}]}",
            CommandType.COMMAND_PODMAN_STATUS, "{\"installiert\":false}",
            CommandType.COMMAND_PHP_EXT_INSTALL, "{\"eingespielt\":[\"intl\"]}");

    private static TestAgent agent;
    private static Queue<RunCommand> befehle;

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void phpListe() throws Exception {
        mvc.perform(get(node() + "/php").with(admin()))
                .andExpect(jsonPath("$.fassungen[0].pakete[1]").value("php8.2-fpm"))
                .andExpect(jsonPath("$.standard").value("8.2"));
    }

    @Test
    void phpEinspielen() throws Exception {
        // The extension " gd " reaches the node as "gd": the list ["intl"," gd "] turns into the
        // single argument "intl,gd", trimmed and joined by commas without spaces.
        RunCommand c = job(json(post(node() + "/php"), "{\"version\":\"8.4\",\"erweiterungen\":[\"intl\",\" gd \"]}"),
                CommandType.COMMAND_PHP_INSTALL);
        assertThat(c.getArgsMap()).containsEntry("version", "8.4").containsEntry("erweiterungen", "intl,gd");
    }

    @Test
    void phpEntfernen() throws Exception {
        String n = node();
        // Makes PHP 7.4 used by a vhost: a subscription on the test node's server, a vhost with
        // runtime 'php' under it, and php_settings pointing that vhost at 7.4.
        Long sub = jdbc.queryForObject("INSERT INTO subscription (name, unix_user, home_dir, server_id) VALUES (?, ?, '/var/www/x', ?)"
                + " RETURNING id", Long.class, name("s"), name("u"), agent.serverId);
        Long vhost = jdbc.queryForObject("INSERT INTO vhost (subscription_id, hostname, directory, runtime) VALUES (?, ?, 'x', 'php')"
                + " RETURNING id", Long.class, sub, name("php"));
        jdbc.update("INSERT INTO php_settings (vhost_id, version) VALUES (?, '7.4')", vhost);
        // Removing a version a vhost still uses is refused with RUNTIME_IN_USE and creates no job,
        // while 8.0 below has no user and goes to the node as COMMAND_PHP_REMOVE.
        mvc.perform(delete(n + "/php/7.4").with(admin())).andExpect(jsonPath("$.code").value("RUNTIME_IN_USE"));
        assertThat(job(mvc.perform(delete(n + "/php/8.0").with(admin())), CommandType.COMMAND_PHP_REMOVE).getArgsMap())
                .containsEntry("version", "8.0");
    }

    @Test
    void phpErweiterungen() throws Exception {
        // Installing and removing extensions go through two different endpoints with the same body
        // and must end up with identical command arguments.
        RunCommand ein = job(json(post(node() + "/php/erweiterungen"), "{\"version\":\"8.2\",\"erweiterungen\":[\"intl\"]}"),
                CommandType.COMMAND_PHP_EXT_INSTALL);
        RunCommand aus = job(json(post(node() + "/php/erweiterungen/entfernen"), "{\"version\":\"8.2\",\"erweiterungen\":[\"intl\"]}"),
                CommandType.COMMAND_PHP_EXT_REMOVE);
        assertThat(ein.getArgsMap()).isEqualTo(aus.getArgsMap()).containsEntry("erweiterungen", "intl");
    }

    @Test
    void auftragBehaeltDieAntwortDesNodes() throws Exception {
        // The job id is read as an int here; job() below casts to Number instead, so it also works
        // when JsonPath returns a Long.
        int job = JsonPath.read(json(post(node() + "/php/erweiterungen"), "{\"version\":\"8.2\",\"erweiterungen\":[\"intl\"]}")
                .andReturn().getResponse().getContentAsString(), "$.jobId");
        // The node answers on its own thread, so the job row is polled until it reaches SUCCEEDED
        // before its result is read.
        await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(
                jdbc.queryForObject("SELECT status FROM job WHERE id = ?", String.class, job)));
        // The job's result is the node's reply kept as it came, here the NUTZLAST payload for
        // COMMAND_PHP_EXT_INSTALL.
        mvc.perform(get("/api/v1/jobs/" + job).with(admin()))
                .andExpect(jsonPath("$.result").value("{\"eingespielt\":[\"intl\"]}"));
    }

    @Test
    void phpPaketquelle() throws Exception {
        // There is no request body and no argument check; the test passes once the job succeeds
        // and a COMMAND_PHP_SOURCE command was received, otherwise orElseThrow fails it.
        job(mvc.perform(post(node() + "/php/paketquelle").with(admin())), CommandType.COMMAND_PHP_SOURCE);
    }

    @Test
    void phpAktualisieren() throws Exception {
        // The response lists the packages that the node's PHP list gives for 8.2, and the command
        // carries them joined by a space: ["php8.2-cli","php8.2-fpm"] becomes "php8.2-cli
        // php8.2-fpm".
        RunCommand c = job(json(post(node() + "/php/aktualisieren"), "{\"version\":\"8.2\"}")
                .andExpect(jsonPath("$.pakete[0]").value("php8.2-cli")), CommandType.COMMAND_PAKETE_AKTUALISIEREN);
        assertThat(c.getArgsMap()).containsEntry("pakete", "php8.2-cli php8.2-fpm");
    }

    @Test
    void phpStandard() throws Exception {
        // " 8.4 " is stored as "8.4", and the default version counts as in use, so deleting it is
        // refused although no vhost uses it; the last line sets 8.2 back so phpListe expects "8.2"
        // whichever test runs first.
        json(put(node() + "/php/standard"), "{\"version\":\" 8.4 \"}").andExpect(jsonPath("$.standard").value("8.4"));
        mvc.perform(delete(node() + "/php/8.4").with(admin())).andExpect(jsonPath("$.code").value("RUNTIME_IN_USE"));
        json(put(node() + "/php/standard"), "{\"version\":\"8.2\"}");
    }

    @Test
    void nodeListe() throws Exception {
        mvc.perform(get(node() + "/nodejs").with(admin()))
                .andExpect(jsonPath("$.fassungen[0].version").value("22")).andExpect(jsonPath("$.standard").value("22"));
    }

    @Test
    void nodeEinspielen() throws Exception {
        // "22.1" is rejected with VALIDATION_FAILED, while the plain major version "24" below
        // becomes a COMMAND_NODE_INSTALL job.
        json(post(node() + "/nodejs"), "{\"version\":\"22.1\"}").andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        assertThat(job(json(post(node() + "/nodejs"), "{\"version\":\"24\"}"), CommandType.COMMAND_NODE_INSTALL).getArgsMap())
                .containsEntry("version", "24");
    }

    @Test
    void nodeEntfernen() throws Exception {
        assertThat(job(mvc.perform(delete(node() + "/nodejs/20").with(admin())), CommandType.COMMAND_NODE_REMOVE).getArgsMap())
                .containsEntry("version", "20");
    }

    @Test
    void nodeStandard() throws Exception {
        // As with PHP, the default Node.js version cannot be removed; resetting it to "22" keeps
        // nodeListe's expectation true in any test order.
        json(put(node() + "/nodejs/standard"), "{\"version\":\"18\"}").andExpect(jsonPath("$.standard").value("18"));
        mvc.perform(delete(node() + "/nodejs/18").with(admin())).andExpect(jsonPath("$.code").value("RUNTIME_IN_USE"));
        json(put(node() + "/nodejs/standard"), "{\"version\":\"22\"}");
    }

    @Test
    void containerAnsicht() throws Exception {
        // installiert false comes from the COMMAND_PODMAN_STATUS payload, and domains is 0 because
        // no vhost of the test node uses containers.
        mvc.perform(get(node() + "/container").with(admin()))
                .andExpect(jsonPath("$.installiert").value(false)).andExpect(jsonPath("$.domains").value(0));
    }

    @Test
    void containerEinrichten() throws Exception {
        job(mvc.perform(post(node() + "/container").with(admin())), CommandType.COMMAND_PODMAN_INSTALL);
    }

    @AfterAll
    static void schliessen() {
        // agent stays null when no test called node(), for example when only some tests were
        // selected.
        if (agent != null) agent.close();
    }

    /** Der Pfad der Laufzeiten des Test-Nodes; beim ersten Aufruf meldet sich der Agent an. */
    private String node() throws Exception {
        // Creating the shared agent under the class lock leaves only one enrolled node even if
        // test methods run in parallel.
        synchronized (RuntimeTest.class) {
            if (agent == null) {
                agent = TestAgent.enroll(props, ca, jdbc, name("rt")).online(props, registry);
                // Each command is answered with its NUTZLAST entry, or "{}" for jobs without one;
                // the returned queue collects every command the node receives.
                befehle = agent.antworten(ApplyResult.newBuilder(), c -> NUTZLAST.getOrDefault(c.getType(), "{}"));
            }
        }
        // Each test builds its URLs from this path, so the first call also decides the server id
        // that every later test uses.
        return "/api/v1/nodes/" + agent.serverId + "/laufzeiten";
    }

    /** Wartet, bis der Auftrag gelungen ist, und gibt den Befehl zurück, den der Node dafür bekam. */
    private RunCommand job(ResultActions r, CommandType typ) throws Exception {
        // JsonPath returns an Integer or a Long depending on the number's size, so the value goes
        // through Number.
        long job = ((Number) JsonPath.read(r.andReturn().getResponse().getContentAsString(), "$.jobId")).longValue();
        await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(
                jdbc.queryForObject("SELECT status FROM job WHERE id = ?", String.class, job)));
        // The queue keeps commands from earlier tests, for example COMMAND_PHP_EXT_INSTALL from
        // two tests, so reduce((a, b) -> b) takes the newest command of the type; when none is
        // found, orElseThrow fails the test.
        return befehle.stream().filter(c -> c.getType() == typ).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Requests with a body go through TestAgent.json; unlike the other calls in this class, no
     * with(admin()) is added here.
     */
    private ResultActions json(MockHttpServletRequestBuilder r, String body) throws Exception {
        return mvc.perform(TestAgent.json(r, body));
    }
}
