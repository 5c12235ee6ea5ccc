/*
 * Switches on Spring's WebSocket support and registers the terminal: GET /api/v1/servers/{id}/terminal
 * upgrades to a WebSocket after TerminalHandshakeInterceptor has checked the signed-in user. The
 * security chain has already required a session by then. Spring's origin check stays at its default
 * (same origin, or no Origin header at all).
 */
package com.galrono.kastra.terminal;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/** Meldet den Terminal-WebSocket mit seinem Handshake-Waechter an. */
@Configuration
@EnableWebSocket
public class TerminalConfig implements WebSocketConfigurer {

    /** Pfad des Terminals eines Nodes. */
    public static final String PFAD = "/api/v1/servers/{id:\\d+}/terminal";

    private final TerminalHandler handler;
    private final TerminalHandshakeInterceptor interceptor;

    public TerminalConfig(TerminalHandler handler, TerminalHandshakeInterceptor interceptor) {
        this.handler = handler;
        this.interceptor = interceptor;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(handler, PFAD).addInterceptors(interceptor);
    }
}
