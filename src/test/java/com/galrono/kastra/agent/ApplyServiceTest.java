/*
 * Rollouts through ApplyService.applyAsync with rows inserted by SQL (a subscription with a vhost
 * and a mail domain): the test agent receives ApplyState whose NodeState carries both, answers with
 * an ApplyResult and the job ends SUCCEEDED. For a node that is not connected the job stays QUEUED
 * and goes out when the agent connects.
 */
package com.galrono.kastra.agent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/** Rollout an einen verbundenen Node und an einen, der erst später verbindet. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class ApplyServiceTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    @Autowired ApplyService apply;

    @Test
    void rolloutMitVhostUndMaildomain() throws Exception {
        String name = "t" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, "node-" + name)) {
            zeilen(agent.serverId, name);
            agent.online(props, registry);

            long jobId = apply.applyAsync(agent.serverId, null, null, "Test").getId();
            beantworten(agent, name, jobId);
        }
    }

    @Test
    void offlineWartetBisZurVerbindung() throws Exception {
        String name = "t" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, "node-" + name)) {
            zeilen(agent.serverId, name);
            long jobId = apply.applyAsync(agent.serverId, null, null, "Test offline").getId();
            Thread.sleep(1000);
            assertThat(status(jobId)).isEqualTo("QUEUED");

            agent.connect(props.getGrpc().getPort(), 0);
            beantworten(agent, name, jobId);
        }
    }

    /** Subscription mit Vhost und Maildomain namens {@code name} auf dem Node, wie sie kein Endpunkt anlegt. */
    private void zeilen(long serverId, String name) {
        Long sub = jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir)"
                + " VALUES (?, ?, ?, ?) RETURNING id", Long.class, serverId, name, name.substring(0, 9), "/var/www/" + name);
        Long vhost = jdbc.queryForObject("INSERT INTO vhost(subscription_id, hostname, directory) VALUES (?, ?, ?) RETURNING id",
                Long.class, sub, name, "/var/www/" + name + "/" + name);
        jdbc.update("INSERT INTO mail_domain(subscription_id, server_id, vhost_id, name) VALUES (?, ?, ?, ?)",
                sub, serverId, vhost, name);
    }

    /** Erwartet ApplyState mit Vhost und Maildomain, antwortet mit einem ApplyResult; der Job endet SUCCEEDED. */
    private void beantworten(TestAgent agent, String name, long jobId) throws Exception {
        ServerMessage m = agent.naechste(10);
        assertThat(m).isNotNull();
        NodeState state = m.getApplyState().getState();
        assertThat(state.getSubscriptionsList()).flatExtracting(s -> s.getVhostsList())
                .extracting(v -> v.getHostname()).containsExactly(name);
        assertThat(state.getMail().getDomainsList()).extracting(d -> d.getName()).containsExactly(name);

        agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                .setCommandId(m.getApplyState().getCommandId()).setSuccess(true)
                .setApply(ApplyResult.newBuilder().setChanged(true).addWrittenPaths("/etc/kastra/" + name))).build());
        await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(status(jobId)));
        assertThat(jdbc.queryForObject("SELECT result FROM job WHERE id = ?", String.class, jobId))
                .contains("/etc/kastra/" + name);
    }

    private String status(long jobId) {
        return jdbc.queryForObject("SELECT status FROM job WHERE id = ?", String.class, jobId);
    }
}
