/*
 * Normalises the sender lists of a mail domain's spam filter ("never spam" and "always spam"):
 * trims and lower-cases each entry, drops blanks and duplicates in first-seen order, and refuses an
 * entry that is neither a full address, "@domain" nor a bare domain. The lists go to the node as
 * they are stored.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Absenderlisten des Spamfilters einer Maildomain. */
public final class SpamAbsender {

    /** Höchstzahl der Einträge je Liste. */
    static final int HOECHSTENS = 500;

    private static final Pattern DOMAIN =
            Pattern.compile("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");
    private static final Pattern LOCAL = Pattern.compile("^[a-z0-9._%+=-]{1,64}$");

    private SpamAbsender() {
    }

    /** Prüft und vereinheitlicht eine Liste; {@code feld} benennt sie im Fehler. */
    public static List<String> normalisiere(List<String> eintraege, String feld) {
        List<String> out = new ArrayList<>();
        if (eintraege == null) {
            return out;
        }
        for (String e : eintraege) {
            String v = e == null ? "" : e.trim().toLowerCase(Locale.ROOT);
            if (v.isEmpty()) {
                continue;
            }
            if (!gueltig(v)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "\"" + v + "\" ist kein Absender. Der Spamfilter bleibt, wie er war.")
                        .hint("Erlaubt sind name@example.com, @example.com oder example.com.")
                        .field(feld, v);
            }
            if (!out.contains(v)) {
                out.add(v);
            }
        }
        if (out.size() > HOECHSTENS) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Mehr als " + HOECHSTENS + " Absender auf einer Liste. Der Spamfilter bleibt, wie er war.")
                    .field(feld, "höchstens " + HOECHSTENS);
        }
        return out;
    }

    private static boolean gueltig(String v) {
        int at = v.indexOf('@');
        if (at < 0) {
            return DOMAIN.matcher(v).matches();
        }
        if (at != v.lastIndexOf('@')) {
            return false;
        }
        // "@domain" hat keinen Namen vor dem @.
        return (at == 0 || LOCAL.matcher(v.substring(0, at)).matches())
                && DOMAIN.matcher(v.substring(at + 1)).matches();
    }
}
