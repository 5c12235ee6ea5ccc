/*
 * Holds the check line that every move pre-check (mail move, domain move) returns: a name, a
 * severity of OK, WARN or ERROR, and a message. The whole-subscription move itself is not part of
 * the build; only this nested record is used.
 */
package com.galrono.kastra.provisioning;

/**
 * Gemeinsames der Umzüge; hier nur die Zeile einer Vorprüfung.
 */
public final class MoveService {

    private MoveService() {
    }

    /** Eine Zeile der Vorprüfung; {@code severity} ist OK, WARN oder ERROR. */
    public record Check(String name, String severity, String message) {

        public static Check ok(String name, String message) {
            return new Check(name, "OK", message);
        }

        public static Check warn(String name, String message) {
            return new Check(name, "WARN", message);
        }

        public static Check error(String name, String message) {
            return new Check(name, "ERROR", message);
        }
    }
}
