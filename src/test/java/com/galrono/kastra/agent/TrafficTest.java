/*
 * Traffic of a subscription through TrafficController: collecting asks the node's agent
 * (COMMAND_TRAFFIC_COLLECT) with the last stored charge, stores the day rows of known hostnames, and
 * the overview sums them. The test agent answers as the node over the real gRPC server.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Traffic einer Subscription: einsammeln über den Agent, Übersicht. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class TrafficTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    /**
     * The steps run in this order because the second collect checks that the charge stored by the
     * first comes back as the acknowledgement, and the overview has rows only after the first
     * collect.
     */
    @Test
    void einsammelnUndUebersicht() throws Exception {
        // Eight characters of a random UUID make the node, subscription and vhost names unique per
        // run, so rows that other tests or earlier runs left in the shared database do not clash.
        String kennung = UUID.randomUUID().toString().substring(0, 8);
        // The try-with-resources block closes the test agent when the test ends, even when an
        // assertion fails.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, "traffic-" + kennung + ".test").online(props, registry)) {
            // The subscription is tied to this agent's server id, so collecting its traffic
            // reaches this agent's node.
            Long sub = jdbc.queryForObject("INSERT INTO subscription (name, unix_user, home_dir, server_id)"
                    + " VALUES (?, ?, '/var/www/t', ?) RETURNING id", Long.class, "t" + kennung, "t" + kennung, agent.serverId);
            String host = "shop-" + kennung + ".test";
            // Only this hostname has a vhost row in the subscription, so fremd.test in the agent's
            // answer below has none.
            jdbc.update("INSERT INTO vhost (subscription_id, hostname, directory) VALUES (?, ?, 'shop')", sub, host);
            String t = "/api/v1/subscriptions/" + sub + "/traffic";
            // Today's UTC date in ISO form is used both in the rows the agent sends and in the day
            // the overview is expected to show.
            String heute = LocalDate.now(ZoneOffset.UTC).toString();

            // The one-element array is an out parameter: mitAgent puts the RunCommand the agent
            // received into it, and the checks below read it as c[0].
            RunCommand[] c = new RunCommand[1];
            // The agent answers with two rows, but the count "entries":1 shows that only the row
            // for the known hostname is stored.
            assertThat(agent.mitAgent(mvc, post(t + "/collect").with(admin()), CommandType.COMMAND_TRAFFIC_COLLECT,
                    "{\"eintraege\":[{\"hostname\":\"" + host + "\",\"day\":\"" + heute
                    + "\",\"bytesIn\":100,\"bytesOut\":900,\"requests\":3},{\"hostname\":\"fremd.test\",\"day\":\""
                    + heute + "\",\"bytesOut\":5,\"requests\":1}],\"charge\":\"c1\"}", c)).contains("\"entries\":1");
            // On the first collect no charge has been stored yet, so the acknowledgement argument
            // is empty.
            assertThat(c[0].getArgsMap()).containsEntry("form", "2").containsEntry("quittung", "");

            // Der nächste Abruf quittiert die gespeicherte Charge.
            assertThat(agent.mitAgent(mvc, post(t + "/collect").with(admin()), CommandType.COMMAND_TRAFFIC_COLLECT,
                    "{\"eintraege\":[],\"charge\":\"c2\"}", c)).contains("\"entries\":0");
            // The charge c1 from the first answer is sent back. The empty answer with c2 stores no
            // rows.
            assertThat(c[0].getArgsMap()).containsEntry("quittung", "c1");

            // The overview sums the stored row: bytesTotal is 100 in plus 900 out, which is 1000,
            // and requests is 3. The 5 bytes and 1 request of fremd.test are not counted.
            mvc.perform(get(t).with(admin()))
                    .andExpect(jsonPath("$.bytesTotal").value(1000))
                    .andExpect(jsonPath("$.requests").value(3))
                    .andExpect(jsonPath("$.domains[0].hostname").value(host))
                    .andExpect(jsonPath("$.days[0].day").value(heute));
            // A range whose from date lies after its to date is refused.
            mvc.perform(get(t + "?from=2026-02-10&to=2026-02-01").with(admin()))
                    .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // A subscription id with no row gives NOT_FOUND.
            mvc.perform(post("/api/v1/subscriptions/999999999/traffic/collect").with(admin()))
                    .andExpect(jsonPath("$.code").value("NOT_FOUND"));
        }
    }
}
