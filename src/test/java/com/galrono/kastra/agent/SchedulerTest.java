/*
 * The timed jobs of job/Scheduler, each run once by calling the task's method on the running
 * application's bean (the cron expressions stay as they are), with the test agent answering as the
 * node over the real gRPC server; also the Git push webhook and the load views.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.job.Scheduler;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.repo.GitRepositoryRepository;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Queue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Zeitgesteuerte Aufträge, Git-Webhook und Auslastung. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class SchedulerTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    /**
     * The Scheduler bean whose task methods the tests call directly, one run per call.
     */
    @Autowired Scheduler scheduler;
    @Autowired GitRepositoryRepository gitRepos;

    /**
     * Unlike RuntimeTest, each test enrolls its own node and closes it in try-with-resources, so
     * each command queue holds only that test's commands.
     */
    private TestAgent agent() throws Exception {
        return TestAgent.enroll(props, ca, jdbc, TestAgent.name("zeit")).online(props, registry);
    }

    /**
     * The vhost directory is "/home/s" + sub + "/web", which gitWebhook later expects as the sync
     * target; the schedule '* * * * *' makes a cron repository due in any minute.
     */
    private long repository(long sub, String pullMode, String slug) {
        long vhost = jdbc.queryForObject("INSERT INTO vhost (subscription_id, hostname, directory) VALUES (?, ?, ?)"
                + " RETURNING id", Long.class, sub, TestAgent.name("git"), "/home/s" + sub + "/web");
        return jdbc.queryForObject("INSERT INTO git_repository (vhost_id, full_name, pull_mode, schedule, webhook_slug)"
                + " VALUES (?, 'acme/site', ?, '* * * * *', ?) RETURNING id", Long.class, vhost, pullMode, slug);
    }

    /**
     * Waits up to 20 seconds for a command of the type and returns the first one, as each queue
     * belongs to a single test's node.
     */
    private static RunCommand erster(Queue<RunCommand> q, CommandType typ) {
        await().atMost(20, SECONDS).until(() -> q.stream().anyMatch(c -> c.getType() == typ));
        return q.stream().filter(c -> c.getType() == typ).findFirst().orElseThrow();
    }

    @Test
    void faelligeGitPulls() throws Exception {
        try (TestAgent a = agent()) {
            Queue<RunCommand> q = a.antworten(null, c -> "{}");
            long repo = repository(TestAgent.subscription(jdbc, a.serverId), "cron", null);
            // Right after this single run the repository is switched off; the sync command that
            // run sent is still awaited below.
            scheduler.runDueGitPulls();
            jdbc.update("UPDATE git_repository SET enabled = false WHERE id = ?", repo);
            // The branch is main and the clone URL is the configured GitHub web base plus "/" +
            // full_name + ".git", here "/acme/site.git".
            assertThat(erster(q, CommandType.COMMAND_GIT_SYNC).getArgsMap())
                    .containsEntry("branch", "main").containsEntry("url", props.getGithub().getWebBase() + "/acme/site.git");
            // The agent answers "{}" and the repository's last_status must then turn to OK.
            await().atMost(10, SECONDS).until(() -> "OK".equals(
                    jdbc.queryForObject("SELECT last_status FROM git_repository WHERE id = ?", String.class, repo)));
        }
    }

    @Test
    void gitWebhook() throws Exception {
        try (TestAgent a = agent()) {
            Queue<RunCommand> q = a.antworten(null, c -> "{}");
            String slug = TestAgent.name("hook");
            long id = repository(TestAgent.subscription(jdbc, a.serverId), "webhook", slug);
            GitRepository r = gitRepos.findById(id).orElseThrow();
            // The secret is set on the entity through the repository instead of by SQL, and the
            // signatures below are computed with the same "geheim".
            r.setWebhookSecret("geheim");
            gitRepos.save(r);
            String rumpf = "{\"ref\":\"refs/heads/main\"}";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("geheim".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature is an HMAC-SHA256 of the exact body bytes, written in lowercase hex
            // after "sha256=", as in the X-Hub-Signature-256 header.
            String sig = "sha256=" + HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
            String w = "/api/v1/git/webhook/" + slug;
            // A wrong signature still gets 204 No Content, but last_status stays null, so no sync
            // has been started.
            mvc.perform(post(w).header("X-GitHub-Event", "push").header("X-Hub-Signature-256", "sha256=00")
                    .content(rumpf)).andExpect(status().isNoContent());
            assertThat(jdbc.queryForObject("SELECT last_status FROM git_repository WHERE id = ?", String.class, id)).isNull();
            mvc.perform(post(w).header("X-GitHub-Event", "push").header("X-Hub-Signature-256", sig)
                    .content(rumpf)).andExpect(status().isNoContent());
            // With the valid signature a sync is sent whose target is the vhost directory that
            // repository() built from the subscription id.
            assertThat(erster(q, CommandType.COMMAND_GIT_SYNC).getArgsMap()).containsEntry("target", "/home/s"
                    + jdbc.queryForObject("SELECT v.subscription_id FROM vhost v JOIN git_repository g ON g.vhost_id = v.id"
                    + " WHERE g.id = ?", Long.class, id) + "/web");
        }
    }

    @Test
    void zertifikateErneuernUndAblaufLesen() throws Exception {
        try (TestAgent a = agent()) {
            String host = TestAgent.name("cert");
            String ablauf = "2031-01-01T00:00:00Z";
            // COMMAND_CERT_LIST reports 2032-02-02 for the host, and every other command, such as
            // the renewal, reports 2031-01-01, so the test can tell which task wrote not_after.
            Queue<RunCommand> q = a.antworten(null, c -> c.getType() == CommandType.COMMAND_CERT_LIST
                    ? "[{\"hostname\":\"" + host + "\",\"notAfter\":\"2032-02-02T00:00:00Z\"}]"
                    : "{\"notAfter\":\"" + ablauf + "\"}");
            long sub = TestAgent.subscription(jdbc, a.serverId);
            long vhost = jdbc.queryForObject("INSERT INTO vhost (subscription_id, hostname, directory) VALUES (?, ?, 'w')"
                    + " RETURNING id", Long.class, sub, host);
            // A certificate that ends in 3 days is due for renewal by renewCertificates.
            long cert = jdbc.queryForObject("INSERT INTO certificate (vhost_id, scope, source, sans, not_after)"
                    + " VALUES (?, 'vhost', 'letsencrypt', '{}', now() + interval '3 days') RETURNING id", Long.class, vhost);
            scheduler.renewCertificates();
            assertThat(erster(q, CommandType.COMMAND_CERT_RENEW).getArgsMap()).containsEntry("hostname", host);
            // The renewal's notAfter (2031) is written back to the certificate while the task
            // answers.
            await().atMost(20, SECONDS).until(() -> Instant.parse(ablauf).equals(jdbc.queryForObject(
                    "SELECT not_after FROM certificate WHERE id = ?", java.sql.Timestamp.class, cert).toInstant()));
            // The expiry refresh takes the node's certificate list and replaces not_after with the
            // listed 2032 date.
            scheduler.refreshCertificateExpiry();
            assertThat(jdbc.queryForObject("SELECT not_after FROM certificate WHERE id = ?", java.sql.Timestamp.class, cert)
                    .toInstant()).isEqualTo(Instant.parse("2032-02-02T00:00:00Z"));
        }
    }

    @Test
    void knotenGehtOffline() throws Exception {
        long server;
        // Closing the agent ends its connection, and the registry then shows the server offline.
        try (TestAgent a = agent()) {
            server = a.serverId;
        }
        await().atMost(10, SECONDS).until(() -> !registry.isOnline(server));
        // reconcileServerStatus sets the server to OFFLINE and opens exactly one unresolved alert
        // with the key "NODE_OFFLINE:" + id.
        scheduler.reconcileServerStatus();
        assertThat(jdbc.queryForObject("SELECT status FROM server WHERE id = ?", String.class, server)).isEqualTo("OFFLINE");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM alert_event WHERE alert_key = ? AND NOT resolved",
                Integer.class, "NODE_OFFLINE:" + server)).isEqualTo(1);
    }

    @Test
    void auslastungAusHeartbeatsUndAufraeumen() throws Exception {
        try (TestAgent a = agent()) {
            // Disk 1000 total and 250 free give 750 / 1000 = 0.75 used, the platteSpitze expected
            // below; memory has 40 of 100 bytes available.
            a.senden(com.galrono.kastra.grpc.v1.AgentMessage.newBuilder().setHeartbeat(
                    com.galrono.kastra.grpc.v1.Heartbeat.newBuilder().setCpuBusyRatio(0.5).setMemoryTotalBytes(100)
                            .setMemoryAvailableBytes(40).setDiskTotalBytes(1000).setDiskFreeBytes(250)).build());
            await().atMost(10, SECONDS).until(() -> jdbc.queryForObject(
                    "SELECT count(*) FROM node_auslastung WHERE server_id = ?", Integer.class, a.serverId) == 1);
            // A single heartbeat yields one hour of history, with stufe UNBEKANNT.
            mvc.perform(get("/api/v1/servers/" + a.serverId + "/auslastung").with(admin()))
                    .andExpect(jsonPath("$.stunden").value(1)).andExpect(jsonPath("$.stufe").value("UNBEKANNT"))
                    .andExpect(jsonPath("$.verlauf[0].platteSpitze").value(0.75));
            mvc.perform(get("/api/v1/auslastung?tage=7").with(admin()))
                    .andExpect(jsonPath("$.tage").value(7)).andExpect(jsonPath("$.einzeln").isArray());
            // A 400-day-old hour row must be gone after cleanup; the check only proves that
            // nothing older than 300 days is left.
            jdbc.update("INSERT INTO node_auslastung (server_id, stunde) VALUES (?, now() - interval '400 days')", a.serverId);
            scheduler.auslastungAufraeumen();
            assertThat(jdbc.queryForObject("SELECT count(*) FROM node_auslastung WHERE stunde < now() - interval '300 days'",
                    Integer.class)).isZero();
        }
    }

    @Test
    void abgelaufeneAnforderungenEntfernen() {
        // A challenge that expired an hour ago is removed by cleanupChallenges.
        jdbc.update("INSERT INTO webauthn_challenge (expires_at) VALUES (now() - interval '1 hour')");
        scheduler.cleanupChallenges();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM webauthn_challenge WHERE expires_at < now()", Integer.class))
                .isZero();
    }

    @Test
    void faelligeSicherungUndProbelauf() throws Exception {
        try (TestAgent a = agent()) {
            // COMMAND_BACKUP_RUN gets a snapshot reply, and every other command gets a
            // restore-test reply with matching expected and counted files and bytes and
            // vollstaendig true.
            Queue<RunCommand> q = a.antworten(null, c -> c.getType() == CommandType.COMMAND_BACKUP_RUN
                    ? "{\"snapshotId\":\"abcd1234\",\"filesNew\":1,\"protokoll\":\"ok\"}"
                    : "{\"snapshotId\":\"abcd1234\",\"dateien\":1,\"bytes\":1,\"erwarteteDateien\":1,"
                            + "\"erwarteteBytes\":1,\"vollstaendig\":true}");
            long sub = TestAgent.subscription(jdbc, a.serverId);
            // The policy is created through the API with an every-minute schedule, so
            // runDueBackups finds it due.
            mvc.perform(TestAgent.json(put("/api/v1/backup/subscriptions/" + sub), "{\"schedule\":\"* * * * *\"}"))
                    .andExpect(status().isOk());
            scheduler.runDueBackups();
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject("SELECT count(*) FROM backup_run r JOIN backup_policy p"
                    + " ON p.id = r.policy_id WHERE p.subscription_id = ? AND r.status = 'SUCCEEDED'", Integer.class, sub) > 0);
            // The schedule is changed to "0 3 * * *" before monthlyRestoreTest, which must still
            // record a succeeded restore test for the subscription.
            jdbc.update("UPDATE backup_policy SET schedule = '0 3 * * *' WHERE subscription_id = ?", sub);
            scheduler.monthlyRestoreTest();
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject("SELECT count(*) FROM restore_test"
                    + " WHERE subscription_id = ? AND status = 'SUCCEEDED'", Integer.class, sub) > 0);
        }
    }

    @Test
    void faelligerSuchlauf() throws Exception {
        try (TestAgent a = agent()) {
            a.antworten(null, c -> "{\"funde\":[],\"dateien\":3}");
            // Scans need antivirus turned on for the server as well as an enabled every-minute
            // policy; the policy is switched off again at the end.
            jdbc.update("UPDATE server SET av_enabled = true WHERE id = ?", a.serverId);
            long sub = TestAgent.subscription(jdbc, a.serverId);
            jdbc.update("INSERT INTO antivirus_policy (subscription_id, schedule, enabled) VALUES (?, '* * * * *', true)", sub);
            scheduler.runDueScans();
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject("SELECT count(*) FROM malware_scan"
                    + " WHERE subscription_id = ? AND status = 'SUCCEEDED'", Integer.class, sub) > 0);
            jdbc.update("UPDATE antivirus_policy SET enabled = false WHERE subscription_id = ?", sub);
        }
    }

    @Test
    void zertifikateDerNodes() throws Exception {
        try (TestAgent a = agent()) {
            Queue<RunCommand> q = a.antworten(null, c -> "{\"notAfter\":\"2031-01-01T00:00:00Z\"}");
            // One server certificate each for panel, mail and ftp, with the SAN scope + "-" +
            // serverId + ".test", each ending in 3 days.
            for (String scope : new String[] { "panel", "mail", "ftp" }) {
                jdbc.update("INSERT INTO certificate (server_id, scope, source, sans, not_after) VALUES (?, ?, 'letsencrypt',"
                        + " ?, now() + interval '3 days')", a.serverId, scope, new String[] { scope + "-" + a.serverId + ".test" });
            }
            scheduler.renewPanelCertificate();
            scheduler.renewMailCertificates();
            scheduler.renewFtpCertificates();
            // For the panel only the issue command is required; mail and ftp must also name their
            // hostname.
            erster(q, CommandType.COMMAND_PANEL_CERT_ISSUE);
            assertThat(erster(q, CommandType.COMMAND_MAIL_CERT_ISSUE).getArgsMap()).containsEntry("hostname", "mail-" + a.serverId + ".test");
            assertThat(erster(q, CommandType.COMMAND_FTP_CERT_ISSUE).getArgsMap()).containsEntry("hostname", "ftp-" + a.serverId + ".test");
            // All three certificates take over the answered notAfter and are then deleted, so no
            // server certificate is left behind.
            await().atMost(20, SECONDS).until(() -> jdbc.queryForObject("SELECT count(*) FROM certificate WHERE server_id = ?"
                    + " AND not_after = '2031-01-01T00:00:00Z'", Integer.class, a.serverId) == 3);
            jdbc.update("DELETE FROM certificate WHERE server_id = ?", a.serverId);
        }
    }

    @Test
    void verkehrEinsammeln() throws Exception {
        try (TestAgent a = agent()) {
            String host = TestAgent.name("verkehr");
            // The traffic entry uses today's UTC date and 2 requests for the vhost's hostname.
            a.antworten(null, c -> "{\"eintraege\":[{\"hostname\":\"" + host + "\",\"day\":\""
                    + java.time.LocalDate.now(java.time.ZoneOffset.UTC) + "\",\"bytesOut\":7,\"requests\":2}],\"charge\":\"c\"}");
            jdbc.update("INSERT INTO vhost (subscription_id, hostname, directory) VALUES (?, ?, 'w')",
                    TestAgent.subscription(jdbc, a.serverId), host);
            // The sum is checked right after collectTraffic returns, without waiting.
            scheduler.collectTraffic();
            assertThat(jdbc.queryForObject("SELECT sum(t.requests) FROM traffic_daily t JOIN vhost v ON v.id = t.vhost_id"
                    + " WHERE v.hostname = ?", Long.class, host)).isEqualTo(2L);
        }
    }

    @Test
    void kastraUpdatePruefenUndImFensterStarten() throws Exception {
        // A version file for 99.0.0 is placed under the state root, and window_start is the
        // current minute, so the update window is open while the test runs.
        java.nio.file.Path quelle = java.nio.file.Path.of(props.getPaths().getStateRoot(), "kastra-version-stable.json");
        java.nio.file.Files.createDirectories(quelle.getParent());
        java.nio.file.Files.writeString(quelle, "{\"version\":\"99.0.0\"}");
        // Row 1 is upserted, so an existing kastra_update row is switched to auto update with the
        // new window.
        jdbc.update("INSERT INTO kastra_update (id, auto_enabled, window_start) VALUES (1, true, ?) ON CONFLICT (id)"
                + " DO UPDATE SET auto_enabled = true, window_start = EXCLUDED.window_start",
                java.time.LocalTime.now().withSecond(0).withNano(0).toString());
        try {
            scheduler.pruefeKastraUpdate();
            assertThat(jdbc.queryForObject("SELECT available_version FROM kastra_update WHERE id = 1", String.class))
                    .isEqualTo("99.0.0");
            scheduler.starteKastraUpdateImFenster();
            assertThat(jdbc.queryForObject("SELECT count(*) FROM update_rollout WHERE version = '99.0.0'", Integer.class))
                    .isPositive();
        } finally {
            // Turns auto update off, clears the found version and deletes the file even when an
            // assertion failed.
            jdbc.update("UPDATE kastra_update SET auto_enabled = false, available_version = NULL WHERE id = 1");
            java.nio.file.Files.delete(quelle);
        }
    }

    @Test
    void protokolleAufraeumen() throws Exception {
        try (TestAgent a = agent()) {
            // A drift event about ten years old is removed by protokolleAufraeumen.
            jdbc.update("INSERT INTO drift_event (server_id, detected_at, path) VALUES (?, now() - interval '3650 days', '/x')",
                    a.serverId);
            scheduler.protokolleAufraeumen();
            assertThat(jdbc.queryForObject("SELECT count(*) FROM drift_event WHERE server_id = ?", Integer.class, a.serverId))
                    .isZero();
        }
    }
}
