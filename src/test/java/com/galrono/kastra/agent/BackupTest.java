/*
 * Backups through BackupController as a user calls them: policy, run now, history, run log, runs of
 * a node, repository access, snapshots and browsing, file/mailbox/database restore, check, storage
 * targets (list, create with and without host, update, test, delete) and restore tests. The test
 * agent (TestAgent, hence this package) answers as the node over the real gRPC server; subscriptions,
 * runs and mail rows are inserted with SQL.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static com.galrono.kastra.agent.TestAgent.subscription;
import static org.assertj.core.api.Assertions.assertThat;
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
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Sicherung: Regel, Läufe, Snapshots, Wiederherstellungen, Prüfung, Sicherungsziele, Probeläufe. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class BackupTest {

    /**
     * Base path of the backup API; all request URLs in this class start with it.
     */
    private static final String B = "/api/v1/backup";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void regelSetzenUndLesen() throws Exception {
        // The server row is inserted with SQL and has no agent; reading and saving a policy does
        // not reach the node.
        long sub = subscription(jdbc, server());
        // Before any save, configured is false.
        mvc.perform(admin(get(B + "/subscriptions/" + sub))).andExpect(jsonPath("$.configured").value(false));
        // The schedule is sent padded with spaces and stored trimmed as "0 3 * * *". keepDaily 5
        // is stored as given.
        mvc.perform(json(put(B + "/subscriptions/" + sub), "{\"schedule\":\" 0 3 * * * \",\"keepDaily\":5}"))
                .andExpect(jsonPath("$.schedule").value("0 3 * * *")).andExpect(jsonPath("$.keepDaily").value(5));
        // The body above set no umfang, yet the saved policy lists heimatverzeichnis as its first
        // scope entry.
        mvc.perform(admin(get(B + "/subscriptions/" + sub)))
                .andExpect(jsonPath("$.configured").value(true)).andExpect(jsonPath("$.umfang[0].art").value("heimatverzeichnis"));
    }

    @Test
    void sofortSichern() throws Exception {
        try (TestAgent agent = verbunden()) {
            // The policy must exist first: the run needs the repository password, which only the
            // API writes, encrypted (see mitRegel).
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            RunCommand[] befehl = new RunCommand[1];
            // force=true in the query reaches the node as the force argument. The node answers
            // with a snapshot id, a count of new files and a log text.
            String lauf = agent.mitAgent(mvc, admin(post(B + "/subscriptions/" + sub + "/run?force=true")),
                    CommandType.COMMAND_BACKUP_RUN, "{\"snapshotId\":\"abcd1234\",\"filesNew\":3,\"protokoll\":\"ok\"}", befehl);
            // The path backed up is the subscription home /home/s<sub>.
            assertThat(befehl[0].getArgsMap()).containsEntry("path", "/home/s" + sub).containsEntry("force", "true");
            // The panel answers with the run itself, marked SUCCEEDED and carrying the snapshot id
            // the node reported.
            assertThat((String) JsonPath.read(lauf, "$.status")).isEqualTo("SUCCEEDED");
            assertThat((String) JsonPath.read(lauf, "$.snapshotId")).isEqualTo("abcd1234");
        }
    }

    @Test
    void verlauf() throws Exception {
        long sub = mitRegel(subscription(jdbc, server()));
        // Inserts a finished run with snapshot feed0001 and no log.
        lauf(sub, null);
        // The history entry also carries serverName, which the inserted run row does not hold
        // itself.
        mvc.perform(admin(get(B + "/subscriptions/" + sub + "/runs")))
                .andExpect(jsonPath("$[0].snapshotId").value("feed0001")).andExpect(jsonPath("$[0].serverName").isNotEmpty());
    }

    @Test
    void protokollEinesLaufs() throws Exception {
        // The log text stored with the run comes back unchanged from the protokoll endpoint.
        long lauf = lauf(mitRegel(subscription(jdbc, server())), "3 Dateien gesichert");
        mvc.perform(admin(get(B + "/runs/" + lauf + "/protokoll"))).andExpect(jsonPath("$.protokoll").value("3 Dateien gesichert"));
    }

    @Test
    void laeufeEinesNodes() throws Exception {
        // A fresh server, so the node filter below can only match runs of this test's
        // subscription.
        long server = server();
        long sub = mitRegel(subscription(jdbc, server));
        lauf(sub, null);
        // Runs listed for a node are tied to their subscription through the policy row.
        mvc.perform(admin(get(B + "/runs?serverId=" + server))).andExpect(jsonPath("$[0].subscriptionId").value(sub));
    }

    @Test
    void repositoryZugang() throws Exception {
        long sub = mitRegel(subscription(jdbc, server()));
        // The repository address is /backup/sub-<id>, and the password comes back readable even
        // though the row holds it encrypted.
        mvc.perform(admin(get(B + "/subscriptions/" + sub + "/repository")))
                .andExpect(jsonPath("$.adresse").value("/backup/sub-" + sub)).andExpect(jsonPath("$.kennwort").isNotEmpty());
    }

    @Test
    void snapshots() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            // The panel passes the node's snapshot list through with the node's own field name
            // short_id.
            String liste = agent.mitAgent(mvc, admin(get(B + "/subscriptions/" + sub + "/snapshots")),
                    CommandType.COMMAND_BACKUP_SNAPSHOTS, "[{\"short_id\":\"abcd1234\"}]", null);
            assertThat((String) JsonPath.read(liste, "$[0].short_id")).isEqualTo("abcd1234");
        }
    }

    @Test
    void snapshotDurchsehen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            RunCommand[] befehl = new RunCommand[1];
            // The snapshot id is part of the URL path and the directory to list is given as a
            // query parameter.
            String liste = agent.mitAgent(mvc, admin(get(B + "/subscriptions/" + sub + "/snapshots/abcd1234?path=/home/s" + sub)),
                    CommandType.COMMAND_BACKUP_BROWSE, "[{\"name\":\"index.php\",\"type\":\"file\"}]", befehl);
            // Both reach the node as arguments: snapshotId from the path and path from the query.
            assertThat(befehl[0].getArgsMap()).containsEntry("snapshotId", "abcd1234").containsEntry("path", "/home/s" + sub);
            assertThat((String) JsonPath.read(liste, "$[0].name")).isEqualTo("index.php");
        }
    }

    @Test
    void postfachZurueckholen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            // A mail domain in mode full under the subscription, so it has mailboxes that can be
            // restored.
            long domain = jdbc.queryForObject("INSERT INTO mail_domain(subscription_id, server_id, name, mode)"
                    + " VALUES (?, ?, ?, 'full') RETURNING id", Long.class, sub, agent.serverId, "m" + sub + ".test");
            // Mailbox info with a dummy password hash; only its id and local part matter here.
            long box = jdbc.queryForObject("INSERT INTO mailbox(mail_domain_id, local_part, password_hash)"
                    + " VALUES (?, 'info', 'x') RETURNING id", Long.class, domain);
            // The mailbox is chosen by id and restored from the snapshot into the folder Alt.
            String antwort = agent.mitAgent(mvc, json(post(B + "/subscriptions/" + sub + "/postfach-restore"),
                            "{\"snapshotId\":\"abcd1234\",\"mailboxId\":" + box + ",\"ziel\":\"Alt\"}"),
                    CommandType.COMMAND_BACKUP_POSTFACH_RESTORE, "{\"nachrichten\":3}", null);
            assertThat((String) JsonPath.read(antwort, "$.adresse")).isEqualTo("info@m" + sub + ".test");
            assertThat((Integer) JsonPath.read(antwort, "$.nachrichten")).isEqualTo(3);
        }
    }

    @Test
    void dateienWiederherstellen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            RunCommand[] befehl = new RunCommand[1];
            // Both paths lie inside the subscription home: include selects what to restore and
            // target is where it is written.
            String antwort = agent.mitAgent(mvc, json(post(B + "/subscriptions/" + sub + "/restore"),
                            "{\"snapshotId\":\"abcd1234\",\"include\":\"/home/s" + sub + "/a\",\"target\":\"/home/s" + sub + "/zurueck\"}"),
                    CommandType.COMMAND_BACKUP_RESTORE, "{}", befehl);
            assertThat(befehl[0].getArgsMap()).containsEntry("target", "/home/s" + sub + "/zurueck");
            assertThat((String) JsonPath.read(antwort, "$.target")).isEqualTo("/home/s" + sub + "/zurueck");
        }
    }

    @Test
    void datenbankEinspielen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            // A database named shop on the same node, so the restore request can name it.
            jdbc.update("INSERT INTO db_instance(subscription_id, server_id, name) VALUES (?, ?, 'shop')", sub, agent.serverId);
            RunCommand[] befehl = new RunCommand[1];
            String antwort = agent.mitAgent(mvc, json(post(B + "/subscriptions/" + sub + "/db-restore"),
                    "{\"snapshotId\":\"abcd1234\",\"database\":\"shop\"}"), CommandType.COMMAND_BACKUP_DB_RESTORE, "{\"bytes\":100}", befehl);
            // The dump path is derived from home and database name, for example
            // /home/s42/.kastra-sicherung/shop.sql for subscription 42 and database shop.
            assertThat(befehl[0].getArgsMap()).containsEntry("dumpPfad", "/home/s" + sub + "/.kastra-sicherung/shop.sql");
            // The node's byte count is returned as reported.
            assertThat((Integer) JsonPath.read(antwort, "$.bytes")).isEqualTo(100);
        }
    }

    @Test
    void pruefen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            // daten=true asks for a check that includes the data; the node's output text is
            // returned unchanged.
            String antwort = agent.mitAgent(mvc, admin(post(B + "/subscriptions/" + sub + "/pruefung?daten=true")),
                    CommandType.COMMAND_BACKUP_CHECK, "{\"ausgabe\":\"no errors were found\"}", null);
            assertThat((String) JsonPath.read(antwort, "$.ausgabe")).isEqualTo("no errors were found");
        }
    }

    @Test
    void zieleAuflisten() throws Exception {
        long server = server();
        // A local storage target on a server without an agent; listing it reads only the database.
        long ziel = ziel(server);
        mvc.perform(admin(get(B + "/storage?serverId=" + server)))
                .andExpect(jsonPath("$[0].id").value(ziel)).andExpect(jsonPath("$[0].repository").value("/backup/kunden"));
    }

    @Test
    void zielAnlegenNurMitHost() throws Exception {
        // The JSON is left open so that each request below can close it, once without host and
        // once with one.
        String ziel = "{\"serverId\":" + server() + ",\"name\":\"nas\",\"type\":\"cifs\",\"sharePath\":\"/s\"";
        // A cifs target without host is refused with 400, and the missing field is named under
        // fields.host.
        mvc.perform(json(post(B + "/storage"), ziel + "}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.host").value("Pflichtfeld"));
        // With the host added, the same target is created and returned with a numeric id.
        mvc.perform(json(post(B + "/storage"), ziel + ",\"host\":\"nas.test\"}"))
                .andExpect(jsonPath("$.host").value("nas.test")).andExpect(jsonPath("$.id").isNumber());
    }

    @Test
    void zielAendern() throws Exception {
        long ziel = ziel(server());
        // Changing a target puts its status back to UNTESTED.
        mvc.perform(json(put(B + "/storage/" + ziel), "{\"name\":\"neu\",\"type\":\"local\",\"sharePath\":\"/srv\",\"ablagePfad\":\"k2\"}"))
                .andExpect(jsonPath("$.name").value("neu")).andExpect(jsonPath("$.status").value("UNTESTED"));
    }

    @Test
    void zielTesten() throws Exception {
        try (TestAgent agent = verbunden()) {
            long ziel = ziel(agent.serverId);
            // The test command runs on the node that owns the target; an ok answer is stored as
            // status OK on the target row.
            String antwort = agent.mitAgent(mvc, admin(post(B + "/storage/" + ziel + "/test")),
                    CommandType.COMMAND_STORAGE_TEST, "{\"ok\":true}", null);
            assertThat((Boolean) JsonPath.read(antwort, "$.ok")).isTrue();
            assertThat(jdbc.queryForObject("SELECT status FROM storage_target WHERE id = ?", String.class, ziel)).isEqualTo("OK");
        }
    }

    @Test
    void zielLoeschen() throws Exception {
        long ziel = ziel(server());
        // Deleting answers "deleted" and removes the row entirely, as the count below checks.
        mvc.perform(admin(delete(B + "/storage/" + ziel))).andExpect(jsonPath("$.status").value("deleted"));
        assertThat(jdbc.queryForObject("SELECT count(*) FROM storage_target WHERE id = ?", Integer.class, ziel)).isZero();
    }

    @Test
    void probelaufUndListe() throws Exception {
        try (TestAgent agent = verbunden()) {
            long sub = mitRegel(subscription(jdbc, agent.serverId));
            // The node reports 2 files and 10 bytes against the same expected counts and
            // vollstaendig true; the panel records this test as SUCCEEDED.
            String test = agent.mitAgent(mvc, admin(post(B + "/subscriptions/" + sub + "/restore-test")), CommandType.COMMAND_BACKUP_RESTORE_TEST,
                    "{\"snapshotId\":\"abcd1234\",\"dateien\":2,\"bytes\":10,\"erwarteteDateien\":2,\"erwarteteBytes\":10,\"vollstaendig\":true}", null);
            assertThat((String) JsonPath.read(test, "$.status")).isEqualTo("SUCCEEDED");
            // The list holds restore tests from other tests too, so a JSONPath filter selects this
            // subscription's entry and checks that its file count is 2.
            mvc.perform(admin(get(B + "/restore-tests"))).andExpect(jsonPath("$[?(@.subscriptionId == " + sub + ")].files").value(2));
        }
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    private long server() {
        // Inserts a bare server row with a unique "b" hostname and no agent.
        return jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class, name("b"));
    }

    /** Über die API, denn das Repository-Kennwort liegt verschlüsselt in der Zeile. */
    private long mitRegel(long sub) throws Exception {
        // An empty body saves the default policy; returning sub lets callers nest the call around
        // subscription(...).
        mvc.perform(json(put(B + "/subscriptions/" + sub), "{}")).andExpect(status().isOk());
        return sub;
    }

    private long lauf(long sub, String protokoll) {
        // Inserts a finished run for the subscription's policy by selecting it through a join.
        // Without a policy (see mitRegel) the SELECT yields no row and queryForObject throws.
        return jdbc.queryForObject("INSERT INTO backup_run(policy_id, server_id, status, snapshot_id, protokoll, started_at)"
                + " SELECT p.id, s.server_id, 'SUCCEEDED', 'feed0001', ?, now() FROM backup_policy p"
                + " JOIN subscription s ON s.id = p.subscription_id WHERE s.id = ? RETURNING id", Long.class, protokoll, sub);
    }

    private long ziel(long serverId) {
        // A local target on /srv with ablage_pfad kunden, starting with the status the column
        // default gives it.
        return jdbc.queryForObject("INSERT INTO storage_target(server_id, name, type, share_path, ablage_pfad)"
                + " VALUES (?, 'platte', 'local', '/srv', 'kunden') RETURNING id", Long.class, serverId);
    }

    private TestAgent verbunden() throws Exception {
        // Enrolls a new node with a "b" name and brings it online; callers close it with
        // try-with-resources.
        return TestAgent.enroll(props, ca, jdbc, name("b")).online(props, registry);
    }
}
