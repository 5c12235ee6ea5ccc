/*
 * Names the environment variables under which a vhost's container receives the connection data of
 * a linked database (container_database). Nothing in the schema stores per-link or per-image
 * names, so every link resolves to the one fixed template DB_HOST, DB_NAME, DB_USER and
 * DB_PASSWORD; the node sets these in the compose service the link names.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.ContainerDatabase;

/**
 * Vorlage der Umgebungsvariablen für eine verknüpfte Datenbank eines Containers.
 */
public final class ContainerDbVorlage {

    /** Die Namen der Umgebungsvariablen für Host, Datenbank, Benutzer und Passwort. */
    public record Variablen(String host, String database, String username, String password) {
    }

    private static final Variablen STANDARD = new Variablen("DB_HOST", "DB_NAME", "DB_USER", "DB_PASSWORD");

    private ContainerDbVorlage() {
    }

    /** Die Variablennamen für diese Verknüpfung. */
    public static Variablen aufloesen(ContainerDatabase link) {
        return STANDARD;
    }
}
