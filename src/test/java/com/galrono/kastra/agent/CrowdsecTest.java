/*
 * CrowdSec of a node through CrowdsecController as an administrator uses it: the view with the
 * node's live status, switching it on, the whitelist, and the decisions, bans, unbans, alerts and
 * one alert that go straight to the node. The test agent (TestAgent, hence this package) answers
 * as the node over the real gRPC server; the tests check the arguments the panel sends and how it
 * maps the node's rows.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** CrowdSec eines Nodes: Zustand, Whitelist, Sperren und Vorfälle. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class CrowdsecTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    /** Antwort des Panels und der Befehl, den der Node dafür bekam. */
    private record Antwort(String json, RunCommand befehl) {}

    @Test
    void zustandEinschaltenUndWhitelist() throws Exception {
        try (TestAgent agent = verbunden()) {
            // Base path of this node's CrowdSec API; every request below appends to it.
            String n = "/api/v1/crowdsec/nodes/" + agent.serverId;
            // Switching on makes the panel fetch the node's status. The reply's bouncer field is
            // mapped to bouncerRunning, and its collections are passed through.
            Antwort an = mitAgent(agent, json(put(n + "/enabled"), "{\"enabled\":true}"), CommandType.COMMAND_CROWDSEC_STATUS,
                    "{\"available\":true,\"bouncer\":true,\"collections\":[\"crowdsecurity/sshd\"]}");
            assertThat((Boolean) JsonPath.read(an.json(), "$.enabled")).isTrue();
            assertThat((Boolean) JsonPath.read(an.json(), "$.bouncerRunning")).isTrue();
            assertThat(JsonPath.<List<String>>read(an.json(), "$.collections")).containsExactly("crowdsecurity/sshd");

            // The response JSON is kept so the entry's id can be used for the delete at the end.
            String eintrag = mvc.perform(json(post(n + "/whitelist"), "{\"address\":\"192.0.2.0/24\"}"))
                    .andReturn().getResponse().getContentAsString();
            // The leading space is trimmed before the duplicate check, so the same network is
            // refused with CONFLICT.
            mvc.perform(json(post(n + "/whitelist"), "{\"address\":\" 192.0.2.0/24\"}"))
                    .andExpect(jsonPath("$.code").value("CONFLICT"));
            // The view reads the whitelist from the database and the status from the node.
            Antwort sicht = mitAgent(agent, get(n).with(admin()), CommandType.COMMAND_CROWDSEC_STATUS, "");
            // The node answered with an empty payload, and the view then reports installed as
            // false.
            assertThat(JsonPath.<List<String>>read(sicht.json(), "$.whitelist[*].address")).containsExactly("192.0.2.0/24");
            assertThat((Boolean) JsonPath.read(sicht.json(), "$.installed")).isFalse();

            // The entry is deleted by the id the panel returned when it was created.
            mvc.perform(delete(n + "/whitelist/" + JsonPath.read(eintrag, "$.id")).with(admin()))
                    .andExpect(jsonPath("$.status").value("deleted"));
        }
    }

    @Test
    void sperrenEntsperrenUndVorfaelle() throws Exception {
        try (TestAgent agent = verbunden()) {
            String n = "/api/v1/crowdsec/nodes/" + agent.serverId;
            // The node's decision rows are renamed for the panel: value becomes address and type
            // becomes action.
            Antwort liste = mitAgent(agent, get(n + "/decisions").with(admin()),
                    CommandType.COMMAND_CROWDSEC_DECISIONS,
                    "[{\"id\":7,\"value\":\"203.0.113.50\",\"scope\":\"Ip\",\"type\":\"ban\",\"scenario\":\"crowdsecurity/ssh-bf\"}]");
            assertThat((String) JsonPath.read(liste.json(), "$[0].address")).isEqualTo("203.0.113.50");
            assertThat((String) JsonPath.read(liste.json(), "$[0].action")).isEqualTo("ban");

            // The duration is sent padded with spaces. No reason is sent, so the panel fills in a
            // fixed one.
            Antwort bann = mitAgent(agent, json(post(n + "/decisions"), "{\"address\":\"203.0.113.51\",\"duration\":\" 30m \"}"),
                    CommandType.COMMAND_CROWDSEC_BAN, "{}");
            // isEqualTo checks the whole argument map: the trimmed duration "30m", the default
            // reason and nothing more.
            assertThat(bann.befehl().getArgsMap()).isEqualTo(
                    Map.of("address", "203.0.113.51", "duration", "30m", "reason", "Von Hand gesperrt"));
            // Loopback addresses are refused with FIREWALL_WOULD_LOCK_OUT before any command is
            // sent, so no agent answer is set up for either request.
            mvc.perform(json(post(n + "/decisions"), "{\"address\":\"127.0.0.1\"}"))
                    .andExpect(jsonPath("$.code").value("FIREWALL_WOULD_LOCK_OUT"));
            mvc.perform(json(post(n + "/decisions"), "{\"address\":\"127.0.0.0/8\"}"))
                    .andExpect(jsonPath("$.code").value("FIREWALL_WOULD_LOCK_OUT"));

            // The address to unban goes as a query parameter, and the node's answer turns into
            // status unbanned.
            Antwort los = mitAgent(agent, delete(n + "/decisions").param("address", "203.0.113.51")
                    .with(admin()), CommandType.COMMAND_CROWDSEC_UNBAN, "{\"deleted\":1}");
            assertThat(los.befehl().getArgsMap()).containsEntry("address", "203.0.113.51");
            assertThat((String) JsonPath.read(los.json(), "$.status")).isEqualTo("unbanned");

            Antwort vorfaelle = mitAgent(agent, get(n + "/alerts").param("since", "24h").param("limit", "1000")
                    .with(admin()), CommandType.COMMAND_CROWDSEC_ALERTS,
                    "[{\"id\":3,\"value\":\"203.0.113.51\",\"events\":2,\"aktiv\":true,\"logPfad\":\"\"}]");
            // limit 1000 was requested, but the node receives 500, so the panel caps the limit;
            // since passes through unchanged.
            assertThat(vorfaelle.befehl().getArgsMap()).isEqualTo(Map.of("since", "24h", "limit", "500"));
            // aktiv is mapped to active, and the empty logPfad comes back as a null logPath.
            assertThat((Boolean) JsonPath.read(vorfaelle.json(), "$[0].active")).isTrue();
            assertThat(JsonPath.<Object>read(vorfaelle.json(), "$[0].logPath")).isNull();

            Antwort vorfall = mitAgent(agent, get(n + "/alerts/3").with(admin()),
                    CommandType.COMMAND_CROWDSEC_ALERT_DETAIL,
                    "[{\"methode\":\"GET\",\"pfad\":\"/wp-login.php\",\"weitere\":{\"quelle\":\"cscli\"}}]");
            // The alert id from the URL path reaches the node as the string argument "3".
            assertThat(vorfall.befehl().getArgsMap()).containsEntry("id", "3");
            assertThat((String) JsonPath.read(vorfall.json(), "$[0].path")).isEqualTo("/wp-login.php");
            // pfad becomes path and weitere becomes more, with the nested keys inside weitere left
            // as they are.
            assertThat((String) JsonPath.read(vorfall.json(), "$[0].more.quelle")).isEqualTo("cscli");
        }
    }

    private TestAgent verbunden() throws Exception {
        // Enrolls a new node with a "cs" name and brings it online in the registry.
        return TestAgent.enroll(props, ca, jdbc, name("cs")).online(props, registry);
    }

    /** Stellt die Anfrage, antwortet als Node und gibt die Antwort des Panels mit dem Befehl zurück. */
    private Antwort mitAgent(TestAgent agent, MockHttpServletRequestBuilder anfrage, CommandType typ, String nutzlast)
            throws Exception {
        RunCommand[] befehl = new RunCommand[1];
        // Wraps TestAgent.mitAgent so that each test gets the panel's response and the node's
        // command together in one Antwort.
        return new Antwort(agent.mitAgent(mvc, anfrage, typ, nutzlast, befehl), befehl[0]);
    }
}
