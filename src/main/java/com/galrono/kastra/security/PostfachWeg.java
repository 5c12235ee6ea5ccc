/*
 * Decides whether a mailbox request proves itself with a server's stored mailbox key and, only
 * then, trusts the caller address it reports. ausgewiesen checks the key header against the
 * ServerRepository entry, and aufrufer combines that check with the address header. HerkunftGuard
 * uses ausgewiesen to accept an origin that the request names itself.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Erkennt Postfach-Aufrufe, die sich mit dem Postfach-Schluessel eines Servers ausweisen, und liest
 * daraus den gemeldeten Aufrufer.
 *
 * <p>Ohne gueltigen Ausweis werden die gemeldeten Koepfe nicht angenommen.</p>
 */
@Component
public class PostfachWeg {

    /** Ausweiskopf in der Form {@code <Server-Id>.<Postfach-Schluessel>}. */
    public static final String KOPF_SCHLUESSEL = "X-Kastra-Webmail";
    /** Adresse des eigentlichen Aufrufers; gilt nur zusammen mit einem gueltigen Ausweis. */
    public static final String KOPF_AUFRUFER = "X-Kastra-Aufrufer";
    /** Herkunft der aufrufenden Seite; gilt nur zusammen mit einem gueltigen Ausweis. */
    public static final String KOPF_HERKUNFT = "X-Kastra-Herkunft";

    /** IPv4-Adresse in Dezimalschreibweise. */
    private static final Pattern IPV4 = Pattern.compile("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");

    /** Zeichen einer IPv6-Adresse, bewusst grob; die genaue Pruefung uebernimmt {@link InetAddress}. */
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

    private final ServerRepository servers;

    public PostfachWeg(ServerRepository servers) {
        this.servers = servers;
    }

    /**
     * Der Aufrufer einer Anfrage.
     *
     * <p>Ohne gueltigen Ausweis ist es die Adresse der Verbindung. Mit gueltigem Ausweis und einer lesbaren
     * Adresse im Aufrufer-Kopf ist es die dort gemeldete Adresse.</p>
     */
    public String aufrufer(HttpServletRequest request) {
        String verbindung = ClientAdresse.von(request);
        if (request == null) {
            return verbindung;
        }
        // The address header is parsed first, and the key, which needs a repository lookup, is
        // only checked when that header holds a readable IP address.
        String genannt = adresse(request.getHeader(KOPF_AUFRUFER));
        if (genannt != null && ausgewiesen(request.getHeader(KOPF_SCHLUESSEL))) {
            return genannt;
        }
        return verbindung;
    }

    /**
     * Ob der Ausweiskopf gueltig ist.
     *
     * <p>Vor dem Punkt steht die Nummer des Servers, dahinter sein Postfach-Schluessel. Der Schluessel wird
     * in konstanter Zeit mit dem hinterlegten verglichen. Ohne hinterlegten Schluessel gilt kein Ausweis.</p>
     */
    boolean ausgewiesen(String kopf) {
        if (kopf == null) {
            return false;
        }
        int punkt = kopf.indexOf('.');
        // The header is split at the first dot, so the key may contain dots itself: 42.ab.cd gives
        // id 42 and key ab.cd. A missing dot, an empty id or an empty key is rejected before any
        // lookup.
        if (punkt <= 0 || punkt == kopf.length() - 1) {
            return false;
        }
        long id;
        try {
            // A non-numeric or overflowing id throws NumberFormatException and counts as no proof.
            id = Long.parseLong(kopf.substring(0, punkt));
        } catch (NumberFormatException e) {
            return false;
        }
        String schluessel = servers.findById(id).map(Server::getPostfachSchluessel).orElse(null);
        if (schluessel == null || schluessel.isEmpty()) {
            return false;
        }
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference,
        // so timing does not show how much of the key matched.
        return MessageDigest.isEqual(schluessel.getBytes(StandardCharsets.UTF_8),
                kopf.substring(punkt + 1).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prueft, ob der gemeldete Aufrufer in der Form einer IP-Adresse steht, und gibt sie in einheitlicher
     * Schreibweise zurueck. Alles andere ergibt {@code null}.
     */
    static String adresse(String roh) {
        if (roh == null) {
            return null;
        }
        String s = roh.trim();
        boolean v4 = IPV4.matcher(s).matches();
        // Requiring a colon keeps words made only of hex letters, such as cafe, from passing the
        // IPv6 pattern.
        boolean v6 = s.indexOf(':') >= 0 && IPV6.matcher(s).matches();
        if (!v4 && !v6) {
            return null;
        }
        try {
            // The patterns admit only digits, dots, colons and hex letters, so InetAddress
            // receives only address-shaped text and returns its canonical form, e.g. ::1 becomes
            // 0:0:0:0:0:0:0:1.
            return InetAddress.getByName(s).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
