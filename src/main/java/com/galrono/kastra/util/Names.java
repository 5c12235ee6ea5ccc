/*
 * Normalises and checks host names typed in for domains and aliases: trimmed, lower-case, without
 * a trailing dot, internationalised names in their ASCII (punycode) form. Anything that is not a
 * valid DNS host name with at least two labels is refused with HOSTNAME_INVALID.
 */
package com.galrono.kastra.util;

import java.net.IDN;
import java.util.Locale;
import java.util.regex.Pattern;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

/** Prüfung und Normalisierung von Hostnamen. */
public final class Names {

    /** Ein Label: 1 bis 63 Zeichen, Buchstaben, Ziffern und Bindestrich, nicht am Rand. */
    private static final Pattern LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");

    private Names() {
    }

    /** Der normalisierte Hostname; sonst {@code HOSTNAME_INVALID}. */
    public static String requireHostname(String raw) {
        String h = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        try {
            h = IDN.toASCII(h, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw ungueltig(raw);
        }
        String[] labels = h.split("\\.", -1);
        if (h.length() > 253 || labels.length < 2) {
            throw ungueltig(raw);
        }
        for (String l : labels) {
            if (!LABEL.matcher(l).matches()) {
                throw ungueltig(raw);
            }
        }
        return h;
    }

    private static KastraException ungueltig(String raw) {
        return KastraException.of(ErrorCode.HOSTNAME_INVALID,
                        "\"" + (raw == null ? "" : raw.trim()) + "\" ist kein gültiger Hostname. Es wurde nichts angelegt.")
                .hint("Erwartet wird ein Name wie example.com oder shop.example.com.")
                .field("hostname", "Kein gültiger Hostname");
    }
}
