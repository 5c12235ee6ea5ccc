/*
 * Gates the terminal WebSocket handshake on the current user. Spring calls beforeHandshake before
 * the connection is upgraded, and a false result stops the upgrade. The user found by CurrentUser
 * is stored under USER in the session attributes, where the terminal handler can read it once the
 * connection is open.
 */
package com.galrono.kastra.terminal;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.security.CurrentUser;

import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Laesst den WebSocket-Handshake des Terminals nur fuer angemeldete Benutzer ohne die Rolle
 * {@code READONLY} zu und legt den Benutzer in den Attributen der Sitzung ab.
 */
@Component
public class TerminalHandshakeInterceptor implements HandshakeInterceptor {

    /** Schluessel, unter dem der Benutzer des Handshakes in den Attributen liegt. */
    public static final String USER = "kastraUser";

    private final CurrentUser currentUser;

    public TerminalHandshakeInterceptor(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler handler, Map<String, Object> attributes) {
        Optional<AppUser> user = currentUser.find();
        // Without a logged-in user, the handshake is refused here without setting a status.
        if (user.isEmpty()) {
            return false;
        }
        // Only the presence of READONLY is checked, so a user who holds it is refused with 403
        // even when other roles are present.
        if (user.get().getRoles().contains("READONLY")) {
            response.setStatusCode(HttpStatus.FORBIDDEN);
            return false;
        }
        // Storing the user here is what lets later socket messages be tied to a user without a
        // fresh lookup.
        attributes.put(USER, user.get());
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler handler, Exception exception) {
        // keine Nacharbeit
    }
}
