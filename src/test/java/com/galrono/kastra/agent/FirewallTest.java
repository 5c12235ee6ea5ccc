/*
 * The firewall of a node through FirewallController as an administrator uses it: address entries
 * (admin source, restrict, enable, block, extend, remove) reach the node in one rollout when its
 * agent connects, a timed block leaves the node when it runs out, port rules are checked and stored,
 * and the current rules are asked from the node.
 * The test agent (TestAgent, hence this package) answers as the node over the real gRPC server.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.Matchers.contains;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Firewall;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.job.Scheduler;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/** Firewall eines Nodes: Adressen, Regeln, Rollout und Regelwerk vom Node. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class FirewallTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    /**
     * The scheduler is called directly, so expired blocks are rolled out without waiting for a
     * scheduled run.
     */
    @Autowired Scheduler scheduler;

    @Test
    void adressenGehenAufDenNode() throws Exception {
        // The agent is enrolled but not connected yet, so every change below has to wait for the
        // rollout on connect.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("fw"))) {
            String n = "/api/v1/firewall/nodes/" + agent.serverId;
            // A new node starts with its firewall switched off.
            mvc.perform(get(n).with(admin())).andExpect(jsonPath("$.enabled").value(false));
            // MockMvc calls come from 127.0.0.1: restricting before that address is an admin source would lock out.
            mvc.perform(json(put(n + "/restrict"), "{\"restrict\":true}"))
                    .andExpect(jsonPath("$.code").value("FIREWALL_WOULD_LOCK_OUT"));
            mvc.perform(json(post(n + "/admin"), "{\"address\":\"127.0.0.1\"}")).andExpect(status().isOk());
            mvc.perform(json(put(n + "/restrict"), "{\"restrict\":true}"))
                    .andExpect(jsonPath("$.restrictManagement").value(true));
            mvc.perform(json(put(n + "/enabled"), "{\"enabled\":true}")).andExpect(jsonPath("$.enabled").value(true));

            // A network that holds the caller's own address is refused like the address itself.
            mvc.perform(json(post(n + "/blocked"), "{\"address\":\"127.0.0.0/8\"}"))
                    .andExpect(jsonPath("$.code").value("FIREWALL_WOULD_LOCK_OUT"));
            // A block with minutes gets an expiry time. Setting it permanent afterwards must clear
            // that expiry.
            long sperre = id(mvc.perform(json(post(n + "/blocked"), "{\"address\":\"203.0.113.7\",\"minutes\":60}"))
                    .andExpect(jsonPath("$.expiresAt").isNotEmpty()).andReturn());
            mvc.perform(json(put(n + "/blocked/" + sperre), "{\"permanent\":true}"))
                    .andExpect(jsonPath("$.expiresAt").isEmpty());
            // A block without minutes is removed through the sources path, so blocked entries and
            // admin entries share one resource.
            long weg = id(mvc.perform(json(post(n + "/blocked"), "{\"address\":\"198.51.100.9\"}")).andReturn());
            mvc.perform(delete(n + "/sources/" + weg).with(admin())).andExpect(jsonPath("$.status").value("deleted"));
            // Hamcrest's contains requires exactly this one address to be left.
            mvc.perform(get(n).with(admin())).andExpect(jsonPath("$.blocked[*].address").value(
                    contains("203.0.113.7")));

            // Offline all changes waited; on connecting, one rollout carries them.
            agent.connect(props.getGrpc().getPort(), 0);
            // The first message after connecting is the apply state carrying all changes made
            // while offline.
            ServerMessage m = agent.naechste(10);
            assertThat(m.hasApplyState()).isTrue();
            Firewall f = m.getApplyState().getState().getFirewall();
            assertThat(f.getEnabled()).isTrue();
            assertThat(f.getRestrictManagement()).isTrue();
            assertThat(f.getAdminSourcesList()).containsExactly("127.0.0.1");
            assertThat(f.getBlockedSourcesList()).containsExactly("203.0.113.7");
            // The rollout is confirmed as changed. The server must then record an applied
            // generation above zero, which is awaited for up to 10 seconds.
            agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                    .setCommandId(m.getApplyState().getCommandId()).setSuccess(true)
                    .setApply(ApplyResult.newBuilder().setChanged(true))).build());
            await().atMost(10, SECONDS).until(() -> jdbc.queryForObject(
                    "SELECT applied_generation FROM server WHERE id = ?", Long.class, agent.serverId) > 0);
        }
    }

    @Test
    void regelnUndRegelwerkVomNode() throws Exception {
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("fw"))) {
            String n = "/api/v1/firewall/nodes/" + agent.serverId;
            // 70000 lies above 65535, the highest TCP or UDP port, and must be rejected.
            mvc.perform(json(post(n + "/rules"), "{\"protocol\":\"tcp\",\"port\":70000}"))
                    .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // The source address is stored with its leading space removed.
            mvc.perform(json(post(n + "/rules"), "{\"protocol\":\"tcp\",\"port\":9000,\"sources\":[\" 198.51.100.0/24\"]}"))
                    .andExpect(jsonPath("$.sources[0]").value("198.51.100.0/24"));
            // The UDP rule is created and deleted again, so only the TCP rule on 9000 may remain.
            long udp = id(mvc.perform(json(post(n + "/rules"), "{\"protocol\":\"udp\",\"port\":51820}")).andReturn());
            mvc.perform(delete(n + "/rules/" + udp).with(admin())).andExpect(jsonPath("$.status").value("deleted"));
            mvc.perform(get(n).with(admin())).andExpect(jsonPath("$.rules[*].port").value(
                    contains(9000)));

            agent.connect(props.getGrpc().getPort(), 0);
            ServerMessage apply = agent.naechste(10);
            // The rollout carries only the remaining rule, written as protocol/port.
            assertThat(apply.getApplyState().getState().getFirewall().getRulesList())
                    .extracting(r -> r.getProtocol() + "/" + r.getPort()).containsExactly("tcp/9000");
            // The rollout is confirmed with an empty apply result before the rules are read from
            // the node.
            agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                    .setCommandId(apply.getApplyState().getCommandId()).setSuccess(true)
                    .setApply(ApplyResult.getDefaultInstance())).build());

            // The node's answer comes back as it is.
            assertThat(agent.mitAgent(mvc, get(n + "/current").with(admin()), CommandType.COMMAND_NFT_APPLY,
                    "table inet kastra {}\n", null)).isEqualTo("table inet kastra {}\n");
        }
    }

    @Test
    void abgelaufeneSperreVerlaesstDenNode() throws Exception {
        // The agent is online here, so every change rolls out at once and rollout can read it.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("fw")).online(props, registry)) {
            // A one-minute block; its expiry is shortened below.
            long sperre = id(mvc.perform(json(post("/api/v1/firewall/nodes/" + agent.serverId + "/blocked"),
                    "{\"address\":\"203.0.113.8\",\"minutes\":1}")).andReturn());
            assertThat(rollout(agent).getBlockedSourcesList()).containsExactly("203.0.113.8");
            // Statt einer Minute zu warten: die Sperre läuft gleich ab.
            jdbc.update("UPDATE firewall_source SET expires_at = now() + interval '1 second' WHERE id = ?", sperre);
            // Waiting 1.5 seconds puts the clock past the expiry set one second ahead.
            Thread.sleep(1500);
            // The scheduler job runs directly instead of on its schedule, and it must trigger a
            // new rollout.
            scheduler.abgelaufeneSperrenAusrollen();
            // In that rollout the expired address has disappeared from the blocked list.
            assertThat(rollout(agent).getBlockedSourcesList()).isEmpty();
        }
    }

    /** Bestätigt den nächsten Rollout und gibt seine Firewall zurück. */
    private static Firewall rollout(TestAgent agent) throws Exception {
        // The next message must be an apply; it is confirmed so the server does not keep waiting
        // for the result.
        ServerMessage m = agent.naechste(20);
        agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                .setCommandId(m.getApplyState().getCommandId()).setSuccess(true)
                .setApply(ApplyResult.getDefaultInstance())).build());
        return m.getApplyState().getState().getFirewall();
    }

    private static long id(MvcResult r) throws Exception {
        // JsonPath returns an Integer or a Long depending on the size of the number. Reading it as
        // a Number and calling longValue covers both.
        return ((Number) JsonPath.read(r.getResponse().getContentAsString(), "$.id")).longValue();
    }
}
