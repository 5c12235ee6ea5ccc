/*
 * The panel's own base address for links in mails and node state: kastra.github.panel-url when
 * set, else the first WebAuthn origin, else empty; always without a trailing slash. host gives
 * only its host name, lower-case and without port.
 */
package com.galrono.kastra.config;

import java.net.URI;
import java.util.List;
import java.util.Locale;

/** Die Adresse des Panels aus der Konfiguration. */
public final class PanelAdresse {

    private PanelAdresse() {
    }

    /** Basis-URL des Panels ohne abschließenden Schrägstrich; leer, wenn keine bekannt ist. */
    public static String von(KastraProperties props) {
        String konfiguriert = props.getGithub().getPanelUrl();
        if (konfiguriert != null && !konfiguriert.isBlank()) {
            return konfiguriert.trim().replaceAll("/+$", "");
        }
        List<String> origins = props.getWebauthn().getOrigins();
        return origins == null || origins.isEmpty() ? "" : origins.get(0).trim().replaceAll("/+$", "");
    }

    /** Der Hostname aus {@link #von}, klein und ohne Port; leer, wenn keiner bekannt ist. */
    public static String host(KastraProperties props) {
        String url = von(props);
        if (url.isEmpty()) {
            return "";
        }
        try {
            String h = URI.create(url.contains("://") ? url : "https://" + url).getHost();
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
