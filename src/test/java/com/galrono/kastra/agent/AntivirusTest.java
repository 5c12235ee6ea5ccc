/*
 * The virus scanner through AntivirusController as an administrator uses it: the node switches, the
 * subscription policy, a scan, the quarantine reconciliation and the four decisions on findings;
 * plus the two scheduled tasks (hourly reconciliation, supervision of orphaned scans), called as
 * the scheduler calls them. The test agent (TestAgent, hence this package) answers as the node over
 * the real gRPC server; subscriptions and findings are rows inserted with SQL.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static com.galrono.kastra.agent.TestAgent.subscription;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.provisioning.QuarantaeneAbgleich;
import com.galrono.kastra.provisioning.SuchlaufAufsicht;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Virenscanner: Schalter, Richtlinie, Suchlauf, Abgleich, Entscheidungen, Zeitsteuerung. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class AntivirusTest {

    /**
     * Base path of the antivirus API; every request URL in this class is built by appending to it.
     */
    private static final String AV = "/api/v1/antivirus";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    /**
     * The hourly quarantine reconciliation task, called here directly through regelmaessig() the
     * way the scheduler would call it.
     */
    @Autowired QuarantaeneAbgleich abgleich;
    /**
     * The supervision task for orphaned scans, also called directly through regelmaessig() instead
     * of waiting for the scheduler.
     */
    @Autowired SuchlaufAufsicht aufsicht;

    @Test
    void nodeSchalterSetzenUndLesen() throws Exception {
        try (TestAgent agent = verbunden()) {
            // The body sets only enabled, yet the response also reports mailScan as true, so a
            // switch left out of the request comes back true.
            mvc.perform(json(put(AV + "/servers/" + agent.serverId), "{\"enabled\":true}"))
                    .andExpect(jsonPath("$.enabled").value(true)).andExpect(jsonPath("$.mailScan").value(true));
            // Reading the server view makes the panel ask the node for COMMAND_AV_STATUS; the
            // agent answers installed true. The view nests the node's answer under node and takes
            // enabled from the switch stored by the PUT above.
            String sicht = agent.mitAgent(mvc, admin(get(AV + "/servers/" + agent.serverId)),
                    CommandType.COMMAND_AV_STATUS, "{\"installed\":true}", null);
            assertThat((Boolean) JsonPath.read(sicht, "$.enabled")).isTrue();
            assertThat((Boolean) JsonPath.read(sicht, "$.node.installed")).isTrue();
        }
    }

    @Test
    void richtlinieSpeichernUndLesen() throws Exception {
        // The subscription has no server, so reading and saving the policy needs no agent.
        long sub = subscription(jdbc, null);
        // No policy has been saved yet: configured is false and the schedule shown is "0 3 * * 0".
        mvc.perform(admin(get(AV + "/subscriptions/" + sub)))
                .andExpect(jsonPath("$.configured").value(false)).andExpect(jsonPath("$.schedule").value("0 3 * * 0"));
        // "jeden Tag" is not a five-field cron expression, so the save is refused with 400 and
        // VALIDATION_FAILED.
        mvc.perform(json(put(AV + "/subscriptions/" + sub), "{\"schedule\":\"jeden Tag\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // The schedule is sent with a leading and a trailing space and is stored trimmed as "30 2
        // * * *"; after this save, configured turns true.
        mvc.perform(json(put(AV + "/subscriptions/" + sub), "{\"schedule\":\" 30 2 * * * \",\"quarantine\":false,\"enabled\":true}"))
                .andExpect(jsonPath("$.configured").value(true)).andExpect(jsonPath("$.schedule").value("30 2 * * *"))
                .andExpect(jsonPath("$.quarantine").value(false)).andExpect(jsonPath("$.enabled").value(true));
    }

    @Test
    void suchlaufTraegtFundeEin() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = subscription(jdbc, agent.serverId);
            // One-element holder that mitAgent fills with the command the node received, so the
            // test can check its arguments afterwards.
            RunCommand[] befehl = new RunCommand[1];
            // The node reports one finding whose quarantine id is q-<sub>, plus dateien 3 for the
            // number of files scanned.
            agent.mitAgent(mvc, admin(post(AV + "/subscriptions/" + sub + "/scan")), CommandType.COMMAND_AV_SCAN,
                    "{\"funde\":[{\"pfad\":\"/home/s" + sub + "/x.php\",\"virus\":\"Eicar\",\"sha256\":\"ab\",\"id\":\"q-" + sub + "\"}],\"dateien\":3}",
                    befehl);
            // The scan path is the subscription's home /home/s<sub>. No policy was saved for this
            // subscription, so quarantine true is what the command carries without one.
            assertThat(befehl[0].getArgsMap()).containsEntry("path", "/home/s" + sub).containsEntry("quarantine", "true");
            // The scan row is finished asynchronously after the node answers, so the test polls
            // for up to 10 seconds until it reads SUCCEEDED.
            await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(jdbc.queryForObject(
                    "SELECT status FROM malware_scan WHERE subscription_id = ?", String.class, sub)));
            // A finding the node reported with a quarantine id is stored as QUARANTINED, not
            // FOUND.
            assertThat(jdbc.queryForObject("SELECT status FROM malware_finding WHERE subscription_id = ?",
                    String.class, sub)).isEqualTo("QUARANTINED");
        }
    }

    @Test
    void abgleichTraegtNach() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = subscription(jdbc, agent.serverId);
            // The node's inventory entry refers to the subscription by its name rather than its
            // id, so the test reads the name to build the reply.
            String name = jdbc.queryForObject("SELECT name FROM subscription WHERE id = ?", String.class, sub);
            String antwort = agent.mitAgent(mvc, admin(post(AV + "/servers/" + agent.serverId + "/reconcile")),
                    CommandType.COMMAND_QUARANTINE_BESTAND, "{\"eintraege\":[{\"id\":\"n-" + sub + "\",\"subscription\":\""
                            + name + "\",\"pfad\":\"/home/s" + sub + "/y.php\",\"virus\":\"Eicar\"}]}", null);
            // The single inventory entry is not yet in the database, so the reconciliation reports
            // added 1.
            assertThat((Integer) JsonPath.read(antwort, "$.added")).isEqualTo(1);
            // The new row is found by the subscription together with the node's quarantine id
            // n-<sub>.
            assertThat(jdbc.queryForObject("SELECT count(*) FROM malware_finding WHERE subscription_id = ?"
                    + " AND quarantine_id = ?", Integer.class, sub, "n-" + sub)).isEqualTo(1);
        }
    }

    @Test
    void zuruecklegen() throws Exception {
        try (TestAgent agent = verbunden()) {
            // The finding is inserted already QUARANTINED with quarantine id q-r and accepted
            // false.
            long fund = fund(subscription(jdbc, agent.serverId), agent.serverId, "QUARANTINED", "q-r", false);
            String antwort = agent.mitAgent(mvc, admin(post(AV + "/findings/" + fund + "/restore")),
                    CommandType.COMMAND_QUARANTINE_RESTORE, "{}", null);
            // After a restore the response reports accepted true, even though the row was inserted
            // with accepted false.
            assertThat((String) JsonPath.read(antwort, "$.status")).isEqualTo("RESTORED");
            assertThat((Boolean) JsonPath.read(antwort, "$.accepted")).isTrue();
        }
    }

    @Test
    void loeschen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long fund = fund(subscription(jdbc, agent.serverId), agent.serverId, "QUARANTINED", "q-d", false);
            // DELETE on a finding is passed on to the node as COMMAND_QUARANTINE_DELETE, and the
            // agent's empty answer is enough for the finding to end up DELETED.
            String antwort = agent.mitAgent(mvc, admin(delete(AV + "/findings/" + fund)),
                    CommandType.COMMAND_QUARANTINE_DELETE, "{}", null);
            assertThat((String) JsonPath.read(antwort, "$.status")).isEqualTo("DELETED");
        }
    }

    @Test
    void bestaetigen() throws Exception {
        // Accepting a finding is decided in the database alone, so this test connects no node.
        long sub = subscription(jdbc, null);
        long fund = fund(sub, null, "FOUND", null, false);
        // A second FOUND finding with the same path, virus and hash; the fund helper derives all
        // three from the subscription alone.
        fund(sub, null, "FOUND", null, false);
        mvc.perform(admin(post(AV + "/findings/" + fund + "/accept")))
                .andExpect(jsonPath("$.status").value("ACCEPTED")).andExpect(jsonPath("$.accepted").value(true))
                .andExpect(jsonPath("$.closed").value(1));
        // Accepting the same finding a second time is refused with AV_FINDING_STATE.
        mvc.perform(admin(post(AV + "/findings/" + fund + "/accept")))
                .andExpect(jsonPath("$.code").value("AV_FINDING_STATE"));
    }

    @Test
    void bestaetigungAufheben() throws Exception {
        // Inserted with status ACCEPTED and the accepted flag already set.
        long fund = fund(subscription(jdbc, null), null, "ACCEPTED", null, true);
        // Withdrawing the acceptance clears the flag but leaves the status at ACCEPTED.
        mvc.perform(admin(delete(AV + "/findings/" + fund + "/accept")))
                .andExpect(jsonPath("$.accepted").value(false)).andExpect(jsonPath("$.status").value("ACCEPTED"));
    }

    @Test
    void abgleichNachZeitplanMarkiertFehlendes() throws Exception {
        try (TestAgent agent = verbunden()) {
            long fund = fund(subscription(jdbc, agent.serverId), agent.serverId, "QUARANTINED", "q-weg", false);
            // Backdates detected_at by one hour before the scheduled reconciliation looks at the
            // finding.
            jdbc.update("UPDATE malware_finding SET detected_at = now() - interval '1 hour' WHERE id = ?", fund);
            // This overload of mitAgent takes a callable instead of an HTTP request. The scheduled
            // method runs inside it, and the agent answers its inventory request with an empty
            // list.
            agent.mitAgent(() -> {
                abgleich.regelmaessig();
                return "";
            }, CommandType.COMMAND_QUARANTINE_BESTAND, "{\"eintraege\":[]}", null);
            // q-weg is missing from the empty inventory, so the reconciliation sets missing_since
            // on the finding instead of deleting it.
            assertThat(jdbc.queryForObject("SELECT missing_since IS NOT NULL FROM malware_finding WHERE id = ?",
                    Boolean.class, fund)).isTrue();
        }
    }

    @Test
    void aufsichtSchliesstVerwaistenLauf() {
        long sub = subscription(jdbc, null);
        // The scan row names the instance 'verschwunden' and gives no status, so the status comes
        // from the column default.
        jdbc.update("INSERT INTO malware_scan(subscription_id, instance_id) VALUES (?, 'verschwunden')", sub);
        // The scan's instance is not one that is running, so the supervision closes the scan as
        // FAILED.
        aufsicht.regelmaessig();
        assertThat(jdbc.queryForObject("SELECT status FROM malware_scan WHERE subscription_id = ?", String.class, sub))
                .isEqualTo("FAILED");
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    private long fund(long sub, Long serverId, String status, String quarantaene, boolean accepted) {
        // Inserts a finding with a path, virus and hash fixed per subscription (path
        // /home/s<sub>/x.php, virus Eicar, hash ab). serverId and quarantaene may be null. Returns
        // the new row id.
        return jdbc.queryForObject("INSERT INTO malware_finding(subscription_id, server_id, path, virus, sha256,"
                + " quarantine_id, status, accepted, detected_at) VALUES (?, ?, ?, 'Eicar', 'ab', ?, ?, ?, now())"
                + " RETURNING id", Long.class, sub, serverId, "/home/s" + sub + "/x.php", quarantaene, status, accepted);
    }

    /**
     * Enrolls a new node with an "av" name and brings it online in the registry; callers close it
     * through try-with-resources.
     */
    private TestAgent verbunden() throws Exception {
        return TestAgent.enroll(props, ca, jdbc, name("av")).online(props, registry);
    }
}
