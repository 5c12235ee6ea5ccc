/*
 * Test helper that plays a node agent against the panel's real gRPC server: it redeems a bootstrap
 * token on the enroll port with a CSR of its own (EC key made here), then opens the mTLS Connect
 * stream with the returned certificate, says Hello and collects what the panel sends.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.util.Hashing;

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
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

/** Ein Agent für Tests: Enroll, Connect mit mTLS, Hello, empfangene Nachrichten. */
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

    /** Ein Bootstrap-Token als Zeile in der Datenbank (den Endpunkt dafür bringt #4); gibt den Token zurück. */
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

    @Override
    public void close() {
        if (hin != null) hin.onCompleted();
        if (kanal != null) kanal.shutdownNow();
    }

    private static InputStream strom(String pem) {
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static String pem(String typ, byte[] der) {
        return "-----BEGIN " + typ + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + typ + "-----\n";
    }
}
