/*
 * Nodes through ServerController as an administrator uses them: enroll tokens (create, list,
 * redeem, revoke), the server's own settings and life cycle (label, roles, disable, resume,
 * delete), and the node actions that go through the agent. The test agent (TestAgent, hence this
 * package) answers as the node over the real gRPC server.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.DriftReport;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Enroll-Tokens, Verwaltung der Nodes und Aktionen über den Agent. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class ServerTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    /**
     * Supplies the enroll port and the DNS settings; dnsNodeBekommtBeimAnmeldenNsNamen changes
     * this shared instance and then restores it.
     */
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    /**
     * Used by online() so the agent can be reached for commands.
     */
    @Autowired AgentRegistry registry;

    @Test
    void enrollTokens() throws Exception {
        String host = name("tok");
        // The token answer must carry the fingerprint of the current CA certificate, both as a
        // field and as the --ca-fingerprint argument inside the hint.
        String fingerabdruck = CaService.fingerprint(ca.current().getCaCertPem());
        // Creates a token valid for 30 minutes with roles web and dns. Its value starts with kbt_
        // and is kept for redeeming below.
        String token = JsonPath.read(mvc.perform(json(post("/api/v1/servers/enroll-token"),
                        "{\"hostname\":\"" + host + "\",\"roles\":[\"web\",\"dns\"],\"validMinutes\":30}"))
                .andExpect(jsonPath("$.token").value(startsWith("kbt_")))
                .andExpect(jsonPath("$.caFingerprint").value(fingerabdruck))
                .andExpect(jsonPath("$.hint").value(org.hamcrest.Matchers.containsString("--ca-fingerprint " + fingerabdruck)))
                .andReturn().getResponse().getContentAsString(), "$.token");
        // An unknown role such as kaffee is rejected with VALIDATION_FAILED.
        mvc.perform(json(post("/api/v1/servers/enroll-token"), "{\"roles\":[\"kaffee\"]}"))
                .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // A second token that is never redeemed stays open and is revoked at the end.
        String zweiter = name("tok");
        mvc.perform(json(post("/api/v1/servers/enroll-token"), "{\"hostname\":\"" + zweiter + "\"}"));
        // Both hostnames are among the open tokens; hasItems tolerates tokens left by other tests.
        mvc.perform(get("/api/v1/servers/enroll-tokens").with(admin()))
                .andExpect(jsonPath("$[*].hostname").value(org.hamcrest.Matchers.hasItems(host, zweiter)));

        // Der Agent löst das Token ein; danach ist es nicht mehr offen.
        try (TestAgent agent = TestAgent.enroll(props.getGrpc().getEnrollPort(), ca.caPem(), token, host)) {
            // The server created by redeeming takes its hostname and both roles from the token.
            mvc.perform(get("/api/v1/servers/" + agent.serverId).with(admin()))
                    .andExpect(jsonPath("$.hostname").value(host))
                    .andExpect(jsonPath("$.roles").value(containsInAnyOrder("web", "dns")));
        }
        // A redeemed token is no longer listed as open.
        String offen = mvc.perform(get("/api/v1/servers/enroll-tokens").with(admin()))
                .andExpect(jsonPath("$[*].hostname").value(not(hasItem(host))))
                .andReturn().getResponse().getContentAsString();
        // The filter yields a list of ids for the second hostname, and the first one is revoked.
        Number id = JsonPath.<java.util.List<Number>>read(offen, "$[?(@.hostname == '" + zweiter + "')].id").get(0);
        mvc.perform(delete("/api/v1/servers/enroll-tokens/" + id).with(admin()))
                .andExpect(jsonPath("$.status").value("deleted"));
        // Revoking the same token again fails with NOT_FOUND, so a token can be revoked only once.
        mvc.perform(delete("/api/v1/servers/enroll-tokens/" + id).with(admin()))
                .andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }

    @Test
    void serverVerwalten() throws Exception {
        // The agent is enrolled only, not online, which is why resuming below ends in OFFLINE.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("srv"))) {
            String s = "/api/v1/servers/" + agent.serverId;
            // JSON numbers come back as Integer here, hence the cast of the server id.
            mvc.perform(get("/api/v1/servers").with(admin())).andExpect(jsonPath("$[*].id").value(hasItem((int) agent.serverId)));
            // The label is trimmed. NS names are lower-cased, lose a trailing dot, drop empties
            // and collapse duplicates, so the three entries become only ns1.example.test.
            mvc.perform(json(put(s), "{\"label\":\" Erster \",\"ftpEnabled\":true,\"http2Enabled\":false,"
                            + "\"nsNames\":[\"NS1.Example.test\",\"ns1.example.test.\",\"\"]}"))
                    .andExpect(jsonPath("$.label").value("Erster"))
                    .andExpect(jsonPath("$.ftpEnabled").value(true))
                    .andExpect(jsonPath("$.http2Enabled").value(false))
                    .andExpect(jsonPath("$.nsNames").value(org.hamcrest.Matchers.contains("ns1.example.test")));
            // A space inside an NS name is rejected.
            mvc.perform(json(put(s), "{\"nsNames\":[\"ns1 .example.com\"]}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // Roles are replaced by the given set.
            mvc.perform(json(put(s + "/roles"), "{\"roles\":[\"web\",\"db\"]}"))
                    .andExpect(jsonPath("$.roles").value(containsInAnyOrder("web", "db")));
            mvc.perform(json(put(s + "/roles"), "{\"roles\":[\"tee\"]}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));

            // A node must be disabled before it can be deleted, so this first delete fails.
            mvc.perform(delete(s).with(admin())).andExpect(jsonPath("$.code").value("NODE_NOT_DISABLED"));
            mvc.perform(post(s + "/stilllegen").with(admin())).andExpect(jsonPath("$.status").value("DISABLED"));
            // Resuming yields OFFLINE because this agent never came online. The node is then
            // disabled again so the delete below is allowed.
            mvc.perform(post(s + "/wiederaufnehmen").with(admin())).andExpect(jsonPath("$.status").value("OFFLINE"));
            mvc.perform(post(s + "/stilllegen").with(admin())).andExpect(jsonPath("$.status").value("DISABLED"));
            mvc.perform(delete(s).with(admin())).andExpect(jsonPath("$.status").value("deleted"));
            // After deletion, reading the node also answers NOT_FOUND.
            mvc.perform(get(s).with(admin())).andExpect(jsonPath("$.code").value("NOT_FOUND"));
        }
    }

    @Test
    void knotenAktionenUeberDenAgent() throws Exception {
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("akt"))) {
            String s = "/api/v1/servers/" + agent.serverId;
            // The agent must be online before commands are sent; antworten below then answers in
            // the background.
            agent.online(props, registry);
            // Gives a payload per command type; types not listed get an empty string, and states
            // get the ApplyResult from antworten().
            Queue<RunCommand> befehle = antworten(agent, Map.of(
                    CommandType.COMMAND_DRIFT_CHECK, "1 Abweichung",
                    CommandType.COMMAND_SSH_OVERVIEW, "PermitRootLogin no",
                    CommandType.COMMAND_SERVICE_STATUS, "nginx active",
                    CommandType.COMMAND_UPDATES_STATUS, "{\"ausstehend\":[{\"paket\":\"bash\"}]}",
                    CommandType.COMMAND_APPARMOR_STATUS, "{\"profile\":3}",
                    CommandType.COMMAND_LOG_BELEGUNG, "{\"bytes\":4096}",
                    CommandType.COMMAND_LOG_AUFRAEUMEN, "{\"dateien\":2,\"bytes\":4096}",
                    CommandType.COMMAND_APACHE_MODULES, "{\"aktiv\":[\"rewrite\"]}",
                    CommandType.COMMAND_DISTRO_PRECHECK, "{\"bereit\":true}"));

            // Apply starts a job and returns its id at once, so the job table is polled until the
            // run has succeeded.
            long job = ((Number) JsonPath.read(mvc.perform(post(s + "/apply").with(admin())).andReturn()
                    .getResponse().getContentAsString(), "$.jobId")).longValue();
            await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(
                    jdbc.queryForObject("SELECT status FROM job WHERE id = ?", String.class, job)));
            // The dry run returns the node's ApplyResult directly: changed true and the written
            // path set in antworten().
            mvc.perform(post(s + "/dry-run").with(admin()))
                    .andExpect(jsonPath("$.changed").value(true)).andExpect(jsonPath("$.writtenPaths[0]").value("/etc/nginx/x.conf"));
            // antworten() sends facts with kernel 6.1-test before answering FACTS, so the response
            // already shows them.
            mvc.perform(post(s + "/facts").with(admin())).andExpect(jsonPath("$.kernel").value("6.1-test"));
            mvc.perform(post(s + "/drift-check").with(admin())).andExpect(jsonPath("$.result").value("1 Abweichung"));
            // The drift report sent before the DRIFT_CHECK answer is stored and listed for this
            // server.
            mvc.perform(get("/api/v1/drift?serverId=" + agent.serverId).with(admin()))
                    .andExpect(jsonPath("$[0].path").value("/etc/nginx/x.conf"));
            // The SSH overview and the service status are passed through as plain text.
            mvc.perform(get(s + "/ssh-overview").with(admin())).andExpect(content().string("PermitRootLogin no"));
            mvc.perform(get(s + "/services").with(admin())).andExpect(content().string("nginx active"));

            // The mode is trimmed and lower-cased; streng is not an accepted mode.
            mvc.perform(json(put(s + "/apparmor"), "{\"enabled\":true,\"mode\":\" Enforce \"}")).andExpect(jsonPath("$.mode").value("enforce"));
            mvc.perform(json(put(s + "/apparmor"), "{\"mode\":\"streng\"}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // The node part is the APPARMOR_STATUS payload.
            mvc.perform(get(s + "/apparmor").with(admin())).andExpect(jsonPath("$.node.profile").value(3));
            // Days are lower-cased, so Mon becomes mon.
            mvc.perform(json(put(s + "/updates"), "{\"enabled\":true,\"days\":[\"Mon\"],\"start\":\"03:30\"}"))
                    .andExpect(jsonPath("$.days[0]").value("mon"));
            mvc.perform(get(s + "/updates").with(admin())).andExpect(jsonPath("$.start").value("03:30"))
                    .andExpect(jsonPath("$.node.ausstehend[0].paket").value("bash"));
            mvc.perform(get(s + "/updates/ausstehend").with(admin())).andExpect(jsonPath("$.ausstehend[0].paket").value("bash"));
            // GET /updates and GET /updates/ausstehend each sent one UPDATES_STATUS, with
            // trockenlauf nein and then nur in that order. A third such command would fail
            // containsExactly.
            assertThat(befehle).filteredOn(c -> c.getType() == CommandType.COMMAND_UPDATES_STATUS)
                    .extracting(c -> c.getArgsMap().get("trockenlauf")).containsExactly("nein", "nur");
            // Zero keep days are rejected with their own code, while 30 is stored.
            mvc.perform(json(put(s + "/protokolle"), "{\"keepDays\":0}")).andExpect(jsonPath("$.code").value("LOG_AUFBEWAHRUNG_UNGUELTIG"));
            mvc.perform(json(put(s + "/protokolle"), "{\"keepDays\":30}")).andExpect(jsonPath("$.keepDays").value(30));
            // belegung is the LOG_BELEGUNG payload, and cleaning up returns the LOG_AUFRAEUMEN
            // payload.
            mvc.perform(get(s + "/protokolle").with(admin())).andExpect(jsonPath("$.belegung.bytes").value(4096));
            mvc.perform(post(s + "/protokolle/aufraeumen").with(admin())).andExpect(jsonPath("$.dateien").value(2));

            // A config without a [Peer] section is rejected.
            mvc.perform(json(put(s + "/wireguard"), "{\"config\":\"[Interface]\\nPrivateKey = a=\\n\"}"))
                    .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // With a peer present, its Endpoint value comes back as gegenstelle.
            mvc.perform(json(put(s + "/wireguard"), "{\"config\":\"[Interface]\\nPrivateKey = a=\\n[Peer]\\n"
                    + "PublicKey = b=\\nEndpoint = 192.0.2.1:51820\\n\"}")).andExpect(jsonPath("$.gegenstelle").value("192.0.2.1:51820"));
            mvc.perform(get(s + "/wireguard").with(admin())).andExpect(jsonPath("$.hinterlegt").value(true));
            // Deleting removes the stored config, so hinterlegt turns false.
            mvc.perform(delete(s + "/wireguard").with(admin())).andExpect(jsonPath("$.hinterlegt").value(false));
            // " Mod_Rewrite " is trimmed, lower-cased and loses its mod_ prefix, then collapses
            // with "rewrite" into one module.
            mvc.perform(json(put(s + "/apache-module"), "{\"modules\":[\" Mod_Rewrite \",\"rewrite\"]}"))
                    .andExpect(jsonPath("$.modules").value(org.hamcrest.Matchers.contains("rewrite")));
            mvc.perform(get(s + "/apache-module").with(admin())).andExpect(jsonPath("$.node.aktiv[0]").value("rewrite"));

            // Die Adressen hat der Agent mit seinen Facts gemeldet.
            mvc.perform(json(put(s + "/dns-listen"), "{\"adressen\":[\"192.0.2.10\"]}")).andExpect(jsonPath("$.adressen[0]").value("192.0.2.10"));
            mvc.perform(json(put(s + "/dns-listen"), "{\"adressen\":[\"10.9.9.9\"]}")).andExpect(jsonPath("$.code").value("DNS_LISTEN_UNBEKANNT"));
            // verfuegbar lists the addresses reported in the facts.
            mvc.perform(get(s + "/dns-listen").with(admin())).andExpect(jsonPath("$.verfuegbar[0]").value("192.0.2.10"));
            mvc.perform(json(put(s + "/dns-adresse"), "{\"ipv4\":\"203.0.113.5\"}")).andExpect(jsonPath("$.wirkung.ipv4").value("203.0.113.5"));
            // An IPv6 address is not accepted as ipv4.
            mvc.perform(json(put(s + "/dns-adresse"), "{\"ipv4\":\"2001:db8::1\"}")).andExpect(jsonPath("$.code").value("DNS_ADRESSE_UNGUELTIG"));
            mvc.perform(get(s + "/dns-adresse").with(admin())).andExpect(jsonPath("$.ipv4").value("203.0.113.5"));

            // Sets up a subscription and a php vhost on this server with PHP 8.1, using RETURNING
            // to get the new ids.
            Long sub = jdbc.queryForObject("INSERT INTO subscription (name, unix_user, home_dir, server_id) VALUES (?, ?, '/var/www/x', ?)"
                    + " RETURNING id", Long.class, name("s"), name("u"), agent.serverId);
            Long vhost = jdbc.queryForObject("INSERT INTO vhost (subscription_id, hostname, directory, runtime) VALUES (?, ?, 'x', 'php')"
                    + " RETURNING id", Long.class, sub, name("php"));
            jdbc.update("INSERT INTO php_settings (vhost_id, version) VALUES (?, '8.1')", vhost);
            // The upgrade view combines the DISTRO_PRECHECK payload with the PHP versions in use
            // on the node.
            mvc.perform(get(s + "/distro-upgrade").with(admin())).andExpect(jsonPath("$.node.bereit").value(true))
                    .andExpect(jsonPath("$.php[0].version").value("8.1"));
            // Moving from 8.1 to 8.3 changes the one vhost set up above.
            mvc.perform(json(put(s + "/php-migrate"), "{\"from\":\"8.1\",\"to\":\"8.3\"}")).andExpect(jsonPath("$.changed").value(1));
            // A bare "8" without from is rejected.
            mvc.perform(json(put(s + "/php-migrate"), "{\"to\":\"8\"}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        }
    }

    @Test
    void stillgelegterNodeRolltNichtAus() throws Exception {
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("still"))) {
            String s = "/api/v1/servers/" + agent.serverId;
            mvc.perform(post(s + "/stilllegen").with(admin())).andExpect(jsonPath("$.status").value("DISABLED"));
            // A disabled node gets no rollout: the answer is 400 with NODE_DISABLED.
            mvc.perform(post(s + "/apply").with(admin())).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.code").value("NODE_DISABLED"));
        }
    }

    @Test
    void probelaufAufUnbekanntemNode() throws Exception {
        // An id with no server answers 404 NOT_FOUND.
        mvc.perform(post("/api/v1/servers/999999999/dry-run").with(admin())).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }

    @Test
    void dnsNodeBekommtBeimAnmeldenNsNamen() throws Exception {
        // props is shared by the whole test context, so the NS domain is saved here and restored
        // in finally to leave other tests unaffected.
        String vorher = props.getDns().getNsDomain();
        String domain = name("ns");
        props.getDns().setNsDomain(domain);
        try {
            String host = name("dns");
            // The token has the dns role, so the enrolled node is a DNS node.
            String token = JsonPath.read(mvc.perform(json(post("/api/v1/servers/enroll-token"),
                    "{\"hostname\":\"" + host + "\",\"roles\":[\"dns\"]}")).andReturn().getResponse().getContentAsString(), "$.token");
            try (TestAgent agent = TestAgent.enroll(props.getGrpc().getEnrollPort(), ca.caPem(), token, host)) {
                // On enrollment the node gets ns1 followed by the configured domain as its first
                // NS name.
                mvc.perform(get("/api/v1/servers/" + agent.serverId).with(admin()))
                        .andExpect(jsonPath("$.nsNames[0]").value("ns1." + domain));
            }
        } finally {
            props.getDns().setNsDomain(vorher);
        }
    }

    @Test
    void sauberePruefungBeendetDenDriftAlarm() throws Exception {
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("drift")).online(props, registry)) {
            // Reads only the newest alert event for the key. The list is empty while no event
            // exists, so the waits below compare against a one-element list.
            String offen = "SELECT NOT resolved FROM alert_event WHERE alert_key = ? ORDER BY id DESC LIMIT 1";
            String schluessel = "DRIFT_DETECTED:" + agent.serverId;
            // A report with one drifted path opens the alarm.
            agent.senden(AgentMessage.newBuilder().setDrift(DriftReport.newBuilder()
                    .addItems(DriftItem.newBuilder().setPath("/etc/nginx/x.conf"))).build());
            await().atMost(10, SECONDS).until(() -> jdbc.queryForList(offen, Boolean.class, schluessel).equals(List.of(true)));
            // An empty report with no items resolves the alarm.
            agent.senden(AgentMessage.newBuilder().setDrift(DriftReport.getDefaultInstance()).build());
            await().atMost(10, SECONDS).until(() -> jdbc.queryForList(offen, Boolean.class, schluessel).equals(List.of(false)));
        }
    }

    /**
     * Antwortet im Hintergrund als Node: Zustände mit einer Änderung, Befehle mit der Nutzlast aus
     * {@code nutzlast}; vor der Antwort auf FACTS kommen Facts, vor DRIFT_CHECK ein Drift-Bericht.
     */
    private static Queue<RunCommand> antworten(TestAgent agent, Map<CommandType, String> nutzlast) {
        // Every apply or dry run gets the same result: changed, diff +x and one written path.
        return agent.antworten(ApplyResult.newBuilder().setChanged(true).setDiff("+x").addWrittenPaths("/etc/nginx/x.conf"), c -> {
            // Facts and drift are sent before the payload is returned, so the panel already has
            // them when it handles the answer.
            if (c.getType() == CommandType.COMMAND_FACTS) {
                agent.senden(AgentMessage.newBuilder().setFacts(NodeFacts.newBuilder()
                        .setKernel("6.1-test").addIpv4("192.0.2.10")).build());
            } else if (c.getType() == CommandType.COMMAND_DRIFT_CHECK) {
                agent.senden(AgentMessage.newBuilder().setDrift(DriftReport.newBuilder()
                        .addItems(DriftItem.newBuilder().setPath("/etc/nginx/x.conf"))).build());
            }
            // Commands missing from the map get an empty payload.
            return nutzlast.getOrDefault(c.getType(), "");
        });
    }
}
