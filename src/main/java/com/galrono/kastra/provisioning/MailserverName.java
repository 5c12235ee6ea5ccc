/*
 * Compares the mail server's hostname with other names (the panel's own name, the name in use) in
 * the same form MailprogrammName uses: trimmed, lower-cased, one trailing dot dropped. vorschlag
 * offers a different name when someone picks the panel's name for the mail server.
 */
package com.galrono.kastra.provisioning;

import java.util.Locale;

/** Vergleich und Vorschlag für den Namen des Mailservers eines Nodes. */
public final class MailserverName {

    private MailserverName() {
    }

    /** Gleich nach Normalform; leer oder null ist nie gleich einem Namen. */
    public static boolean gleich(String a, String b) {
        String x = normal(a);
        return !x.isEmpty() && x.equals(normal(b));
    }

    /** Ein anderer Name als der des Panels: "mail." statt des ersten Labels. */
    public static String vorschlag(String panel) {
        String p = normal(panel);
        if (p.isEmpty()) {
            return "mail.example.org";
        }
        int punkt = p.indexOf('.');
        // Bei nur zwei Labels (example.org) würde das Ersetzen die Domain selbst treffen.
        String rest = punkt > 0 && p.indexOf('.', punkt + 1) > 0 ? p.substring(punkt + 1) : p;
        String v = "mail." + rest;
        return v.equals(p) ? "smtp." + rest : v;
    }

    private static String normal(String name) {
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }
}
