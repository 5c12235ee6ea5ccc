/*
 * Domain move through DomainMoveController as a user calls it: into another subscription on the same
 * node, onto a subscription on another node, rolling a finished move back and releasing the source;
 * the pre-check's checks that rest on the nodes' answers (target folder contents, PHP extensions,
 * WildFly data sources, files of the main domain).
 * Test agents (TestAgent) answer as the nodes over the real gRPC server; nodes, storage targets,
 * subscriptions and the vhost are inserted with SQL.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static com.galrono.kastra.agent.TestAgent.subscription;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Domain-Umzug: gleicher Node, anderer Node, Rücknahme, Freigabe der Quelle. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class DomainMoveTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    /**
     * The registry is passed to online, so the test agents count as connected nodes.
     */
    @Autowired AgentRegistry registry;

    @Test
    void gleicherNode() throws Exception {
        // verbunden enrolls a node with a fresh name and brings it online. The resource closes the
        // agent when the test ends.
        try (TestAgent a = verbunden()) {
            // From here on, node A answers every command automatically through antwort. The
            // returned queue collects the commands it received, and they are checked at the end.
            Queue<RunCommand> vonA = a.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            // The domain gets its own subscription on A, and the target is a second subscription
            // on the same node.
            long vhost = vhost(a.serverId);
            long ziel = subscription(jdbc, a.serverId);
            // starten already requires the status RUNNING, and ende waits up to 60 seconds for the
            // final state.
            int id = starten(vhost, ziel);
            ende(id, "SUCCEEDED");
            assertThat(jdbc.queryForObject("SELECT subscription_id FROM vhost WHERE id = ?", Long.class, vhost)).isEqualTo(ziel);
            // Even a move within one node must send the handover command.
            assertThat(vonA).extracting(RunCommand::getType).contains(CommandType.COMMAND_DOMAIN_UEBERGEBEN);
        }
    }

    @Test
    void andererNode() throws Exception {
        // Two nodes: vhost calls node for A, and the target's subscription is created after node
        // has run for B. Both therefore have the web role and a storage target with the same NFS
        // host and share.
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            a.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            Queue<RunCommand> vonB = b.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            long vhost = vhost(a.serverId);
            long ziel = subscription(jdbc, node(b.serverId));
            ende(starten(vhost, ziel), "SUCCEEDED");
            assertThat(jdbc.queryForObject("SELECT s.server_id FROM vhost v JOIN subscription s ON s.id = v.subscription_id"
                    + " WHERE v.id = ?", Long.class, vhost)).isEqualTo(b.serverId);
            // B must both restore the backup and take over the domain.
            assertThat(vonB).extracting(RunCommand::getType)
                    .contains(CommandType.COMMAND_BACKUP_RESTORE, CommandType.COMMAND_DOMAIN_UEBERGEBEN);
        }
    }

    @Test
    void zuruecknehmen() throws Exception {
        try (TestAgent a = verbunden()) {
            a.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            long vhost = vhost(a.serverId);
            // The source subscription is read before the move, so it can be compared after the
            // rollback.
            long quelle = jdbc.queryForObject("SELECT subscription_id FROM vhost WHERE id = ?", Long.class, vhost);
            int id = starten(vhost, subscription(jdbc, a.serverId));
            ende(id, "SUCCEEDED");
            // The rollback answers with the same move id, and its final state is then awaited as
            // ROLLED_BACK.
            mvc.perform(admin(post("/api/v1/domain-umzuege/" + id + "/zuruecknehmen"))).andExpect(jsonPath("$.id").value(id));
            ende(id, "ROLLED_BACK");
            // After the rollback, the vhost must belong to its original subscription again.
            assertThat(jdbc.queryForObject("SELECT subscription_id FROM vhost WHERE id = ?", Long.class, vhost)).isEqualTo(quelle);
        }
    }

    @Test
    void quelleFreigeben() throws Exception {
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            Queue<RunCommand> vonA = a.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            b.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            // Releasing the source requires a move to another node. Afterwards A must get the
            // cleanup and the command that discards the move repository.
            int id = starten(vhost(a.serverId), subscription(jdbc, node(b.serverId)));
            ende(id, "SUCCEEDED");
            mvc.perform(admin(post("/api/v1/domain-umzuege/" + id + "/freigeben")))
                    .andExpect(jsonPath("$.quelleFreigegeben").value(true));
            assertThat(vonA).extracting(RunCommand::getType)
                    .contains(CommandType.COMMAND_MOVE_CLEANUP, CommandType.COMMAND_UMZUG_REPOSITORY_VERWERFEN);
        }
    }

    @Test
    void zielordnerVorhanden() throws Exception {
        try (TestAgent a = verbunden()) {
            // An array holds the target folder's listing, so the lambda sees the value changed
            // below while the variable stays effectively final.
            String[] imZiel = {"[\"alt.txt\"]"};
            long vhost = vhost(a.serverId);
            long ziel = subscription(jdbc, a.serverId);
            // The check for directories is answered by folder. Paths under /home/s<target id>/
            // return the listing from imZiel, and any other folder returns index.php. The vhost
            // helper builds directories as /home/s<subscription>/<host>, which makes this prefix
            // match the target.
            a.antworten(ApplyResult.newBuilder(), c -> c.getType() != CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN ? antwort(c)
                    : c.getArgsMap().get("verzeichnisse").startsWith("/home/s" + ziel + "/")
                    ? "{\"vorhanden\":[\"" + c.getArgsMap().get("verzeichnisse") + "\"],\"inhalt\":{\""
                            + c.getArgsMap().get("verzeichnisse") + "\":" + imZiel[0] + "}}"
                    : "{\"vorhanden\":[\"" + c.getArgsMap().get("verzeichnisse") + "\"],\"inhalt\":{\""
                            + c.getArgsMap().get("verzeichnisse") + "\":[\"index.php\"]}}");
            // With alt.txt in the target there is no name clash, so the move is not blocked and
            // only a note is returned.
            assertThat(vorpruefung(vhost, ziel, false)).contains("\"blockiert\":false")
                    .contains("darin liegt alt.txt. Der Inhalt von");
            imZiel[0] = "[\"index.php\"]";
            // Now the target holds index.php, the same name as in the source folder, so the
            // pre-check must block the move.
            assertThat(vorpruefung(vhost, ziel, false)).contains("\"blockiert\":true")
                    .contains("darin liegt bereits index.php");
        }
    }

    @Test
    void phpErweiterungen() throws Exception {
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            // A reports gd and intl for PHP 8.3 and B only gd, so intl is the single extension
            // missing on B.
            a.antworten(ApplyResult.newBuilder(), c -> php(c, "\"gd\",\"intl\""));
            b.antworten(ApplyResult.newBuilder(), c -> php(c, "\"gd\""));
            // B's facts name a PHP runtime 8.3.6, which the test expects to match the domain's PHP
            // 8.3.
            jdbc.update("UPDATE server SET facts = '{\"runtimes\":[{\"type\":\"RUNTIME_PHP\",\"version\":\"8.3.6\"}]}'"
                    + " WHERE id = ?", b.serverId);
            long vhost = vhost(a.serverId);
            jdbc.update("UPDATE vhost SET runtime = 'php' WHERE id = ?", vhost);
            jdbc.update("INSERT INTO php_settings(vhost_id, version) VALUES (?, '8.3')", vhost);
            // The expected sentence names the target's hostname and the missing extension.
            assertThat(vorpruefung(vhost, subscription(jdbc, node(b.serverId)), false))
                    .contains("sind f\u00fcr PHP 8.3 geladen, auf " + hostname(b.serverId) + " fehlen: intl.");
        }
    }

    @Test
    void wildflyDatenquellen() throws Exception {
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            // A answers a WildFly configuration read with one datasource whose connection URL
            // points to db.extern.test. Every other command gets the default answer.
            a.antworten(ApplyResult.newBuilder(), c -> c.getType() != CommandType.COMMAND_WILDFLY_CONFIG_READ ? antwort(c)
                    : "{\"inhalt\":\"<datasource jndi-name=\\\"java:/Shop\\\" pool-name=\\\"ShopDS\\\">"
                            + "<connection-url>jdbc:mariadb://db.extern.test:3306/shop</connection-url></datasource>\"}");
            b.antworten(ApplyResult.newBuilder(), DomainMoveTest::antwort);
            // A WildFly instance on A and WildFly access for the vhost are what make the pre-check
            // read that configuration.
            jdbc.update("INSERT INTO wildfly_instance(server_id, version) VALUES (?, '30')", a.serverId);
            long vhost = vhost(a.serverId);
            jdbc.update("UPDATE vhost SET wildfly_access = true WHERE id = ?", vhost);
            assertThat(vorpruefung(vhost, subscription(jdbc, node(b.serverId)), false))
                    .contains("ShopDS verbindet sich mit db.extern.test.");
        }
    }

    @Test
    void dateienDerHauptdomain() throws Exception {
        try (TestAgent a = verbunden()) {
            long haupt = vhost(a.serverId);
            String ordner = jdbc.queryForObject("SELECT directory FROM vhost WHERE id = ?", String.class, haupt);
            // INSERT ... SELECT copies the subscription from the main domain, sets it as parent
            // and appends "-sub" to its directory, all in one statement.
            long sub = jdbc.queryForObject("INSERT INTO vhost(subscription_id, parent_id, hostname, directory)"
                    + " SELECT subscription_id, id, ?, directory || '-sub' FROM vhost WHERE id = ? RETURNING id",
                    Long.class, name("sub"), haupt);
            // The node answers with one hit only when the main domain's folder is searched for the
            // subdomain's folder as pattern. Any other request gets the default answer.
            a.antworten(ApplyResult.newBuilder(), c -> c.getType() == CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN
                    && c.getArgsMap().get("verzeichnisse").equals(ordner) && c.getArgsMap().get("muster").equals(ordner + "-sub")
                    ? "{\"anzahl\":1,\"treffer\":[\"" + ordner + "/config.php\"]}" : antwort(c));
            // Detaching a subdomain (herausloesen true) must report the one file in the main
            // domain's folder that names its path, with that file as example.
            assertThat(vorpruefung(sub, subscription(jdbc, a.serverId), true))
                    .contains("1 Datei(en) im Ordner von").contains("Zum Beispiel: " + ordner + "/config.php");
        }
    }

    /** Die Nodes melden nginx als laufend; eine Sicherung liefert einen Snapshot; sonst ein leeres Ergebnis. */
    private static String antwort(RunCommand c) {
        // Answers that nodes give when nothing else is set: nginx is active, a backup returns
        // snapshot s1, and any other command gets an empty JSON object.
        return switch (c.getType()) {
            case COMMAND_SERVICE_STATUS -> "{\"dienste\":[{\"name\":\"nginx\",\"aktiv\":true}]}";
            case COMMAND_BACKUP_RUN -> "{\"snapshotId\":\"s1\"}";
            default -> "{}";
        };
    }

    /** PHP 8.3 mit den Erweiterungen {@code erweiterungen} (JSON-Liste ohne Klammern), sonst wie antwort. */
    private static String php(RunCommand c, String erweiterungen) {
        // Only the PHP version query gets a special answer; erweiterungen is pasted between the
        // list brackets as it is.
        return c.getType() != CommandType.COMMAND_PHP_VERSIONS ? antwort(c)
                : "{\"fassungen\":[{\"version\":\"8.3\",\"installiert\":true,\"erweiterungen\":[" + erweiterungen + "]}]}";
    }

    private String vorpruefung(long vhost, long ziel, boolean herausloesen) throws Exception {
        // Returns the raw body with no status check, so tests can search the report text.
        return mvc.perform(admin(get("/api/v1/vhosts/" + vhost + "/umzug/vorpruefung?subscriptionId=" + ziel
                + "&herausloesen=" + herausloesen))).andReturn().getResponse().getContentAsString();
    }

    private String hostname(long serverId) {
        return jdbc.queryForObject("SELECT hostname FROM server WHERE id = ?", String.class, serverId);
    }

    private int starten(long vhost, long ziel) throws Exception {
        // The move must start in the status RUNNING; the id is read as an int from the response.
        String r = mvc.perform(json(post("/api/v1/vhosts/" + vhost + "/umzug"), "{\"subscriptionId\":" + ziel + "}"))
                .andExpect(jsonPath("$.status").value("RUNNING")).andReturn().getResponse().getContentAsString();
        return JsonPath.read(r, "$.id");
    }

    private void ende(int id, String status) throws Exception {
        // Polls every few moments until the quoted status text appears anywhere in the move's
        // JSON, failing after 60 seconds.
        await().atMost(60, SECONDS).until(() -> mvc.perform(admin(get("/api/v1/domain-umzuege/" + id)))
                .andReturn().getResponse().getContentAsString().contains("\"" + status + "\""));
    }

    /** Ein Web-Node mit dem gemeinsamen NFS-Sicherungsspeicher. */
    private long node(long id) {
        // ON CONFLICT DO NOTHING lets node be called again for a server that already has the web
        // role. The storage target insert has no such clause, so each call adds another 'nas' row.
        jdbc.update("INSERT INTO server_role(server_id, role) VALUES (?, 'web') ON CONFLICT DO NOTHING", id);
        jdbc.update("INSERT INTO storage_target(server_id, name, type, host, share_path, status)"
                + " VALUES (?, 'nas', 'nfs4', 'nas.test', '/export', 'OK')", id);
        return id;
    }

    /** Eine Domain in einer neuen Subscription des Nodes. */
    private long vhost(long serverId) {
        // The directory /home/s<subscription>/<host> is the form the target-folder check relies
        // on.
        long sub = subscription(jdbc, node(serverId));
        String host = name("d");
        return jdbc.queryForObject("INSERT INTO vhost(subscription_id, hostname, directory) VALUES (?, ?, ?) RETURNING id",
                Long.class, sub, host, "/home/s" + sub + "/" + host);
    }

    private TestAgent verbunden() throws Exception {
        // Each call enrolls a node with a fresh "w" name and brings it online.
        return TestAgent.enroll(props, ca, jdbc, name("w")).online(props, registry);
    }
}
