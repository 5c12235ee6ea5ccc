/*
 * The terminal WebSocket of a node (/api/v1/servers/{id}/terminal). When the socket opens, the panel
 * sends the node's agent a TerminalCommand with TerminalOpen (a shell as root in /root, the size from
 * the query parameters cols and rows, 80x24 by default) under a new session id; the agent's
 * TerminalOutput for that session id comes back as an event from the agent connection. Only admins
 * get a terminal: it is a root shell on the node (READONLY users are already refused at the
 * handshake). Frames: binary frames carry terminal bytes in both directions; text frames are JSON
 * control messages, from the browser {"type":"resize","cols":..,"rows":..} and {"type":"close"},
 * from the panel {"type":"exit","exitCode":..} when the shell has ended and
 * {"type":"error","code":..,"message":..,"hint":..} before the panel closes the socket. Closing the
 * socket closes the session on the node; the node closing the session closes the socket.
 */
package com.galrono.kastra.terminal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentGrpcServer;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TerminalCommand;
import com.galrono.kastra.grpc.v1.TerminalOpen;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.galrono.kastra.grpc.v1.TerminalSize;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Verbindet den Terminal-WebSocket des Browsers mit einer Terminal-Sitzung auf dem Node.
 */
@Component
public class TerminalHandler extends AbstractWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(TerminalHandler.class);

    /** Ohne Eingabe beendet der Agent die Sitzung nach dieser Zeit. */
    static final int LEERLAUF_SEKUNDEN = 1800;

    /** Attribut der WebSocket-Sitzung mit der Sitzungs-ID auf dem Node. */
    private static final String SITZUNG = "kastraTerminal";

    /** Eine offene Terminal-Sitzung: Node, ID beim Agent und der Socket des Browsers. */
    private record Sitzung(long serverId, String id, WebSocketSession socket) {
    }

    private final AgentRegistry registry;
    private final AuditService audit;
    private final ObjectMapper json;
    private final Map<String, Sitzung> sitzungen = new ConcurrentHashMap<>();

    public TerminalHandler(AgentRegistry registry, AuditService audit, ObjectMapper json) {
        this.registry = registry;
        this.audit = audit;
        this.json = json;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession roh) throws Exception {
        // Agent output arrives on gRPC threads while the browser's frames are handled here.
        WebSocketSession socket = new ConcurrentWebSocketSessionDecorator(roh, 10_000, 1024 * 1024);
        AppUser user = (AppUser) roh.getAttributes().get(TerminalHandshakeInterceptor.USER);
        UriComponents uri = UriComponentsBuilder.fromUri(roh.getUri()).build();
        List<String> segmente = uri.getPathSegments();
        long serverId = Long.parseLong(segmente.get(segmente.size() - 2));
        if (!user.getRoles().contains("ADMIN")) {
            fehler(socket, ErrorCode.FORBIDDEN, "Ein Terminal auf einem Node öffnen nur Administratoren.",
                    CloseStatus.POLICY_VIOLATION);
            return;
        }
        Sitzung s = new Sitzung(serverId, UUID.randomUUID().toString(), socket);
        sitzungen.put(s.id(), s);
        roh.getAttributes().put(SITZUNG, s.id());
        MultiValueMap<String, String> q = uri.getQueryParams();
        boolean gesendet = an(serverId, befehl(s.id()).setOpen(TerminalOpen.newBuilder()
                .setUser("root")
                .setHome("/root")
                .setCols(zahl(q.getFirst("cols"), 80))
                .setRows(zahl(q.getFirst("rows"), 24))
                .setIdleTimeoutSeconds(LEERLAUF_SEKUNDEN)));
        audit.record(user.getId(), user.getUsername(), "TERMINAL_OPEN", "server", String.valueOf(serverId),
                gesendet ? "OK" : "FAILED", null);
        if (!gesendet) {
            sitzungen.remove(s.id());
            fehler(socket, ErrorCode.TERMINAL_FAILED, "Der Agent des Nodes ist nicht verbunden.",
                    CloseStatus.SERVER_ERROR);
        }
    }

    /** Eingabe des Browsers an die Sitzung auf dem Node. */
    @Override
    protected void handleBinaryMessage(WebSocketSession roh, BinaryMessage message) throws Exception {
        Sitzung s = sitzung(roh);
        if (s != null) {
            senden(s, befehl(s.id()).setInput(ByteString.copyFrom(message.getPayload())));
        }
    }

    /** Steuerung des Browsers: Größe ändern oder schließen. */
    @Override
    protected void handleTextMessage(WebSocketSession roh, TextMessage message) throws Exception {
        Sitzung s = sitzung(roh);
        if (s == null) return;
        JsonNode n = json.readTree(message.getPayload());
        switch (n.path("type").asText()) {
            case "resize" -> senden(s, befehl(s.id()).setResize(TerminalSize.newBuilder()
                    .setCols(n.path("cols").asInt(80)).setRows(n.path("rows").asInt(24))));
            case "close" -> senden(s, befehl(s.id()).setClose(true));
            default -> log.debug("Unbekannte Terminal-Steuerung: {}", n);
        }
    }

    /** Der Browser hat den Socket geschlossen: die Sitzung auf dem Node endet mit. */
    @Override
    public void afterConnectionClosed(WebSocketSession roh, CloseStatus status) {
        Object id = roh.getAttributes().get(SITZUNG);
        Sitzung s = id == null ? null : sitzungen.remove(id);
        if (s != null) {
            an(s.serverId(), befehl(s.id()).setClose(true));
        }
    }

    /** Ausgabe vom Node an den Browser; ein Fehler oder das Ende der Sitzung schließt den Socket. */
    @EventListener
    public void ausgabe(AgentGrpcServer.Terminalausgabe e) {
        TerminalOutput o = e.output();
        Sitzung s = sitzungen.get(o.getSessionId());
        // Only the node the session was opened on may write into it.
        if (s == null || s.serverId() != e.serverId()) return;
        try {
            if (!o.getData().isEmpty()) {
                s.socket().sendMessage(new BinaryMessage(o.getData().toByteArray()));
            }
            if (o.hasError()) {
                sitzungen.remove(s.id());
                fehler(s.socket(), ErrorCode.TERMINAL_FAILED, o.getError().getMessage(), CloseStatus.SERVER_ERROR);
            } else if (o.getClosed()) {
                sitzungen.remove(s.id());
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", "exit");
                m.put("exitCode", o.getExitCode());
                text(s.socket(), m);
                s.socket().close(CloseStatus.NORMAL);
            }
        } catch (IOException ex) {
            log.debug("Terminal-Ausgabe an den Browser nicht zugestellt: {}", ex.getMessage());
        }
    }

    private Sitzung sitzung(WebSocketSession roh) {
        Object id = roh.getAttributes().get(SITZUNG);
        return id == null ? null : sitzungen.get(id);
    }

    /** Schickt einen Befehl an den Node; ist er nicht mehr verbunden, endet die Sitzung mit TERMINAL_FAILED. */
    private void senden(Sitzung s, TerminalCommand.Builder befehl) throws IOException {
        if (!an(s.serverId(), befehl)) {
            sitzungen.remove(s.id());
            fehler(s.socket(), ErrorCode.TERMINAL_FAILED, "Die Verbindung zum Node ist abgerissen.",
                    CloseStatus.SERVER_ERROR);
        }
    }

    private boolean an(long serverId, TerminalCommand.Builder befehl) {
        return registry.send(serverId, ServerMessage.newBuilder().setTerminal(befehl).build());
    }

    private static TerminalCommand.Builder befehl(String sessionId) {
        return TerminalCommand.newBuilder().setSessionId(sessionId);
    }

    /** Meldet einen Fehler als JSON und schließt den Socket. */
    private void fehler(WebSocketSession socket, ErrorCode code, String hinweis, CloseStatus status)
            throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "error");
        m.put("code", code.name());
        m.put("message", code.defaultMessage());
        m.put("hint", hinweis);
        text(socket, m);
        socket.close(status);
    }

    private void text(WebSocketSession socket, Map<String, Object> m) throws IOException {
        socket.sendMessage(new TextMessage(json.writeValueAsString(m)));
    }

    private static int zahl(String wert, int vorgabe) {
        try {
            return wert == null ? vorgabe : Integer.parseInt(wert);
        } catch (NumberFormatException e) {
            return vorgabe;
        }
    }
}
