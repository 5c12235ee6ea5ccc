/*
 * The terminal job as a user does it: an admin signs in, opens the WebSocket of a node, sends two
 * lines, reads the output and closes; the test agent (TestAgent, hence this package) answers as the
 * node over the real gRPC server. A READONLY user is refused at the handshake. WebSockets need a real
 * server, so the test serves the shared (mock-web) context once through Boot's Tomcat factory on a
 * free port, with the context's own servlets and filters, instead of starting a second context.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TerminalCommand;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.repo.AppUserRepository;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletContextInitializerBeans;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.context.WebApplicationContext;

/** Terminal eines Nodes über den WebSocket: zwei Zeilen, Ausgabe, schließen; READONLY wird abgewiesen. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class TerminalTest {

    @Autowired WebApplicationContext context;
    @Autowired ConfigurableServletWebServerFactory factory;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;
    @Autowired AppUserRepository users;
    @Autowired PasswordEncoder encoder;

    @Test
    void zweiZeilenImTerminalReadonlyNicht() throws Exception {
        benutzer("terminaladmin", "ADMIN");
        benutzer("terminalleser", "READONLY");
        // Port 0 lets the operating system choose a free port; after start, server.getPort()
        // reports the port actually bound, and every URL below reads it from there.
        factory.setPort(0);
        // ServletContextInitializerBeans gathers the context's servlet, filter and listener
        // registrations, and the array hands them to Tomcat so they are installed when it starts.
        WebServer server = factory.getWebServer(new ServletContextInitializerBeans(context)
                .toArray(ServletContextInitializer[]::new));
        server.start();
        // online returns only once the registry reports the node as connected, so the panel can
        // reach it when the socket opens; the agent is closed before the finally block stops the
        // server.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("term")).online(props, registry)) {
            URI ws = URI.create("ws://localhost:" + server.getPort() + "/api/v1/servers/" + agent.serverId + "/terminal");
            HttpClient http = HttpClient.newHttpClient();

            BlockingQueue<String> browser = new LinkedBlockingQueue<>();
            // The session cookie from the login is the only credential on the handshake; get fails
            // the test with a timeout if the upgrade takes longer than ten seconds.
            WebSocket socket = http.newWebSocketBuilder().header("Cookie", anmelden(http, server, "terminaladmin"))
                    .buildAsync(ws, mitschrift(browser)).get(10, SECONDS);
            // Opening the socket makes the panel send an open command to the node, and the
            // handshake carries no parameters, so user root and 80 columns are what the panel
            // sends when the browser gives none.
            TerminalCommand open = terminal(agent);
            assertThat(open.getOpen().getUser()).isEqualTo("root");
            assertThat(open.getOpen().getCols()).isEqualTo(80);

            // The node echoes each line it gets, as a shell running "cat" would.
            for (String zeile : new String[]{"echo eins\n", "echo zwei\n"}) {
                // Each line goes out as one complete binary frame; terminal data travels as
                // binary, while control messages travel as JSON text.
                socket.sendBinary(ByteBuffer.wrap(zeile.getBytes(StandardCharsets.UTF_8)), true).get(10, SECONDS);
                TerminalCommand input = terminal(agent);
                assertThat(input.getSessionId()).isEqualTo(open.getSessionId());
                agent.senden(AgentMessage.newBuilder().setTerminal(TerminalOutput.newBuilder()
                        .setSessionId(input.getSessionId()).setData(input.getInput())).build());
                // The output comes back to the browser as a binary frame, so "echo eins\n" must
                // arrive unchanged; if nothing arrives, poll returns null after ten seconds and
                // the comparison fails.
                assertThat(browser.poll(10, SECONDS)).isEqualTo(zeile);
            }

            // The close request is a text frame, which the panel turns into a close command for
            // the node's session.
            socket.sendText("{\"type\":\"close\"}", true).get(10, SECONDS);
            assertThat(terminal(agent).getClose()).isTrue();
            // After the node reports the session ended with exit code 0, the panel first sends the
            // exit as JSON and then closes the socket normally with status 1000; the two polls
            // check that order.
            agent.senden(AgentMessage.newBuilder().setTerminal(TerminalOutput.newBuilder()
                    .setSessionId(open.getSessionId()).setClosed(true).setExitCode(0)).build());
            assertThat(browser.poll(10, SECONDS)).isEqualTo("{\"type\":\"exit\",\"exitCode\":0}");
            assertThat(browser.poll(10, SECONDS)).isEqualTo("closed 1000");

            // The READONLY user can log in (anmelden asserts status 200), so the refusal below
            // comes only from the terminal endpoint.
            String leser = anmelden(http, server, "terminalleser");
            // join wraps the failure in a CompletionException whose cause is the handshake
            // exception, and that exception carries the HTTP response with status 403.
            assertThatThrownBy(() -> http.newWebSocketBuilder().header("Cookie", leser)
                    .buildAsync(ws, mitschrift(browser)).join())
                    .hasCauseInstanceOf(WebSocketHandshakeException.class)
                    .satisfies(e -> assertThat(((WebSocketHandshakeException) e.getCause()).getResponse().statusCode())
                            .isEqualTo(403));
        } finally {
            server.stop();
        }
    }

    private void benutzer(String name, String rolle) {
        // An existing user with this name is reused, so a rerun against the same database updates
        // it instead of adding a duplicate; roles are added to the existing set, and the password
        // is reset to the one anmelden sends.
        AppUser u = users.findByUsername(name).orElseGet(AppUser::new);
        u.setUsername(name);
        u.setPasswordHash(encoder.encode("geheim-1234"));
        u.getRoles().add(rolle);
        users.save(u);
    }

    /** Meldet an und gibt den Sitzungs-Cookie zurück. */
    private static String anmelden(HttpClient http, WebServer server, String name) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + server.getPort() + "/api/v1/auth/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + name + "&password=geheim-1234")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(r.statusCode()).isEqualTo(200);
        // Only the name=value part of the first Set-Cookie header is kept, with attributes such as
        // Path dropped, because that part is what a Cookie request header carries; orElseThrow
        // fails if the login set no cookie.
        return r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /** Die nächste Terminal-Nachricht an den Node (andere Nachrichten werden übergangen). */
    private static TerminalCommand terminal(TestAgent agent) throws InterruptedException {
        // Each poll waits up to ten seconds, and the loop ends on the first timeout; non-terminal
        // messages are consumed and discarded.
        for (ServerMessage m = agent.naechste(10); m != null; m = agent.naechste(10)) {
            if (m.hasTerminal()) return m.getTerminal();
        }
        throw new AssertionError("Keine Terminal-Nachricht an den Node");
    }

    /** Schreibt mit, was beim Browser ankommt: Ausgabe als Text, Steuerung als JSON, das Schließen. */
    private static WebSocket.Listener mitschrift(BlockingQueue<String> ankunft) {
        return new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                // Each frame is decoded on its own and ignores the last flag, so one echoed line
                // is expected to arrive as exactly one entry.
                ankunft.add(StandardCharsets.UTF_8.decode(data).toString());
                // The WebSocket delivers a further message only after request, so without this
                // call the listener would receive nothing after the first frame.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                ankunft.add(data.toString());
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                // No request is needed after a close, because no messages follow it; the entry
                // lets the test check the close status.
                ankunft.add("closed " + status);
                return null;
            }
        };
    }
}
