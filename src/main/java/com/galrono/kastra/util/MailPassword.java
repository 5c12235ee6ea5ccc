/*
 * Hashes mail passwords (mailboxes, SMTP users, app passwords) in a form Dovecot verifies itself:
 * the scheme prefix {BLF-CRYPT} followed by a bcrypt hash of the $2y$ variant. The node receives
 * only this string, never the plain password. matches checks a password against such a string.
 */
package com.galrono.kastra.util;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder.BCryptVersion;

/** Passwort-Hashes für Dovecot ({@code {BLF-CRYPT}}). */
public final class MailPassword {

    /** Das Schema, wie Dovecot es vor dem Hash erwartet. */
    private static final String SCHEMA = "{BLF-CRYPT}";

    /** $2y$ ist die Schreibweise, die crypt(3) und damit Dovecot sicher kennt. */
    private static final BCryptPasswordEncoder BCRYPT = new BCryptPasswordEncoder(BCryptVersion.$2Y, 10);

    private MailPassword() {
    }

    /** Der Hash mit Schema-Präfix. */
    public static String hash(String plain) {
        return SCHEMA + BCRYPT.encode(plain);
    }

    /** Passt das Passwort zum Hash? Ein fremdes Schema passt nie. */
    public static boolean matches(String plain, String hash) {
        if (plain == null || hash == null || !hash.startsWith(SCHEMA)) {
            return false;
        }
        return BCRYPT.matches(plain, hash.substring(SCHEMA.length()));
    }
}
