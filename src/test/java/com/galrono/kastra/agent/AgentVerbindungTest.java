/*
 * Enroll and connect through the real gRPC server: a bootstrap token row lets the test agent enroll
 * with its own CSR, the node appears as a Server row, and after the mTLS Connect with Hello the
 * registry reports it online.
 */
package com.galrono.kastra.agent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.pki.CaService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/** Anmelden mit Bootstrap-Token, Verbinden, online. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class AgentVerbindungTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void anmeldenVerbindenOnline() throws Exception {
        String host = "node-" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        try (TestAgent agent = TestAgent.enroll(props.getGrpc().getEnrollPort(), ca.caPem(), TestAgent.token(jdbc), host)) {
            assertThat(jdbc.queryForObject("SELECT hostname FROM server WHERE id = ?", String.class, agent.serverId))
                    .isEqualTo(host);
            assertThat(registry.isOnline(agent.serverId)).isFalse();

            agent.connect(props.getGrpc().getPort(), 0);
            await().atMost(10, SECONDS).until(() -> registry.isOnline(agent.serverId));
            assertThat(jdbc.queryForObject("SELECT status FROM server WHERE id = ?", String.class, agent.serverId))
                    .isEqualTo("ONLINE");
        }
    }
}
