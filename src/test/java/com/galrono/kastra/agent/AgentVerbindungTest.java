/*
 * Enroll and connect through the real gRPC server: a bootstrap token row lets the test agent enroll
 * with its own CSR, the node appears as a Server row, and after the mTLS Connect with Hello the
 * registry reports it online.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.name;
import static org.assertj.core.api.Assertions.assertThat;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.pki.CaService;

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
        String host = name("node");
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, host)) {
            assertThat(jdbc.queryForObject("SELECT hostname FROM server WHERE id = ?", String.class, agent.serverId))
                    .isEqualTo(host);
            assertThat(registry.isOnline(agent.serverId)).isFalse();

            agent.online(props, registry);
            assertThat(jdbc.queryForObject("SELECT status FROM server WHERE id = ?", String.class, agent.serverId))
                    .isEqualTo("ONLINE");
        }
    }
}
