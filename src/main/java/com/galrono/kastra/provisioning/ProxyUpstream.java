/*
 * Checks and normalises the target of a proxy domain to scheme://host[:port][/path]: a bare port
 * becomes http://127.0.0.1:<port>, a missing scheme becomes http, localhost becomes 127.0.0.1 and
 * a trailing slash is dropped. Only http and https with a host are accepted; user info, query and
 * fragment are refused. A target on the node itself (loopback or the unspecified address) reaches
 * every service listening there, so only an admin may choose any local port; anyone else only the
 * ports the domains of their own subscription hold.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.util.IpAdressen;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

/**
 * Proxy-Ziel einer Domain.
 */
public final class ProxyUpstream {

    private ProxyUpstream() {
    }

    /**
     * Das normalisierte Ziel; sonst {@code PROXY_UPSTREAM_INVALID}.
     *
     * @param eigenePorts Ports, die die Domains der eigenen Subscription halten
     * @param admin       darf jeden lokalen Port wählen
     */
    public static String normalize(String eingabe, Set<Integer> eigenePorts, boolean admin) {
        String roh = eingabe == null ? "" : eingabe.trim();
        if (roh.matches("\\d{1,5}")) {
            roh = "127.0.0.1:" + roh;
        }
        if (!roh.contains("://")) {
            roh = "http://" + roh;
        }
        URI uri;
        try {
            uri = new URI(roh);
        } catch (URISyntaxException e) {
            throw ungueltig(eingabe, "Das Ziel ist keine gültige Adresse.");
        }
        String schema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!schema.equals("http") && !schema.equals("https")) {
            throw ungueltig(eingabe, "Erlaubt sind nur http und https.");
        }
        String host = uri.getHost();
        if (host == null || host.isBlank() || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw ungueltig(eingabe, "Das Ziel braucht einen Host und darf weder Zugangsdaten noch "
                    + "Abfrage oder Anker enthalten.");
        }
        host = host.toLowerCase(Locale.ROOT);
        String ohnePunkt = host.replaceAll("\\.+$", "");
        if (ohnePunkt.equals("localhost") || ohnePunkt.endsWith(".localhost")) {
            host = "127.0.0.1";
        }
        int port = uri.getPort();
        if (port == 0 || port > 65535) {
            throw ungueltig(eingabe, "Der Port muss zwischen 1 und 65535 liegen.");
        }
        if (!admin && lokal(host)) {
            int wirksam = port > 0 ? port : schema.equals("https") ? 443 : 80;
            if (!eigenePorts.contains(wirksam)) {
                throw ungueltig(eingabe, "Auf dem Node selbst sind nur die Ports der eigenen Domains "
                        + "erlaubt, " + wirksam + " gehört nicht dazu.");
            }
        }
        String pfad = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (pfad.endsWith("/")) {
            pfad = pfad.substring(0, pfad.length() - 1);
        }
        return schema + "://" + host + (port > 0 ? ":" + port : "") + pfad;
    }

    /** Zeigt der Host auf den Node selbst (Loopback oder unbestimmte Adresse)? */
    private static boolean lokal(String host) {
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (!IpAdressen.gueltig(h)) {
            return false;
        }
        try {
            // Only literals reach this point, so getByName does not resolve anything.
            InetAddress a = InetAddress.getByName(h);
            return a.isLoopbackAddress() || a.isAnyLocalAddress();
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }

    private static KastraException ungueltig(String eingabe, String grund) {
        return KastraException.of(ErrorCode.PROXY_UPSTREAM_INVALID,
                        "\"" + (eingabe == null ? "" : eingabe.trim()) + "\" ist kein gültiges Proxy-Ziel. "
                                + grund + " Es wurde nichts gespeichert.")
                .hint("Erwartet wird etwa http://127.0.0.1:3000 oder https://backend.example.com.")
                .field("proxyUpstream", grund);
    }
}
