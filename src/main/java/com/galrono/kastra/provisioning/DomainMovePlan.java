/*
 * The plan of a domain move, stored as JSON in DomainMove.gruppe: source and target node, the
 * subscription pairs, the domains, databases, accounts and mail domains that move, the path map and
 * the markers of finished steps. The static helpers are shared with the pre-check: which old
 * directories move (only the top-most ones, since subdomain folders lie inside their family folder)
 * and whether an FTP/SFTP account moves with the group.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Der Plan eines Domain-Umzugs. Wird mit einem schlichten ObjectMapper gelesen und geschrieben,
 * darum keine java.time-Felder und keine get-/is-Helfer.
 */
public record DomainMovePlan(long startId, String hostname, long quelleId, String quelleHost, long zielId,
        String zielHost, List<SubPaar> subs, List<DomainPlan> domains, List<DbPlan> datenbanken,
        List<Long> cronjobs, List<ZugangPlan> zugaenge, List<MailPlan> mail, List<Long> git,
        Map<String, String> pfade, DomainMoveLage.WildflyInfo wildfly, List<PortPlan> ports,
        Set<String> erledigt, boolean herausloesen) {

    private static final String VERMERK = "zusammengefuehrt:";

    /** Eine Quell-Subscription und ihr Ziel. */
    public record SubPaar(long quelle, long ziel, String quelleUser, String quelleHome, String zielUser,
            String zielHome) {
    }

    /** Eine umziehende Domain. */
    public record DomainPlan(long id, String hostname, long alteSub, long neueSub, String alterOrdner,
            String neuerOrdner, Integer redisAlt, Integer redisNeu, boolean herausgeloest, Long parentId,
            Boolean wwwAlias, boolean container) {
    }

    /** Eine umziehende Datenbank. */
    public record DbPlan(long id, String name, long alteSub, long neueSub, String charset, String collation,
            List<Benutzer> benutzer, String passwort) {
    }

    /** Ein Datenbank-Benutzer mit seinen Hosts. */
    public record Benutzer(String username, List<String> hosts) {
    }

    /** Ein Port, der auf dem Ziel-Node neu vergeben wurde. */
    public record PortPlan(long id, long vhostId, String purpose, int alt, int neu) {
    }

    /** Ein FTP-/SFTP-Zugang; neuerPfad ist null, wenn der Unterpfad bleibt. */
    public record ZugangPlan(String art, long id, long alteSub, long neueSub, String alterPfad, String neuerPfad) {
    }

    /** Eine Mail-Domain; name steht in /var/vmail/&lt;name&gt;. */
    public record MailPlan(long id, String name, long alteSub, long neueSub, Long alterServer) {
    }

    /** Zieht der Plan auf einen anderen Node? */
    public boolean nodeWechsel() {
        return quelleId != zielId;
    }

    /** Ist der Schritt schon erledigt? */
    public boolean erledigt(String schritt) {
        return erledigt != null && erledigt.contains(schritt);
    }

    /** Eine Kopie mit dem Schritt als erledigt. */
    public DomainMovePlan mitErledigt(String schritt) {
        Set<String> neu = erledigt == null ? new LinkedHashSet<>() : new LinkedHashSet<>(erledigt);
        neu.add(schritt);
        return new DomainMovePlan(startId, hostname, quelleId, quelleHost, zielId, zielHost, subs, domains,
                datenbanken, cronjobs, zugaenge, mail, git, pfade, wildfly, ports, neu, herausloesen);
    }

    /** Eine Kopie mit diesen Port-Plänen. */
    public DomainMovePlan mitPorts(List<PortPlan> neu) {
        return new DomainMovePlan(startId, hostname, quelleId, quelleHost, zielId, zielHost, subs, domains,
                datenbanken, cronjobs, zugaenge, mail, git, pfade, wildfly, neu, erledigt, herausloesen);
    }

    /** Die Pfad-Zuordnung umgekehrt, für die Rücknahme. */
    public Map<String, String> pfadeZurueck() {
        Map<String, String> out = new LinkedHashMap<>();
        if (pfade != null) {
            pfade.forEach((alt, neu) -> out.put(neu, alt));
        }
        return out;
    }

    /** Das Paar zur alten Subscription; es muss im Plan stehen. */
    public SubPaar paar(long alteSub) {
        return subs.stream().filter(s -> s.quelle() == alteSub).findFirst()
                .orElseThrow(() -> new IllegalStateException("Subscription " + alteSub + " fehlt im Umzugsplan"));
    }

    /** Die Domains, deren eigener Ordner umzieht: nur die obersten, in Planreihenfolge. */
    public List<DomainPlan> verzeichnisse() {
        List<DomainPlan> out = new ArrayList<>();
        for (DomainPlan d : domains) {
            if (d.alterOrdner() == null) continue;
            boolean innen = domains.stream().anyMatch(o -> o != d && o.alterOrdner() != null
                    && !o.alterOrdner().equals(d.alterOrdner()) && innerhalb(d.alterOrdner(), o.alterOrdner()));
            // Two domains sharing one folder move it once.
            boolean doppelt = out.stream().anyMatch(o -> o.alterOrdner().equals(d.alterOrdner()));
            if (!innen && !doppelt) out.add(d);
        }
        return out;
    }

    /** Wie verzeichnisse(), rückwärts. */
    public List<DomainPlan> verzeichnisseRueckwaerts() {
        List<DomainPlan> out = new ArrayList<>(verzeichnisse());
        Collections.reverse(out);
        return out;
    }

    /** Die bei einer Zusammenführung vermerkten Einträge; null ohne Vermerk. */
    public List<String> zusammengefuehrt(long domainId) {
        if (erledigt == null) return null;
        String kopf = VERMERK + domainId + ":";
        for (String s : erledigt) {
            if (s.startsWith(kopf)) {
                String rest = s.substring(kopf.length());
                return rest.isEmpty() ? List.of() : List.of(rest.split("/"));
            }
        }
        return null;
    }

    /** Der Vermerk einer Zusammenführung; passt zu {@link #zusammengefuehrt(long)}. */
    public static String zusammengefuehrtVermerk(long domainId, List<String> eintraege) {
        return VERMERK + domainId + ":" + String.join("/", eintraege);
    }

    /** Die Elternordner von ordner bis ausschließlich home, der nächste zuerst. */
    public static List<String> elternBis(String ordner, String home) {
        List<String> out = new ArrayList<>();
        if (ordner == null || home == null || !innerhalb(ordner, home)) return out;
        String h = home.endsWith("/") ? home.substring(0, home.length() - 1) : home;
        String p = ordner.endsWith("/") ? ordner.substring(0, ordner.length() - 1) : ordner;
        for (int i = p.lastIndexOf('/'); i > h.length(); i = p.lastIndexOf('/')) {
            p = p.substring(0, i);
            out.add(p);
        }
        return out;
    }

    /** Die alten Verzeichnisse der Gruppe, nur die obersten. */
    public static List<String> alteVerzeichnisse(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
        List<String> alle = new ArrayList<>();
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            if (gruppe.domainIds().contains(d.id()) && d.verzeichnis() != null && !alle.contains(d.verzeichnis())) {
                alle.add(d.verzeichnis());
            }
        }
        return alle.stream().filter(o -> alle.stream().noneMatch(a -> !a.equals(o) && innerhalb(o, a))).toList();
    }

    /** Zieht der Zugang mit der Gruppe um? */
    public static boolean ziehtMit(DomainMoveLage.ZugangInfo z, DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
        if (z.vhostId() != null && gruppe.domainIds().contains(z.vhostId())) {
            return true;
        }
        DomainMoveLage.Sub s = lage.subs().get(z.subscriptionId());
        if (s == null || s.homeDir() == null) {
            return false;
        }
        String sub = z.homeSubpath() == null ? "" : z.homeSubpath().replaceAll("^/+|/+$", "");
        String home = sub.isEmpty() ? s.homeDir() : s.homeDir() + "/" + sub;
        return alteVerzeichnisse(lage, gruppe).stream().anyMatch(o -> o.equals(home) || innerhalb(home, o));
    }

    private static boolean innerhalb(String pfad, String ordner) {
        return pfad.startsWith(ordner.endsWith("/") ? ordner : ordner + "/");
    }
}
