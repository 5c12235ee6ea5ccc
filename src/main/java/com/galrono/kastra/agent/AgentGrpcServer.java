/*
 * The gRPC server the node agents talk to (service kastra.v1.AgentService), started and stopped with
 * the application. Two ports: kastra.grpc.port (8444) serves only Connect, with mutual TLS, and a node
 * is identified by its client certificate, which the panel's CA issued at enroll time with subject
 * CN=node-<server id>; the enroll port (port + 1, 8445) serves only Enroll, with server-side TLS
 * (the agent pins the CA fingerprint). Both show a server certificate from the same CA.
 * A Connect stream must begin with Hello; after that the registry knows the node, heartbeats and
 * facts and drift reports go to the database, command results to the waiting caller, and progress, log chunks and the
 * connect itself are published as events for the apply side (catch-up rollouts, job progress); terminal output is
 * published as an event for the terminal handler.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.CommandProgress;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.galrono.kastra.pki.CaService;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * gRPC-Server für die Agents: Connect mit mTLS, Enroll mit Server-TLS.
 */
@Component
public class AgentGrpcServer implements SmartLifecycle {

    /**
     * Builds the node-facing gRPC side from the panel CA: start fetches one server key and chain
     * and uses it for two servers, a mutual-TLS one whose ZertifikatLeser interceptor turns the
     * client certificate into a Knoten in the call context, and a plain-TLS one for first contact.
     * ConnectDienst reads that Knoten once per stream and keeps per-stream state in its observer:
     * no accepted Hello, rejected, or registered. Only after an accepted Hello does it hand
     * messages to AgentMeldungen, AgentRegistry or the event publisher. Start and stop are
     * synchronized and share the two server fields, and the connect server's presence is the
     * running flag.
     */
    private static final Logger log = LoggerFactory.getLogger(AgentGrpcServer.class);

    /** Der Node hinter dem Client-Zertifikat des laufenden Aufrufs. */
    private static final Context.Key<Knoten> KNOTEN = Context.key("kastra-knoten");

    /**
     * The fingerprint is taken from the leaf certificate, so AgentMeldungen.hello can compare it
     * with the one stored at enroll and refuse certificates of an older enrollment.
     */
    private record Knoten(long serverId, String fingerprint) {
    }

    /** Ein Agent hat sich mit Hello gemeldet und ist zugelassen. */
    public record Verbunden(long serverId, long appliedGeneration, long desiredGeneration) {
    }

    /** Fortschritt eines laufenden Befehls. */
    public record Fortschritt(long serverId, CommandProgress progress) {
    }

    /** Protokollzeilen eines laufenden Befehls. */
    public record Protokoll(long serverId, LogChunk chunk) {
    }

    /** Ausgabe einer Terminal-Sitzung auf dem Node. */
    public record Terminalausgabe(long serverId, TerminalOutput output) {
    }

    private final KastraProperties props;
    private final CaService ca;
    private final AgentRegistry registry;
    private final AgentMeldungen meldungen;
    private final ApplicationEventPublisher events;

    /**
     * Both fields are set by start and reset to null by stop; isRunning looks only at
     * connectServer.
     */
    private Server connectServer;
    private Server enrollServer;

    public AgentGrpcServer(KastraProperties props, CaService ca, AgentRegistry registry,
                           AgentMeldungen meldungen, ApplicationEventPublisher events) {
        this.props = props;
        this.ca = ca;
        this.registry = registry;
        this.meldungen = meldungen;
        this.events = events;
    }

    /**
     * If either port cannot be bound, stop closes whichever server already started (for example
     * Connect up, enroll port taken) before the IllegalStateException ends the lifecycle start, so
     * no half-running pair is left.
     */
    @Override
    public synchronized void start() {
        CaService.ServerSchluessel sk = ca.serverZertifikat(props.getGrpc().getZertifikatsnamen());
        int port = props.getGrpc().getPort();
        try {
            // Only this builder gets the CA as trust manager and REQUIRE client auth; a node
            // calling Enroll has no certificate yet, so the enroll credentials have neither.
            TlsServerCredentials mtls = (TlsServerCredentials) TlsServerCredentials.newBuilder()
                    .keyManager(strom(sk.kettePem()), strom(sk.schluesselPem()))
                    .trustManager(strom(ca.caPem()))
                    .clientAuth(TlsServerCredentials.ClientAuth.REQUIRE)
                    .build();
            // The interceptor wraps only ConnectDienst, which does not override enroll, so on this
            // port Enroll falls to the generated base class and answers UNIMPLEMENTED; the enroll
            // server likewise lacks connect.
            connectServer = Grpc.newServerBuilderForPort(port, mtls)
                    .addService(ServerInterceptors.intercept(new ConnectDienst(), new ZertifikatLeser()))
                    // Dead peers without a TCP close are noticed within about a minute.
                    .keepAliveTime(30, TimeUnit.SECONDS)
                    .keepAliveTimeout(20, TimeUnit.SECONDS)
                    .permitKeepAliveTime(10, TimeUnit.SECONDS)
                    .permitKeepAliveWithoutCalls(true)
                    .build()
                    .start();
            TlsServerCredentials tls = (TlsServerCredentials) TlsServerCredentials.newBuilder()
                    .keyManager(strom(sk.kettePem()), strom(sk.schluesselPem()))
                    .build();
            enrollServer = Grpc.newServerBuilderForPort(props.getGrpc().getEnrollPort(), tls)
                    .addService(new EnrollDienst())
                    .build()
                    .start();
        } catch (IOException e) {
            // stop skips null fields, so calling it here is fine whatever point start reached.
            stop();
            throw new IllegalStateException("gRPC-Server für die Agents ließ sich nicht starten (Ports "
                    + port + "/" + props.getGrpc().getEnrollPort() + "): " + e.getMessage(), e);
        }
        // Logging the CA fingerprint gives the value the agents pin when enrolling.
        log.info("Agent-gRPC: Connect (mTLS) auf {}, Enroll (TLS) auf {}; CA-Fingerabdruck {}",
                port, props.getGrpc().getEnrollPort(), CaService.fingerprint(ca.caPem()));
    }

    @Override
    public synchronized void stop() {
        // Servers are shut down one after the other, each with up to 5 seconds to finish calls
        // before being forced, so stop can take about 10 seconds.
        for (Server s : new Server[]{connectServer, enrollServer}) {
            if (s == null) continue;
            s.shutdown();
            try {
                // On interrupt the server is forced down and the interrupt flag restored for the
                // caller.
                if (!s.awaitTermination(5, TimeUnit.SECONDS)) s.shutdownNow();
            } catch (InterruptedException e) {
                s.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        connectServer = null;
        enrollServer = null;
    }

    @Override
    public synchronized boolean isRunning() {
        return connectServer != null;
    }

    /**
     * PEM text is plain ASCII, so US_ASCII bytes reproduce it exactly for the credential builders.
     */
    private static InputStream strom(String pem) {
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /** Liest den Node aus dem Client-Zertifikat der mTLS-Verbindung. */
    private static final class ZertifikatLeser implements ServerInterceptor {
        @Override
        public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers,
                                                           ServerCallHandler<Q, A> next) {
            // The session is null when the transport has no TLS; getPeerCertificates throws
            // SSLPeerUnverifiedException when the peer sent no certificate, and both cases leave
            // serverId null.
            SSLSession ssl = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
            Long serverId = null;
            String fingerprint = null;
            try {
                Certificate[] kette = ssl == null ? new Certificate[0] : ssl.getPeerCertificates();
                // Only the leaf certificate counts; serverIdAus yields null when the subject does
                // not carry a node id, which is rejected like a missing certificate.
                if (kette.length > 0 && kette[0] instanceof X509Certificate cert) {
                    serverId = CaService.serverIdAus(cert);
                    fingerprint = CaService.fingerprint(CaService.pem(cert));
                }
            } catch (SSLPeerUnverifiedException e) {
                // handled below like a missing certificate
            }
            if (serverId == null) {
                call.close(Status.UNAUTHENTICATED.withDescription("Kein gültiges Agent-Zertifikat."), new Metadata());
                // Closing the call and returning an empty listener means the handler never runs
                // and any further messages of the call are dropped.
                return new ServerCall.Listener<>() {
                };
            }
            // Contexts.interceptCall makes the Knoten current while the handler runs, which is
            // what KNOTEN.get in connect relies on.
            Context ctx = Context.current().withValue(KNOTEN, new Knoten(serverId, fingerprint));
            return Contexts.interceptCall(ctx, call, headers, next);
        }
    }

    /** Enroll: Token einlösen, Server anlegen, Zertifikat ausstellen. */
    private final class EnrollDienst extends AgentServiceGrpc.AgentServiceImplBase {
        @Override
        public void enroll(EnrollRequest request, StreamObserver<EnrollResponse> antwort) {
            EnrollResponse r;
            try {
                // A KastraException is a refusal the agent should show, so it becomes a normal
                // response with code and message; if a hint exists it is appended after a space.
                r = meldungen.enroll(request);
            } catch (KastraException e) {
                log.warn("Anmeldung von {} abgelehnt: {}", request.getHostname(), e.getMessage());
                r = EnrollResponse.newBuilder().setError(com.galrono.kastra.grpc.v1.Error.newBuilder()
                        .setCode(e.code().name())
                        .setMessage(e.getMessage() + (e.hint() == null ? "" : " " + e.hint()))
                        .build()).build();
            } catch (RuntimeException e) {
                // Any other failure is logged with its stack trace and only a generic INTERNAL
                // status goes to the agent.
                log.error("Anmeldung von {} fehlgeschlagen", request.getHostname(), e);
                antwort.onError(Status.INTERNAL.withDescription("Die Anmeldung ist im Panel fehlgeschlagen.")
                        .asRuntimeException());
                return;
            }
            antwort.onNext(r);
            antwort.onCompleted();
        }
    }

    /** Connect: der dauerhafte Strom eines Agents. */
    private final class ConnectDienst extends AgentServiceGrpc.AgentServiceImplBase {
        @Override
        public StreamObserver<AgentMessage> connect(StreamObserver<ServerMessage> aus) {
            // Read once when the stream opens and captured by the observer; the interceptor never
            // lets a call through without it.
            Knoten k = KNOTEN.get();
            return new StreamObserver<>() {
                private AgentRegistry.Verbindung verbindung;
                private boolean abgewiesen;

                @Override
                public void onNext(AgentMessage m) {
                    // After a rejected or failed Hello every further message on this stream is
                    // ignored.
                    if (abgewiesen) return;
                    try {
                        if (verbindung == null) {
                            hallo(m);
                        } else {
                            weiter(m);
                        }
                    } catch (RuntimeException e) {
                        log.error("Nachricht von Node {} nicht verarbeitet", k.serverId(), e);
                        if (verbindung == null) {
                            // Hello failed inside the panel: let the agent retry later.
                            try {
                                aus.onError(Status.UNAVAILABLE.withDescription("Das Panel konnte die Anmeldung"
                                        + " nicht verarbeiten.").asRuntimeException());
                            } catch (RuntimeException ignored) {
                                // already closed
                            }
                        }
                    }
                }

                private void hallo(AgentMessage m) {
                    // Set first so every early return, and an exception from meldungen.hello,
                    // leaves the stream rejected; it is cleared only once all checks pass.
                    abgewiesen = true;
                    if (!m.hasHello()) {
                        aus.onError(Status.FAILED_PRECONDITION
                                .withDescription("Die erste Nachricht muss Hello sein.").asRuntimeException());
                        return;
                    }
                    // A server id of 0, the protobuf default, means none given and is accepted;
                    // for a certificate of node 7, Hello naming 9 is refused while Hello naming 0
                    // continues as node 7.
                    if (m.getHello().getServerId() != 0 && m.getHello().getServerId() != k.serverId()) {
                        aus.onError(Status.PERMISSION_DENIED.withDescription(
                                "Hello nennt eine andere Server-ID als das Zertifikat.").asRuntimeException());
                        return;
                    }
                    AgentMeldungen.Zulassung z = meldungen.hello(k.serverId(), k.fingerprint(), m.getHello());
                    if (!z.zugelassen()) {
                        log.info("Node {} abgewiesen: {}", k.serverId(), z.grund());
                        aus.onError(Status.PERMISSION_DENIED.withDescription(z.grund()).asRuntimeException());
                        return;
                    }
                    abgewiesen = false;
                    // Registration follows the database check; the registry closes any older
                    // stream of the same node with ALREADY_EXISTS.
                    verbindung = registry.anmelden(k.serverId(), aus);
                    // Published after registration so listeners can already send to the node;
                    // applied generation comes from the Hello, desired generation from the
                    // database.
                    events.publishEvent(new Verbunden(k.serverId(), m.getHello().getAppliedGeneration(),
                            z.desiredGeneration()));
                }

                private void weiter(AgentMessage m) {
                    // A second Hello or an empty payload falls into default and is only logged.
                    switch (m.getPayloadCase()) {
                        case HEARTBEAT -> meldungen.heartbeat(k.serverId(), m.getHeartbeat());
                        // Results nobody waits for (timed out or forgotten) are dropped by the
                        // registry, which only logs them.
                        case RESULT -> registry.ergebnis(m.getResult());
                        case PROGRESS -> events.publishEvent(new Fortschritt(k.serverId(), m.getProgress()));
                        case LOG -> events.publishEvent(new Protokoll(k.serverId(), m.getLog()));
                        case FACTS -> meldungen.fakten(k.serverId(), m.getFacts());
                        case DRIFT -> meldungen.drift(k.serverId(), m.getDrift());
                        case TERMINAL -> events.publishEvent(new Terminalausgabe(k.serverId(), m.getTerminal()));
                        default -> log.debug("Nachricht {} von Node {} ohne Empfänger", m.getPayloadCase(), k.serverId());
                    }
                }

                @Override
                public void onError(Throwable t) {
                    ende();
                }

                @Override
                public void onCompleted() {
                    ende();
                }

                // abmelden removes the entry only if it is still this stream, so a stream replaced
                // by a newer Hello does not unregister its successor; it also fails the commands
                // still waiting on the node. schliessen does nothing if the replacement or trennen
                // already closed it.
                private void ende() {
                    if (verbindung != null) {
                        registry.abmelden(verbindung);
                        verbindung.schliessen(null);
                    }
                }
            };
        }
    }
}
