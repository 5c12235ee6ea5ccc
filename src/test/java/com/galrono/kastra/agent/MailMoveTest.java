/*
 * Mail move through MailMoveController as a user calls it: targets and history, the pre-check
 * (without a target, with the source as target, with another node), start and following the move
 * to its end, and releasing the source copy. Two test agents (TestAgent, hence this package) answer
 * as source and target node over the real gRPC server; nodes, storage targets, subscription, mail
 * domain and a finished move are inserted with SQL.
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

/** Mail-Umzug: Ziele und Verlauf, Vorprüfung, Start bis zum Ende, Freigabe der Quelle. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class MailMoveTest {

    /**
     * Base path of the mail API; every request URL in these tests is built by appending to it.
     */
    private static final String M = "/api/v1/mail";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    /**
     * props, ca and registry are only handed to TestAgent to enroll agents and bring them online;
     * jdbc inserts the rows the tests need.
     */
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void zieleUndVerlauf() throws Exception {
        // Neither node is connected here, because mailNode(null) only inserts rows. The listing
        // below therefore depends on the database alone.
        long quelle = mailNode(null);
        long ziel = mailNode(null);
        long domain = domain(quelle);
        String r = mvc.perform(admin(get(M + "/domains/" + domain + "/umzug"))).andReturn().getResponse().getContentAsString();
        // The target list must offer the other mail node and never the node the domain already
        // sits on. JsonPath returns the ids as Integer, hence the int casts.
        assertThat(JsonPath.<java.util.List<Integer>>read(r, "$.ziele[*].id")).contains((int) ziel).doesNotContain((int) quelle);
        // A freshly inserted domain has no mail_move rows, so the move history is empty.
        assertThat(JsonPath.<java.util.List<Object>>read(r, "$.umzuege")).isEmpty();
    }

    @Test
    void vorpruefung() throws Exception {
        long quelle = mailNode(null);
        long ziel = mailNode(null);
        long domain = domain(quelle);
        String v = M + "/domains/" + domain + "/umzug/vorpruefung";
        // Without a serverId parameter the pre-check blocks, and its first check carries the "no
        // target node" message.
        mvc.perform(admin(get(v))).andExpect(jsonPath("$.blockiert").value(true))
                .andExpect(jsonPath("$.checks[0].message").value("Es ist kein Ziel-Node gewählt."));
        // Choosing the domain's own node as target also blocks, with exactly one check of severity
        // ERROR.
        mvc.perform(admin(get(v + "?serverId=" + quelle))).andExpect(jsonPath("$.blockiert").value(true))
                .andExpect(jsonPath("$.checks.length()").value(1)).andExpect(jsonPath("$.checks[0].severity").value("ERROR"));
        // Beide Nodes sind nicht verbunden: die Vorprüfung läuft durch und blockiert.
        mvc.perform(admin(get(v + "?serverId=" + ziel))).andExpect(jsonPath("$.blockiert").value(true))
                .andExpect(jsonPath("$.checks[0].severity").value("OK"))
                .andExpect(jsonPath("$.checks[?(@.name == 'Verbindung')].severity").value(org.hamcrest.Matchers.hasItem("ERROR")))
                .andExpect(jsonPath("$.checks[?(@.name == 'Sicherungsspeicher')].severity").value(org.hamcrest.Matchers.hasItem("OK")));
    }

    @Test
    void startenUndVerfolgen() throws Exception {
        // Both agents are closed by try-with-resources even when an assertion fails.
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            // Passing an existing id only switches mail on and adds the storage target; the server
            // row and its mail role come from enrollment.
            mailNode(a.serverId);
            mailNode(b.serverId);
            long domain = domain(a.serverId);
            // Agent a plays the source (antwort with quelle = true) and b the target. The queues
            // they return are checked at the end for the command types each agent received.
            Queue<RunCommand> vonA = a.antworten(ApplyResult.newBuilder(), c -> antwort(c, true));
            Queue<RunCommand> vonB = b.antworten(ApplyResult.newBuilder(), c -> antwort(c, false));
            // The start request already reports RUNNING; the move itself goes on asynchronously.
            String start = mvc.perform(json(post(M + "/domains/" + domain + "/umzug"), "{\"serverId\":" + b.serverId + "}"))
                    .andExpect(jsonPath("$.status").value("RUNNING")).andReturn().getResponse().getContentAsString();
            int id = JsonPath.read(start, "$.id");
            // Polls the move for up to 60 seconds until its JSON no longer contains "RUNNING". Any
            // other status ends the wait, so the next request is what asserts SUCCEEDED.
            await().atMost(60, SECONDS).until(() -> !mvc.perform(admin(get(M + "/umzuege/" + id)))
                    .andReturn().getResponse().getContentAsString().contains("\"RUNNING\""));
            mvc.perform(admin(get(M + "/umzuege/" + id))).andExpect(jsonPath("$.status").value("SUCCEEDED"))
                    .andExpect(jsonPath("$.sendetNach").value(true));
            // A finished move reassigns the domain row to the target node.
            assertThat(jdbc.queryForObject("SELECT server_id FROM mail_domain WHERE id = ?", Long.class, domain)).isEqualTo(b.serverId);
            // Only the source is asked to run a backup, while the target restores it and takes the
            // domain over.
            assertThat(vonA).extracting(RunCommand::getType).contains(CommandType.COMMAND_BACKUP_RUN);
            assertThat(vonB).extracting(RunCommand::getType)
                    .contains(CommandType.COMMAND_BACKUP_RESTORE, CommandType.COMMAND_DOMAIN_UEBERGEBEN);
        }
    }

    @Test
    void quelleFreigeben() throws Exception {
        try (TestAgent a = verbunden(); TestAgent b = verbunden()) {
            mailNode(a.serverId);
            mailNode(b.serverId);
            // The domain already sits on b, as it would after a completed move; the inserted
            // mail_move row records a succeeded move from a to b.
            long domain = domain(b.serverId);
            // The row is built from the domain itself via INSERT … SELECT, so domain_name matches.
            // RETURNING hands back the new move id.
            long id = jdbc.queryForObject("INSERT INTO mail_move(mail_domain_id, domain_name, source_server_id, target_server_id,"
                    + " status, repository, repository_password, snapshot_id, umgestellt_at)"
                    + " SELECT id, name, ?, ?, 'SUCCEEDED', 'domain-umzug-mail-t', 'pw', 's1', now() FROM mail_domain WHERE id = ?"
                    + " RETURNING id", Long.class, a.serverId, b.serverId, domain);
            // Both agents answer every command with an empty JSON object, which is enough for the
            // release to succeed.
            Queue<RunCommand> vonA = a.antworten(ApplyResult.newBuilder(), c -> "{}");
            b.antworten(ApplyResult.newBuilder(), c -> "{}");
            // Releasing the source marks it released and reports sendetNach as false for this
            // move.
            mvc.perform(admin(post(M + "/umzuege/" + id + "/freigeben")))
                    .andExpect(jsonPath("$.quelleFreigegeben").value(true)).andExpect(jsonPath("$.sendetNach").value(false));
            // The release has to reach the source node, which is told to clean up its copy and to
            // discard the move repository.
            assertThat(vonA).extracting(RunCommand::getType)
                    .contains(CommandType.COMMAND_MOVE_CLEANUP, CommandType.COMMAND_UMZUG_REPOSITORY_VERWERFEN);
        }
    }

    /** Die Quelle hat das Maildir, das Ziel nicht; eine Sicherung liefert einen Snapshot. */
    private static String antwort(RunCommand c, boolean quelle) {
        // COMMAND_DOMAIN_UMZUG_PRUEFEN: the source echoes the "verzeichnisse" argument as its only
        // existing directory, while the target reports none. The backup returns snapshot "s1".
        // Every other command gets "{}".
        return switch (c.getType()) {
            case COMMAND_DOMAIN_UMZUG_PRUEFEN -> quelle
                    ? "{\"vorhanden\":[\"" + c.getArgsMap().get("verzeichnisse") + "\"]}" : "{\"vorhanden\":[]}";
            case COMMAND_BACKUP_RUN -> "{\"snapshotId\":\"s1\"}";
            default -> "{}";
        };
    }

    /** Ein Mail-Node mit eingeschaltetem Mailserver und dem gemeinsamen NFS-Sicherungsspeicher (null: neu angelegt). */
    private long mailNode(Long serverId) {
        // With null a new server row with a generated hostname is inserted, and only then is a
        // mail role added. With an existing id both steps are skipped.
        long id = serverId != null ? serverId
                : jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class, name("m"));
        if (serverId == null) jdbc.update("INSERT INTO server_role(server_id, role) VALUES (?, 'mail')", id);
        // Mail is switched on in both cases, and each call adds one more "nas" storage target row
        // with status OK to the node.
        jdbc.update("UPDATE server SET mail_enabled = true WHERE id = ?", id);
        jdbc.update("INSERT INTO storage_target(server_id, name, type, host, share_path, status)"
                + " VALUES (?, 'nas', 'nfs4', 'nas.test', '/export', 'OK')", id);
        return id;
    }

    private long domain(long serverId) {
        // The subscription is created on the same server, and the domain row points at that server
        // directly.
        long sub = subscription(jdbc, serverId);
        return jdbc.queryForObject("INSERT INTO mail_domain(subscription_id, server_id, name) VALUES (?, ?, ?) RETURNING id",
                Long.class, sub, serverId, name("post"));
    }

    private TestAgent verbunden() throws Exception {
        // Enrolls an agent under a generated name and waits for it to be online, so it can receive
        // commands.
        return TestAgent.enroll(props, ca, jdbc, name("m")).online(props, registry);
    }
}
