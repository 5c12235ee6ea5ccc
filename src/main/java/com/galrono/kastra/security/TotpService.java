/*
 * Time-based one-time passwords after RFC 6238 (HMAC-SHA1, 30-second steps, six digits), as
 * authenticator apps use them. Creates Base32 secrets, builds the otpauth:// URI for the app and
 * checks a code against the current step and one step either side. The matched step is returned
 * so the caller can store it and refuse the same or an older step next time.
 */
package com.galrono.kastra.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/** Einmalcodes (TOTP) für den zweiten Faktor. */
@Service
public class TotpService {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long SCHRITT_SEKUNDEN = 30;
    private static final int STELLEN = 6;
    /** Erlaubte Abweichung der Uhr in Schritten, je Richtung. */
    private static final int SPIELRAUM = 1;

    private final SecureRandom zufall = new SecureRandom();

    /** Neues Geheimnis: 20 Zufallsbytes (160 Bit, wie RFC 4226 empfiehlt) als Base32. */
    public String generateSecret() {
        byte[] roh = new byte[20];
        zufall.nextBytes(roh);
        return base32(roh);
    }

    /** {@code otpauth://totp/...}-Adresse für Authenticator-Apps. */
    public String provisioningUri(String issuer, String account, String secret) {
        return "otpauth://totp/" + kodiert(issuer) + ":" + kodiert(account)
                + "?secret=" + secret + "&issuer=" + kodiert(issuer)
                + "&algorithm=SHA1&digits=" + STELLEN + "&period=" + SCHRITT_SEKUNDEN;
    }

    /**
     * Der Zeitschritt, zu dem {@code code} passt, oder {@code null}, wenn der Code falsch ist oder sein
     * Schritt nicht nach {@code letzterSchritt} liegt (schon benutzt).
     */
    public Long schritt(String secret, String code, Long letzterSchritt) {
        if (secret == null || code == null || !code.matches("\\d{" + STELLEN + "}")) {
            return null;
        }
        byte[] schluessel = base32Lesen(secret);
        if (schluessel == null || schluessel.length == 0) {
            return null;
        }
        long jetzt = System.currentTimeMillis() / 1000L / SCHRITT_SEKUNDEN;
        // Newest step first, so a replay check against letzterSchritt sees the highest match.
        for (long s = jetzt + SPIELRAUM; s >= jetzt - SPIELRAUM; s--) {
            if (letzterSchritt != null && s <= letzterSchritt) {
                continue;
            }
            if (code.equals(code(schluessel, s))) {
                return s;
            }
        }
        return null;
    }

    /** HOTP-Wert (RFC 4226) für einen Zähler, mit führenden Nullen. */
    static String code(byte[] schluessel, long zaehler) {
        byte[] nachricht = new byte[8];
        for (int i = 7; i >= 0; i--) {
            nachricht[i] = (byte) zaehler;
            zaehler >>>= 8;
        }
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(schluessel, "HmacSHA1"));
            hash = mac.doFinal(nachricht);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        int versatz = hash[hash.length - 1] & 0x0f;
        int wert = ((hash[versatz] & 0x7f) << 24) | ((hash[versatz + 1] & 0xff) << 16)
                | ((hash[versatz + 2] & 0xff) << 8) | (hash[versatz + 3] & 0xff);
        int mod = 1;
        for (int i = 0; i < STELLEN; i++) mod *= 10;
        return String.format("%0" + STELLEN + "d", wert % mod);
    }

    private static String kodiert(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String base32(byte[] daten) {
        StringBuilder sb = new StringBuilder();
        int puffer = 0;
        int bits = 0;
        for (byte b : daten) {
            puffer = (puffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((puffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            sb.append(BASE32.charAt((puffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    /** Liest Base32 ohne Rücksicht auf Groß/klein, Leerzeichen und '='; {@code null} bei fremden Zeichen. */
    static byte[] base32Lesen(String text) {
        String s = text.replaceAll("[\\s=-]", "").toUpperCase();
        byte[] out = new byte[s.length() * 5 / 8];
        int puffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : s.toCharArray()) {
            int wert = BASE32.indexOf(c);
            if (wert < 0) {
                return null;
            }
            puffer = (puffer << 5) | wert;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (puffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
