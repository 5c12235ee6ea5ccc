/*
 * Turns a Lage snapshot into an ordered list of checks without any repository or network access. A
 * missing or unchanged target returns at once with a single error. Otherwise every remaining check
 * is collected, so all problems show together, and a few fixed warnings are always added.
 * blockiert then decides whether any ERROR stops the move.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Die Vorpr&uuml;fung des Mail-Umzugs: ohne Zugriffe, nur aus der Lage.
 */
public final class MailMoveVorpruefung {

    private MailMoveVorpruefung() {
    }

    /** Alles, was die Vorpr&uuml;fung braucht. */
    public record Lage(String domain, Long quelleId, String quelleHost, boolean quelleOnline,
                       Long zielId, String zielHost,
                       boolean zielMailRolle, boolean zielMailAn,
                       boolean zielOnline, Long zielFreiBytes, long belegtBytes,
                       boolean archiv, boolean umzugOffen,
                       MoveService.Check speicher,
                       boolean zoneBeiKastra, String zielMailname) {}

    public static List<MoveService.Check> pruefen(Lage l) {
        List<MoveService.Check> c = new ArrayList<>();
        // With no target none of the later checks would make sense, so only this one is returned.
        if (l.zielId() == null) {
            c.add(MoveService.Check.error("Ziel", "Es ist kein Ziel-Node gew\u00e4hlt."));
            return c;
        }
        // Moving to the node the domain already sits on is caught here, before any node check.
        if (l.zielId().equals(l.quelleId())) {
            c.add(MoveService.Check.error("Ziel",
                l.domain() + " liegt schon auf " + l.zielHost() + "."));
            return c;
        }
        // The OK line comes first, so the list always opens with the source and target.
        c.add(MoveService.Check.ok("Ziel", "Die Post von " + l.domain()
            + " zieht von " + l.quelleHost() + " nach " + l.zielHost() + "."));

        // The disabled-server error is reported only when the role is present, so a node gets at
        // most one Mailserver error.
        if (!l.zielMailRolle()) {
            c.add(MoveService.Check.error("Mailserver",
                l.zielHost() + " hat nicht die Rolle mail."));
        } else if (!l.zielMailAn()) {
            c.add(MoveService.Check.error("Mailserver", "Der Mailserver auf " + l.zielHost()
                + " ist ausgeschaltet; er n\u00e4hme von au\u00dfen keine Post an."));
        }
        if (!l.quelleOnline()) {
            c.add(MoveService.Check.error("Verbindung", l.quelleHost()
                + " ist nicht verbunden. Ohne ihn lassen sich die Postf\u00e4cher nicht abziehen."));
        }
        if (!l.zielOnline()) {
            c.add(MoveService.Check.error("Verbindung", l.zielHost() + " ist nicht verbunden."));
        }
        if (l.umzugOffen()) {
            c.add(MoveService.Check.error("Laufender Umzug", "F\u00fcr " + l.domain()
                + " l\u00e4uft schon ein Umzug, oder der letzte ist noch nicht freigegeben"
                + " (MAIL_MOVE_IN_PROGRESS). Erst nach der Freigabe der Quelle zieht die"
                + " Domain wieder um."));
        }
        if (l.archiv()) {
            c.add(MoveService.Check.error("Mail-Archiv", "An " + l.domain()
                + " h\u00e4ngt ein Mail-Archiv. Seine Dateien liegen auf " + l.quelleHost()
                + " und ziehen nicht mit (MAIL_ARCHIV_LAEUFT)."));
        }

        // The storage check, already computed by the caller, is passed through unchanged.
        if (l.speicher() != null) {
            c.add(l.speicher());
        }

        // Mehr als die H&auml;lfte des freien Platzes gibt eine Warnung, mehr als alles einen Fehler.
        if (l.zielFreiBytes() == null) {
            c.add(MoveService.Check.warn("Platz", "Wie viel Platz auf " + l.zielHost()
                + " frei ist, ist nicht bekannt. Die Postf\u00e4cher belegen "
                + groesse(l.belegtBytes()) + "."));
        } else if (l.belegtBytes() > l.zielFreiBytes()) {
            // Example with 10 GiB free: 11 GiB used is an error; 6 GiB, doubled to 12 and so above
            // 10, is a warning; 4 GiB is OK.
            c.add(MoveService.Check.error("Platz", "Die Postf\u00e4cher belegen "
                + groesse(l.belegtBytes()) + ", auf " + l.zielHost()
                + " sind nur " + groesse(l.zielFreiBytes()) + " frei."));
        } else if (l.belegtBytes() * 2L > l.zielFreiBytes()) {
            c.add(MoveService.Check.warn("Platz", "Die Postf\u00e4cher belegen "
                + groesse(l.belegtBytes()) + ", mehr als die H\u00e4lfte der "
                + groesse(l.zielFreiBytes()) + ", die auf " + l.zielHost() + " frei sind."));
        } else {
            c.add(MoveService.Check.ok("Platz", "Die Postf\u00e4cher belegen "
                + groesse(l.belegtBytes()) + ", auf " + l.zielHost()
                + " sind " + groesse(l.zielFreiBytes()) + " frei."));
        }

        // Added on every move that reaches this point, independent of the Lage.
        c.add(MoveService.Check.warn("Webmail", "Adressbuch und Einstellungen im Webmail bleiben auf "
            + l.quelleHost() + ": das Webmail legt sie je Mailserver ab, nicht je Domain."));
        if (!l.zoneBeiKastra()) {
            c.add(MoveService.Check.warn("DNS", "Kastra f\u00fchrt die Zone von " + l.domain()
                + " nicht. MX, autoconfig, autodiscover und webmail m\u00fcssen beim Anbieter"
                + " der Zone auf " + l.zielMailname() + " umgestellt werden; bis dahin reicht "
                + l.quelleHost() + " die Post weiter."));
        }
        return c;
    }

    /**
     * Eine einzige ERROR-Zeile stoppt den Umzug.
     */
    public static boolean blockiert(List<MoveService.Check> checks) {
        // WARN and OK lines never block; a single ERROR is enough.
        return checks.stream().anyMatch(c -> "ERROR".equals(c.severity()));
    }

    /**
     * Uses the German locale, so decimals print with a comma. Example: 1.5 GiB prints "1,5 GiB".
     * 500 bytes is raised to "1 MiB" and 0 bytes prints "0 MiB". Below one GiB the value is
     * rounded to whole MiB, such as "1023 MiB".
     */
    static String groesse(long bytes) {
        double gib = bytes / (1024.0 * 1024.0 * 1024.0);
        if (gib >= 1) {
            return String.format(Locale.GERMANY, "%.1f GiB", gib);
        }
        double mib = bytes / (1024.0 * 1024.0);
        return String.format(Locale.GERMANY, "%.0f MiB", Math.max(mib, bytes > 0 ? 1 : 0));
    }
}
