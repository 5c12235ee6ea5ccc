/*
 * Keeps the live agent connections of this panel instance: server id to the open Connect stream.
 * A new Hello from the same node replaces and closes the older stream. Messages to a node go out
 * through send, one writer at a time per stream. Callers that wait for a CommandResult register a
 * future under the command id; the result from the node completes it, and a dropped connection
 * fails every future still waiting on that node with AGENT_OFFLINE.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.ServerMessage;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Die verbundenen Agents dieser Instanz und die auf Antwort wartenden Befehle.
 */
@Component
public class AgentRegistry {

    private static final Logger log = LoggerFactory.getLogger(AgentRegistry.class);

    /** Ein offener Connect-Strom eines Nodes. */
    public static final class Verbindung {
        private final long serverId;
        private final StreamObserver<ServerMessage> aus;
        private boolean offen = true;

        Verbindung(long serverId, StreamObserver<ServerMessage> aus) {
            this.serverId = serverId;
            this.aus = aus;
        }

        public long serverId() {
            return serverId;
        }

        // StreamObserver is not thread-safe; every write to the node goes through here.
        synchronized boolean senden(ServerMessage m) {
            if (!offen) return false;
            try {
                aus.onNext(m);
                return true;
            } catch (RuntimeException e) {
                log.warn("Senden an Node {} fehlgeschlagen: {}", serverId, e.getMessage());
                return false;
            }
        }

        synchronized void schliessen(Status status) {
            if (!offen) return;
            offen = false;
            try {
                if (status == null) aus.onCompleted();
                else aus.onError(status.asRuntimeException());
            } catch (RuntimeException ignored) {
                // stream already closed by the other side
            }
        }
    }

    private record Wartend(long serverId, CompletableFuture<CommandResult> zukunft) {
    }

    private final ConcurrentMap<Long, Verbindung> verbindungen = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Wartend> wartend = new ConcurrentHashMap<>();

    /** Ob der Agent des Nodes gerade verbunden ist. */
    public boolean isOnline(long serverId) {
        return verbindungen.containsKey(serverId);
    }

    /** Die IDs aller verbundenen Nodes. */
    public Collection<Long> onlineServerIds() {
        return List.copyOf(verbindungen.keySet());
    }

    /** Trennt die Verbindung des Nodes mit einer Begründung, die der Agent zu sehen bekommt. */
    public void trennen(long serverId, String grund) {
        Verbindung v = verbindungen.get(serverId);
        if (v != null) {
            abmelden(v);
            v.schliessen(Status.PERMISSION_DENIED.withDescription(grund));
            log.info("Verbindung zu Node {} getrennt: {}", serverId, grund);
        }
    }

    /** Schickt eine Nachricht an den Node; false, wenn er nicht verbunden ist. */
    public boolean send(long serverId, ServerMessage message) {
        Verbindung v = verbindungen.get(serverId);
        return v != null && v.senden(message);
    }

    /** Nimmt einen Strom nach dem Hello auf; ein älterer Strom desselben Nodes wird geschlossen. */
    Verbindung anmelden(long serverId, StreamObserver<ServerMessage> aus) {
        Verbindung neu = new Verbindung(serverId, aus);
        Verbindung alt = verbindungen.put(serverId, neu);
        if (alt != null) {
            alt.schliessen(Status.ALREADY_EXISTS.withDescription("Eine neuere Verbindung dieses Nodes hat übernommen."));
        }
        log.info("Node {} verbunden", serverId);
        return neu;
    }

    /**
     * Entfernt den Strom, sofern er noch der aktuelle ist, und lässt die Befehle scheitern, die auf
     * diesen Node warten.
     */
    void abmelden(Verbindung v) {
        if (!verbindungen.remove(v.serverId(), v)) return;
        log.info("Node {} getrennt", v.serverId());
        wartend.forEach((id, w) -> {
            if (w.serverId() == v.serverId() && wartend.remove(id, w)) {
                w.zukunft().completeExceptionally(KastraException.of(ErrorCode.AGENT_OFFLINE,
                        "Die Verbindung zum Node ist abgerissen, bevor er geantwortet hat.")
                        .hint("Ob der Befehl auf dem Node noch ausgeführt wurde, zeigt sein Protokoll."));
            }
        });
    }

    /** Meldet Interesse am Ergebnis eines Befehls an; vor dem Senden aufrufen. */
    CompletableFuture<CommandResult> erwarten(long serverId, String commandId) {
        CompletableFuture<CommandResult> f = new CompletableFuture<>();
        wartend.put(commandId, new Wartend(serverId, f));
        return f;
    }

    /** Gibt das Warten auf einen Befehl auf (Zeitüberschreitung, Sendefehler). */
    void vergessen(String commandId) {
        wartend.remove(commandId);
    }

    /** Ein CommandResult vom Node: an den wartenden Aufrufer; false, wenn keiner wartet. */
    boolean ergebnis(CommandResult result) {
        Wartend w = wartend.remove(result.getCommandId());
        if (w == null) {
            log.debug("Ergebnis ohne Wartenden: {}", result.getCommandId());
            return false;
        }
        w.zukunft().complete(result);
        return true;
    }
}
