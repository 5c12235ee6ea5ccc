/*
 * Test helper that plays a node agent against the panel's real gRPC server: it redeems a bootstrap
 * token on the enroll port with a CSR of its own (EC key made here), then opens the mTLS Connect
 * stream with the returned certificate, says Hello and collects what the panel sends. Also the helpers
 * the tests of this package share: answering as the node while a request runs or in the background,
 * a subscription row, and the admin request builders.
 */
package com.galrono.kastra.agent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.util.Hashing;
import com.google.protobuf.ByteString;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.TlsChannelCredentials;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Ein Agent für Tests: Enroll, Connect mit mTLS, Hello, empfangene Nachrichten; dazu die Hilfen der Tests. */
final class TestAgent implements AutoCloseable {

    final long serverId;
    private final String certPem;
    private final String keyPem;
    private final String caPem;
    private final BlockingQueue<ServerMessage> empfangen = new LinkedBlockingQueue<>();
    private ManagedChannel kanal;
    private StreamObserver<AgentMessage> hin;

    private TestAgent(long serverId, String certPem, String keyPem, String caPem) {
        this.serverId = serverId;
        this.certPem = certPem;
        this.keyPem = keyPem;
        this.caPem = caPem;
    }

    /** Ein Bootstrap-Token als Zeile in der Datenbank; gibt den Token zurück. */
    static String token(JdbcTemplate jdbc) {
        String t = "kbt_" + UUID.randomUUID();
        jdbc.update("INSERT INTO bootstrap_token(token_hash, roles, expires_at)"
                + " VALUES (?, '{web,mail}', now() + interval '1 hour')", Hashing.sha256Hex(t));
        return t;
    }

    /** Löst den Token auf dem Enroll-Port ein; der Server wird über die CA des Panels geprüft. */
    static TestAgent enroll(int enrollPort, String caPem, String token, String hostname) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair paar = g.generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + hostname), paar.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(paar.getPrivate())).getEncoded();
        ManagedChannel k = Grpc.newChannelBuilder("localhost:" + enrollPort,
                TlsChannelCredentials.newBuilder().trustManager(strom(caPem)).build()).build();
        try {
            EnrollResponse r = AgentServiceGrpc.newBlockingStub(k).withDeadlineAfter(30, TimeUnit.SECONDS)
                    .enroll(EnrollRequest.newBuilder().setBootstrapToken(token).setHostname(hostname)
                            .setCsrPem(pem("CERTIFICATE REQUEST", csr)).build());
            if (r.hasError()) throw new IllegalStateException(r.getError().getCode() + ": " + r.getError().getMessage());
            return new TestAgent(r.getServerId(), r.getCertificatePem(),
                    pem("PRIVATE KEY", paar.getPrivate().getEncoded()), r.getCaPem());
        } finally {
            k.shutdownNow();
        }
    }

    /** Meldet mit einem frischen Token an; Enroll-Port und CA kommen vom Panel. */
    static TestAgent enroll(KastraProperties props, CaService ca, JdbcTemplate jdbc, String hostname) throws Exception {
        return enroll(props.getGrpc().getEnrollPort(), ca.caPem(), token(jdbc), hostname);
    }

    /** Ein frischer Hostname: Vorsatz, acht Zufallszeichen, ".test". */
    static String name(String vorsatz) {
        return vorsatz + "-" + UUID.randomUUID().toString().substring(0, 8) + ".test";
    }

    /** Eine Subscription auf dem Server (null: ohne) mit dem Heimatverzeichnis /home/s{id}. */
    static long subscription(JdbcTemplate jdbc, Long serverId) {
        String name = name("s");
        long id = jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir)"
                + " VALUES (?, ?, ?, '') RETURNING id", Long.class, serverId, name, name);
        jdbc.update("UPDATE subscription SET home_dir = ? WHERE id = ?", "/home/s" + id, id);
        return id;
    }

    /** Verbindet und wartet, bis die Registry den Node online meldet. */
    TestAgent online(KastraProperties props, AgentRegistry registry) throws Exception {
        connect(props.getGrpc().getPort(), 0);
        await().atMost(10, SECONDS).until(() -> registry.isOnline(serverId));
        return this;
    }

    /** Öffnet den Connect-Strom mit dem eigenen Zertifikat und sendet Hello. */
    void connect(int port, long appliedGeneration) throws Exception {
        kanal = Grpc.newChannelBuilder("localhost:" + port, TlsChannelCredentials.newBuilder()
                .keyManager(strom(certPem), strom(keyPem)).trustManager(strom(caPem)).build()).build();
        hin = AgentServiceGrpc.newStub(kanal).connect(new StreamObserver<>() {
            @Override
            public void onNext(ServerMessage m) {
                empfangen.add(m);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        });
        senden(AgentMessage.newBuilder().setHello(Hello.newBuilder().setServerId(serverId)
                .setAgentVersion("test").setAppliedGeneration(appliedGeneration)).build());
    }

    synchronized void senden(AgentMessage m) {
        hin.onNext(m);
    }

    /** Die nächste Nachricht des Panels, oder null nach der Wartezeit. */
    ServerMessage naechste(long sekunden) throws InterruptedException {
        return empfangen.poll(sekunden, TimeUnit.SECONDS);
    }

    /** Stellt die Anfrage und antwortet dabei als Node (siehe unten); gibt den Rumpf der Antwort zurück. */
    String mitAgent(MockMvc mvc, MockHttpServletRequestBuilder anfrage, CommandType typ, String nutzlast,
                    RunCommand[] befehl) throws Exception {
        return mitAgent(() -> mvc.perform(anfrage).andReturn().getResponse().getContentAsString(), typ, nutzlast, befehl);
    }

    /** Ruft im Hintergrund auf, antwortet als Node auf den erwarteten Befehl (Rollouts werden bestätigt, er landet
     *  in {@code befehl[0]}, wenn angegeben) und wartet auf das Ende des Aufrufs. */
    String mitAgent(Callable<String> aufruf, CommandType typ, String nutzlast, RunCommand[] befehl) throws Exception {
        CompletableFuture<String> antwort = CompletableFuture.supplyAsync(() -> {
            try {
                return aufruf.call();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        ServerMessage m;
        while ((m = naechste(20)) != null && !m.hasRunCommand()) {
            if (m.hasApplyState()) senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                    .setCommandId(m.getApplyState().getCommandId()).setSuccess(true)
                    .setApply(ApplyResult.getDefaultInstance())).build());
        }
        assertThat(m).as("Befehl %s", typ).isNotNull();
        RunCommand c = m.getRunCommand();
        assertThat(c.getType()).isEqualTo(typ);
        if (befehl != null) befehl[0] = c;
        senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder().setCommandId(c.getCommandId())
                .setSuccess(true).setPayload(ByteString.copyFromUtf8(nutzlast))).build());
        return antwort.get(20, SECONDS);
    }

    /**
     * Antwortet im Hintergrund als Node, bis zwei Minuten nichts kommt: Rollouts mit {@code apply} (null: ohne
     * ApplyResult), Befehle mit der Nutzlast aus {@code nutzlast}. Gibt die erhaltenen Befehle zurück.
     */
    Queue<RunCommand> antworten(ApplyResult.Builder apply, Function<RunCommand, String> nutzlast) {
        Queue<RunCommand> erhalten = new ConcurrentLinkedQueue<>();
        Thread t = new Thread(() -> {
            try {
                ServerMessage m;
                while ((m = naechste(120)) != null) {
                    CommandResult.Builder r = CommandResult.newBuilder().setSuccess(true);
                    if (m.hasApplyState()) {
                        r.setCommandId(m.getApplyState().getCommandId());
                        if (apply != null) r.setApply(apply);
                        zustand = m.getApplyState().getState();
                    } else if (m.hasRunCommand()) {
                        RunCommand c = m.getRunCommand();
                        erhalten.add(c);
                        r.setCommandId(c.getCommandId()).setPayload(ByteString.copyFromUtf8(nutzlast.apply(c)));
                    } else {
                        continue;
                    }
                    senden(AgentMessage.newBuilder().setResult(r).build());
                }
            } catch (InterruptedException | RuntimeException e) {
                // Verbindung zu; der Test ist vorbei.
            }
        });
        t.setDaemon(true);
        t.start();
        return erhalten;
    }

    static RequestPostProcessor admin() {
        return user("admin").roles("ADMIN");
    }

    static MockHttpServletRequestBuilder admin(MockHttpServletRequestBuilder r) {
        return r.with(admin());
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder r, String body) {
        return admin(r).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Override
    public void close() {
        if (hin != null) hin.onCompleted();
        if (kanal != null) kanal.shutdownNow();
    }

    private static InputStream strom(String pem) {
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    static String pem(String typ, byte[] der) {
        return "-----BEGIN " + typ + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + typ + "-----\n";
    }

    /** Der zuletzt in {@link #antworten} bestätigte Zustand des Nodes. */
    volatile NodeState zustand;
}
