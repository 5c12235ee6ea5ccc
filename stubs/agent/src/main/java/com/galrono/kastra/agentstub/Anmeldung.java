/*
 * Stand-in for the Kastra node agent: enroll. Makes an EC P-256 key pair and a CSR, calls Enroll on
 * the panel's enroll port over TLS and writes agent.key, agent.crt, ca.crt, server-id and hostname
 * into the state directory. With --ca-fingerprint the TLS handshake only succeeds when the server's
 * chain holds a CA with that fingerprint which signed the server certificate, and the CA in the
 * answer must be that CA; without it the CA is trusted on first use and its fingerprint printed.
 */
package com.galrono.kastra.agentstub;

import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.TimeUnit;

import java.net.Socket;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Anmeldung beim Panel mit einem Bootstrap-Token. */
final class Anmeldung {

    private final Path stateDir;

    Anmeldung(Path stateDir) {
        this.stateDir = stateDir;
    }

    int anmelden(String token, String server, String hostname, String caFingerprint) throws Exception {
        if (Files.exists(stateDir.resolve("agent.crt"))) {
            System.err.println("In " + stateDir + " liegt schon eine Anmeldung (agent.crt). Anderes --state-dir wählen.");
            return 1;
        }
        String name = hostname != null ? hostname : Fakten.hostname();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair paar = g.generateKeyPair();
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + name), paar.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(paar.getPrivate()));

        Pruefer pruefer = new Pruefer(caFingerprint);
        ManagedChannel kanal = Grpc.newChannelBuilder(server,
                TlsChannelCredentials.newBuilder().trustManager(pruefer).build()).build();
        EnrollResponse antwort;
        try {
            antwort = AgentServiceGrpc.newBlockingStub(kanal).withDeadlineAfter(60, TimeUnit.SECONDS)
                    .enroll(EnrollRequest.newBuilder()
                            .setBootstrapToken(token)
                            .setHostname(name)
                            .setCsrPem(Pem.pem("CERTIFICATE REQUEST", csr.getEncoded()))
                            .setFacts(Fakten.lesen(name))
                            .build());
        } catch (StatusRuntimeException e) {
            String grund = pruefer.fehler != null ? pruefer.fehler
                    : e.getStatus().getDescription() == null ? "" : e.getStatus().getDescription().lines().findFirst().orElse("");
            System.err.println("Anmeldung fehlgeschlagen: " + e.getStatus().getCode() + ": " + grund);
            return 1;
        } finally {
            kanal.shutdownNow();
        }
        if (antwort.hasError()) {
            System.err.println("Das Panel hat die Anmeldung abgelehnt: " + antwort.getError().getCode() + ": "
                    + antwort.getError().getMessage());
            return 1;
        }
        X509Certificate ca = Pem.zertifikat(antwort.getCaPem());
        if (caFingerprint != null && !Pem.gleich(Pem.fingerprint(ca), caFingerprint)) {
            System.err.println("Die CA in der Antwort hat nicht den erwarteten Fingerabdruck. Nichts gespeichert.");
            return 1;
        }
        if (pruefer.ca == null || !pruefer.ca.equals(ca)) {
            System.err.println("Die CA in der Antwort hat das TLS-Zertifikat des Servers nicht ausgestellt. Nichts gespeichert.");
            return 1;
        }
        X509Certificate eigenes = Pem.zertifikat(antwort.getCertificatePem());
        if (!eigenes.getPublicKey().equals(paar.getPublic())) {
            System.err.println("Das ausgestellte Zertifikat passt nicht zum eigenen Schlüssel. Nichts gespeichert.");
            return 1;
        }
        eigenes.verify(ca.getPublicKey());

        Files.createDirectories(stateDir);
        Path key = stateDir.resolve("agent.key");
        Files.writeString(key, Pem.pem("PRIVATE KEY", paar.getPrivate().getEncoded()));
        try {
            Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
            // not a POSIX file system
        }
        Files.writeString(stateDir.resolve("ca.crt"), antwort.getCaPem());
        Files.writeString(stateDir.resolve("server-id"), antwort.getServerId() + "\n");
        Files.writeString(stateDir.resolve("hostname"), name + "\n");
        Files.writeString(stateDir.resolve("agent.crt"), antwort.getCertificatePem());
        AgentStub.log("Angemeldet als Node " + antwort.getServerId() + " (" + name + "), CA " + Pem.fingerprint(ca)
                + (caFingerprint == null ? " (ohne --ca-fingerprint beim ersten Kontakt vertraut)" : " (geprüft)")
                + "; Dateien in " + stateDir.toAbsolutePath());
        return 0;
    }

    /**
     * Prüft die Kette des Enroll-Servers: mit Fingerabdruck gegen die genannte CA, sonst wird die
     * mitgeschickte CA beim ersten Kontakt angenommen.
     */
    private static final class Pruefer extends X509ExtendedTrustManager {
        private final String erwartet;
        private X509Certificate ca;
        private String fehler;

        Pruefer(String erwartet) {
            this.erwartet = erwartet;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] kette, String authType) throws CertificateException {
            try {
                X509Certificate gefunden = null;
                for (X509Certificate c : kette) {
                    if (c.getBasicConstraints() >= 0
                            && (erwartet == null || Pem.gleich(Pem.fingerprint(c), erwartet))) {
                        gefunden = c;
                    }
                }
                if (gefunden == null) {
                    throw new CertificateException(erwartet == null
                            ? "Der Server schickt keine CA mit."
                            : "Keine CA mit dem Fingerabdruck " + erwartet + " in der Kette des Servers.");
                }
                kette[0].checkValidity();
                kette[0].verify(gefunden.getPublicKey());
                ca = gefunden;
            } catch (CertificateException e) {
                fehler = e.getMessage();
                throw e;
            } catch (Exception e) {
                fehler = e.getMessage();
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] kette, String authType, Socket s) throws CertificateException {
            checkServerTrusted(kette, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] kette, String authType, SSLEngine e) throws CertificateException {
            checkServerTrusted(kette, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] kette, String authType) throws CertificateException {
            throw new CertificateException("nur Client");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] kette, String authType, Socket s) throws CertificateException {
            throw new CertificateException("nur Client");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] kette, String authType, SSLEngine e) throws CertificateException {
            throw new CertificateException("nur Client");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
