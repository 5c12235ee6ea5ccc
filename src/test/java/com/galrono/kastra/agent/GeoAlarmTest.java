/*
 * Country data and alert delivery as an admin meets them: the geo file is served by a tiny JDK HTTP
 * server that kastra.berichte.geo-quelle points at, fetched through BerichtEinstellungenController,
 * and a blocked address in the firewall view then carries its country. A rollout the node fails
 * (POST /servers/{id}/apply, the test agent answers with an error) raises APPLY_FAILED; the next one
 * that succeeds clears it; both arrive by mail (GreenMail) and at a webhook (JDK HTTP server).
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Länderdaten abrufen und Alarme per Mail und Webhook. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class GeoAlarmTest {

    /**
     * Shared by the GreenMail server and the alert.smtp.port setting that the alarm test writes,
     * so mail from the application only reaches GreenMail while both use this same value.
     */
    static final int SMTP_PORT = 21626;

    /**
     * SMTP server on the loopback address that captures the mails the application sends; the alarm
     * test reads its inbox through getReceivedMessages.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    /**
     * Live configuration bean: the geo test changes its geo source and puts the old value back in
     * finally, because Spring can reuse the same context, and so this bean, in other test classes.
     */
    @Autowired KastraProperties props;
    @Autowired CaService ca;

    @Test
    void laenderdatenGebenAdressenEinLand() throws Exception {
        // Two CSV rows in the form start,end,country, one IPv4 range and one IPv6 range; the
        // handler ignores what it receives and answers every request with this body.
        HttpServer quelle = server((pfad, rumpf) -> { }, "8.8.8.0,8.8.8.255,US\n2001:db8::,2001:db8::ffff,NL\n");
        // Kept so the finally block can restore the source even when an assertion fails.
        String vorher = props.getBerichte().getGeoQuelle();
        // The server was bound to port 0, so the actual port is only known from getAddress after
        // start.
        props.getBerichte().setGeoQuelle("http://127.0.0.1:" + quelle.getAddress().getPort() + "/geo.csv");
        // The enrolled agent supplies the server id for the firewall node path; try-with-resources
        // closes it before the finally block runs.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("geo"))) {
            // The call only reports that the fetch started; the import itself finishes later,
            // which is why the next step polls.
            mvc.perform(post("/api/v1/berichte/einstellungen/geo/abrufen").with(admin()))
                    .andExpect(jsonPath("$.gestartet").value(true));
            // Waits until the setting geo.zeilen reads "2", one per CSV row served above;
            // orElse("") keeps the condition false rather than failing while the setting row does
            // not exist yet.
            await().atMost(20, SECONDS).until(() -> "2".equals(jdbc.queryForList(
                    "SELECT value FROM setting WHERE key = 'geo.zeilen'", String.class).stream().findFirst().orElse("")));
            String n = "/api/v1/firewall/nodes/" + agent.serverId;
            // The blocked address lies inside the first CSV range; this response is not checked,
            // the following GET shows the result.
            mvc.perform(post(n + "/blocked").with(admin())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"address\":\"8.8.8.8\"}"));
            // The first blocked entry of the node must carry US, which comes only from the IPv4
            // range loaded above.
            mvc.perform(get(n).with(admin())).andExpect(jsonPath("$.blocked[0].land").value("US"));
        } finally {
            // Restores the source first, then stops the local server without a grace period (delay
            // 0).
            props.getBerichte().setGeoQuelle(vorher);
            quelle.stop(0);
        }
    }

    @Test
    void alarmUndEntwarnungPerMailUndWebhook() throws Exception {
        // The HTTP server's handler threads append bodies while Awaitility polls the list from the
        // test thread, so a copy-on-write list is used.
        List<String> webhook = new CopyOnWriteArrayList<>();
        // Webhook target: records each request body and answers "ok"; the request path is ignored.
        HttpServer ziel = server((pfad, rumpf) -> webhook.add(rumpf), "ok");
        // Upserts SMTP host and port so alert mail goes to GreenMail; ON CONFLICT overwrites
        // values left by earlier runs, and the port is bound as a string.
        jdbc.update("INSERT INTO setting (key, value, updated_at) VALUES ('alert.smtp.host', '127.0.0.1', now()),"
                + " ('alert.smtp.port', ?, now()) ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value", "" + SMTP_PORT);
        // One email channel and one webhook channel pointing at the local server; their ids are
        // kept so the finally block can remove exactly these channels.
        List<Long> kanaele = List.of(
                jdbc.queryForObject("INSERT INTO alert_channel (kind, target) VALUES ('email', 'ops@example.test') RETURNING id", Long.class),
                jdbc.queryForObject("INSERT INTO alert_channel (kind, target) VALUES ('webhook', ?) RETURNING id", Long.class,
                        "http://127.0.0.1:" + ziel.getAddress().getPort() + "/hook"));
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("alarm"))) {
            // JSON fragment that singles out this node's APPLY_FAILED alert in webhook bodies;
            // both the alarm and its all-clear are matched by it.
            String schluessel = "\"alertKey\":\"APPLY_FAILED:" + agent.serverId + "\"";
            // The rollout is requested before the agent connects; the agent receives the
            // ApplyState only after connect below.
            mvc.perform(post("/api/v1/servers/" + agent.serverId + "/apply").with(admin()));
            agent.connect(props.getGrpc().getPort(), 0);
            // Answering the first rollout with an error is what should raise APPLY_FAILED.
            antworten(agent, false);
            // Waits for the alarm body at the webhook before the second rollout, so alarm and
            // all-clear cannot arrive in the wrong order.
            await().atMost(20, SECONDS).until(() -> webhook.stream().anyMatch(w -> w.contains(schluessel)));

            mvc.perform(post("/api/v1/servers/" + agent.serverId + "/apply").with(admin()));
            // A successful answer to the second rollout should clear the alarm.
            antworten(agent, true);
            // Requires both the key and resolved true in one body, so the earlier alarm body alone
            // never satisfies this wait.
            await().atMost(20, SECONDS).until(() -> webhook.stream()
                    .filter(w -> w.contains(schluessel)).anyMatch(w -> w.contains("\"resolved\":true")));
            // Index 0 is expected to be the alarm mail and index 1 the all-clear, matching the
            // order in which the two rollouts were answered.
            await().atMost(20, SECONDS).until(() -> mail.getReceivedMessages().length >= 2);
            assertThat(mail.getReceivedMessages()[0].getSubject()).contains("fehlgeschlagen");
            assertThat(mail.getReceivedMessages()[1].getSubject()).startsWith("[Kastra behoben]");
        } finally {
            // Removes the channels so later tests do not send alerts to a server that has already
            // been stopped.
            kanaele.forEach(id -> jdbc.update("DELETE FROM alert_channel WHERE id = ?", id));
            ziel.stop(0);
        }
    }

    /** Beantwortet das nächste ApplyState als Erfolg oder Fehler. */
    private static void antworten(TestAgent agent, boolean erfolg) throws Exception {
        // Takes the next message the agent received from the server; it has to be an ApplyState,
        // otherwise the assertion fails.
        ServerMessage m = agent.naechste(10);
        assertThat(m.hasApplyState()).isTrue();
        // The result repeats the ApplyState's command id, which is how the server ties the answer
        // to its rollout.
        CommandResult.Builder r = CommandResult.newBuilder().setCommandId(m.getApplyState().getCommandId()).setSuccess(erfolg);
        if (erfolg) {
            // A success carries an (empty) ApplyResult; a failure carries an Error with code and
            // message instead.
            r.setApply(ApplyResult.getDefaultInstance());
        } else {
            r.setError(Error.newBuilder().setCode("INTERNAL_ERROR").setMessage("Platte voll"));
        }
        agent.senden(AgentMessage.newBuilder().setResult(r).build());
    }

    /**
     * Callback of the local HTTP server with the request path and the body decoded as UTF-8.
     */
    interface Empfang { void an(String pfad, String rumpf); }

    /** Kleiner HTTP-Server auf einem freien Port: merkt sich POST-Rümpfe und antwortet mit {@code antwort}. */
    private static HttpServer server(Empfang empfang, String antwort) throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 leaves the queue length to the system
        // default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" receives every path: it passes path and body to the callback,
        // then answers 200 with the fixed body.
        s.createContext("/", x -> {
            empfang.an(x.getRequestURI().getPath(), new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = antwort.getBytes(StandardCharsets.UTF_8);
            // The length of the response body is sent in advance, so the write below must deliver
            // exactly b.length bytes before close ends the exchange.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }
}
