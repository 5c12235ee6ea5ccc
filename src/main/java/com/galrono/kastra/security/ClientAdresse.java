/*
 * Reads the caller's IP address from a servlet request. The address is the one of the TCP
 * connection as the servlet container reports it; forwarded headers are not trusted here
 * (PostfachWeg handles its own, key-protected caller header). A missing request gives null.
 */
package com.galrono.kastra.security;

import jakarta.servlet.http.HttpServletRequest;

/** Die Adresse, von der eine Anfrage kommt. */
public final class ClientAdresse {

    private ClientAdresse() {}

    /** Adresse der Verbindung; {@code null} ohne Anfrage. */
    public static String von(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String adresse = request.getRemoteAddr();
        return adresse == null ? null : adresse.trim();
    }
}
