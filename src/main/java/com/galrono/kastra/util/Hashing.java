/*
 * Small hashing helpers: random URL-safe tokens (bootstrap tokens, restic passwords), the
 * lower-case hex SHA-256 under which such tokens and ACME-DNS keys are stored, and a
 * constant-time comparison of two stored values.
 */
package com.galrono.kastra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/** Zufallstoken, SHA-256 und zeitkonstanter Vergleich. */
public final class Hashing {

    private static final SecureRandom ZUFALL = new SecureRandom();

    private Hashing() {
    }

    /** URL-sicherer Text aus {@code bytes} Zufallsbytes, ohne Auffüllzeichen. */
    public static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        ZUFALL.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** SHA-256 der UTF-8-Bytes als Hex in Kleinbuchstaben. */
    public static String sha256Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** Vergleicht zwei Texte in konstanter Zeit; null gleicht nichts. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
