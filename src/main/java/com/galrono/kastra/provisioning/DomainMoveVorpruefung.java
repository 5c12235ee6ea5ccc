/*
 * Turns host reports that were gathered elsewhere (Auskuenfte), the current situation
 * (DomainMoveLage) and the computed move group with its subscription mapping into an ordered list
 * of ok, warning and error checks for a planned domain move. It does no I/O of its own. pruefen is
 * the entry point. It stops early in two cases: the target subscription is the source, or an
 * extraction is requested for a domain that has no parent. Otherwise it appends checks in a fixed
 * order, adding the lists built by herausloesen, grenzen and nodeWechsel (which adds ausstattung)
 * as it goes. speicher is called separately, and its result reaches pruefen through
 * Auskuenfte.speicher, where only a node change shows it.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.StorageTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Die Vorprüfung eines Domain-Umzugs: Ziel, Rolle, Grenzen, Konflikte
 * und jede folgenreiche Entscheidung, ausgesprochen, bevor irgendetwas
 * geschieht.
 *
 * <p>Diese Klasse untersucht nichts selbst. Die Auskünfte von den
 * Hosts kommen als {@link Auskuenfte} herein; übrig bleibt die Auslegung.</p>
 */
public final class DomainMoveVorpruefung {

    /**
     * Only static methods; the class is never instantiated.
     */
    private DomainMoveVorpruefung() {
    }

    /** Auskunft über Dateien auf der Platte. */
    public record Dateiauskunft(long groesse, int anzahl, List<String> treffer, boolean abgeschnitten,
            List<String> vorhanden, String fehler, Map<String, List<String>> inhalt) {

        /**
         * Neutral report: zero size and hits, nothing truncated, nothing existing and no error.
         * Checks that read it therefore report "nothing found" rather than a failure.
         */
        public static Dateiauskunft leer() {
            return new Dateiauskunft(0, 0, List.of(), false, List.of(), null, Map.of());
        }
    }

    /** Auskunft eines Nodes über seine installierten Komponenten. */
    public record Knotenauskunft(Map<String, String> komponenten, Map<String, Set<String>> phpErweiterungen, String fehler) {
    }

    /** Was die Vorprüfung von außen braucht. */
    public record Auskuenfte(Dateiauskunft quelle, Dateiauskunft ziel, Knotenauskunft zielNode,
            Knotenauskunft quellNode, List<UmzugPfade.Datenquelle> datenquellen, String wildflyFehler,
            MoveService.Check speicher, Dateiauskunft haupt, Map<String, String> pfade) {
    }

    /**
     * Convenience entry that takes the extraction flag from the group itself, so the early parent
     * test and the detailed extraction checks use the same value.
     */
    public static List<MoveService.Check> pruefen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe,
            Map<Long, Long> zuordnung, Auskuenfte a) {
        return pruefen(lage, gruppe, zuordnung, a, gruppe.herausloesen());
    }

    /**
     * Prüft den Umzug der Gruppe. Ist {@code herausloesen} gesetzt, muss
     * die Startdomain eine Subdomain sein.
     */
    public static List<MoveService.Check> pruefen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe,
            Map<Long, Long> zuordnung, Auskuenfte a, boolean herausloesen) {
        // Checks are appended in a fixed order, so the caller sees target, customer, extraction,
        // connectivity, mapping, limits and so on in that sequence. Only the two early returns
        // below cut the list short.
        List<MoveService.Check> c = new ArrayList<>();
        // The start domain, its source subscription and the target subscription stay fixed for the
        // whole check; lage.subs() is keyed by subscription id.
        DomainMoveLage.DomainInfo start = lage.domain(lage.startId());
        DomainMoveLage.Sub quelle = lage.subs().get(start.subscriptionId());
        // ziel is the chosen target subscription. lage.ziel() is the target node, a different
        // object used for host name, roles, runtimes and capacity.
        DomainMoveLage.Sub ziel = lage.zielSub();

        // Moving into the subscription the domain already sits in leaves nothing to check, so the
        // list holds only this error.
        if (ziel.id() == quelle.id()) {
            c.add(MoveService.Check.error("Ziel-Subscription", start.hostname() + " liegt schon in " + ziel.name() + "."));
            return c;
        }
        // With the extraction flag set, a start domain without a parent has nothing to be
        // extracted from. Everything after this would describe an impossible move, so checking
        // stops.
        if (herausloesen && start.parentId() == null) {
            c.add(MoveService.Check.error("Herauslösen", start.hostname()
                    + " ist eine Hauptdomain; herauslösen lässt sich nur eine Subdomain. Es wurde nichts geprüft."));
            return c;
        }
        // A suspended target is an error, but checking continues so every other problem shows at
        // once.
        if (ziel.suspended()) {
            c.add(MoveService.Check.error("Ziel-Subscription", ziel.name() + " ist gesperrt."));
        } else {
            c.add(MoveService.Check.ok("Ziel-Subscription", ziel.name() + " (" + ziel.kunde() + ") auf " + lage.ziel().hostname() + "."));
        }
        // Objects.equals also treats two null customer ids as the same customer, so no warning
        // appears in that case.
        if (!Objects.equals(ziel.kundeId(), quelle.kundeId())) {
            c.add(MoveService.Check.warn("Kunde", "Die Domain wechselt den Kunden: von " + quelle.kunde() + " zu " + ziel.kunde()
                    + ". Wer bisher Zugriff hatte, sieht sie danach nicht mehr."));
        }

        // These checks follow the group's own flag, not the herausloesen parameter. Passing a
        // different flag to the five-argument pruefen changes only the early parent test above.
        if (gruppe.herausloesen()) {
            c.addAll(herausloesen(lage, gruppe, a));
        }

        // Connectivity is reported but never stops the check. The target node is checked only on a
        // node change, because otherwise source and target are the same host.
        c.add(lage.quelle().online()
                ? MoveService.Check.ok("Quell-Node", lage.quelle().hostname() + " ist verbunden.")
                : MoveService.Check.error("Quell-Node", lage.quelle().hostname() + " ist nicht verbunden."));
        if (lage.nodeWechsel()) {
            c.add(lage.ziel().online()
                    ? MoveService.Check.ok("Ziel-Node", lage.ziel().hostname() + " ist verbunden.")
                    : MoveService.Check.error("Ziel-Node", lage.ziel().hostname() + " ist nicht verbunden."));
        }

        // Copies the caller's mapping and adds the start domain's own pair (source to target).
        // Every later lookup (mapping loop, archive, limits, cache socket) then covers the start
        // subscription without a special case.
        Map<Long, Long> zuordnungVoll = new LinkedHashMap<>(zuordnung);
        zuordnungVoll.put(quelle.id(), ziel.id());
        // Every subscription the group touches needs a valid target on the target node. Example:
        // start subscription 5 maps to 9, and the group also holds subscription 7 without a
        // mapping; 7 gets an error naming its domains, and the loop continues with the next
        // member.
        for (Long q : gruppe.subscriptions()) {
            DomainMoveLage.Sub qs = lage.subs().get(q);
            Long z = zuordnungVoll.get(q);
            if (z == null) {
                c.add(MoveService.Check.error("Zuordnung", qs.name() + " ist mit " + domainsVon(gruppe, q)
                        + " in der Gruppe und braucht eine Ziel-Subscription auf " + lage.ziel().hostname() + "."));
                continue;
            }
            DomainMoveLage.Sub zs = lage.subs().get(z);
            // A target counts as being on the node only when its serverId equals the target node's
            // id. A missing target subscription or a missing server id fails the same test.
            if (zs == null || zs.serverId() == null || zs.serverId().longValue() != lage.ziel().id()) {
                c.add(MoveService.Check.error("Zuordnung",
                        "Das Ziel für " + qs.name() + " liegt nicht auf " + lage.ziel().hostname()
                                + ". Alle Mitglieder ziehen auf denselben Node."));
            } else if (z.equals(q)) {
                // A self-mapping can only occur for members other than the start subscription,
                // whose pair was forced to the target above and checked at the top.
                c.add(MoveService.Check.error("Zuordnung", qs.name() + " kann nicht in sich selbst ziehen."));
            } else if (zs.suspended()) {
                c.add(MoveService.Check.error("Zuordnung", zs.name() + " ist gesperrt."));
            } else if (q.longValue() != quelle.id()) {
                c.add(MoveService.Check.ok("Zuordnung", qs.name() + " → " + zs.name() + " (" + domainsVon(gruppe, q) + ")."));
            }
        }

        // Both sides of each move are tested against running moves: the group's subscriptions and
        // every mapped target, each once, in insertion order.
        Set<Long> beteiligt = new java.util.LinkedHashSet<>(gruppe.subscriptions());
        beteiligt.addAll(zuordnungVoll.values());
        for (Long s : beteiligt) {
            if (lage.laufend().contains(s)) {
                DomainMoveLage.Sub sub = lage.subs().get(s);
                // A subscription missing from lage.subs() is still reported, by its bare id.
                c.add(MoveService.Check.error("Laufender Umzug", "Für "
                        + (sub == null ? "Subscription " + s : sub.name()) + " läuft gerade ein Umzug."));
            }
        }

        // web is always required on the target node; db is required only when databases move
        // along.
        Set<String> rollen = lage.ziel().rollen();
        if (!rollen.contains("web")) {
            c.add(MoveService.Check.error("Rolle web", lage.ziel().hostname() + " hat die Rolle \"web\" nicht."));
        }
        if (!gruppe.datenbanken().isEmpty() && !rollen.contains("db")) {
            c.add(MoveService.Check.error("Rolle db", gruppe.datenbanken().size() + " Datenbank(en) ziehen mit, aber "
                    + lage.ziel().hostname() + " hat die Rolle \"db\" nicht."));
        }
        // Counts mail domains bound to a moving vhost; mail entries without a vhostId never count.
        long mailDomains = lage.mail().stream()
                .filter(m -> m.vhostId() != null && gruppe.domainIds().contains(m.vhostId())).count();
        // The mail role matters only when the node changes; on the same node nothing is checked
        // here.
        if (mailDomains > 0 && lage.nodeWechsel() && !lage.ziel().mail()) {
            c.add(MoveService.Check.error("Mail", mailDomains + " Maildomain(s) ziehen mit, aber auf "
                    + lage.ziel().hostname() + " ist die Mail-Rolle nicht aktiv."));
        }

        // Only archived mail domains of moving vhosts are examined. A node change makes each such
        // archive an error. On the same node, a change of customer between the source subscription
        // and its mapped target makes it a warning.
        for (DomainMoveLage.MailInfo mi : lage.mail()) {
            if (!mi.archiv() || mi.vhostId() == null || !gruppe.domainIds().contains(mi.vhostId())) {
                continue;
            }
            DomainMoveLage.Sub quellSub = lage.subs().get(mi.subscriptionId());
            // The archive's target is looked up by the mail domain's own subscription, which in a
            // group can differ from the start subscription.
            Long zielSubId = zuordnungVoll.get(mi.subscriptionId());
            DomainMoveLage.Sub zielSub = zielSubId == null ? null : lage.subs().get(zielSubId);

            if (lage.nodeWechsel()) {
                c.add(MoveService.Check.error("Mail-Archiv", "An der Maildomain " + mi.name()
                        + " hängt ein Mail-Archiv. Es zieht nicht auf einen anderen Node mit (MAIL_ARCHIV_LAEUFT)."));
            } else if (quellSub != null && zielSub != null && !Objects.equals(quellSub.kundeId(), zielSub.kundeId())) {
                c.add(MoveService.Check.warn("Mail-Archiv", "Das Mail-Archiv von " + mi.name() + " geht mit an " + zielSub.kunde()
                        + ", samt der Mails, die bisher für " + quellSub.kunde()
                        + " archiviert wurden. Frist und Sperren bleiben; wer " + zielSub.kunde()
                        + " nicht sieht, verliert sein Leserecht. Die Übergabe steht im Audit und im Zugriffsprotokoll des Archivs."));
            }
        }

        // Limits use the full mapping, so the start subscription's target is counted too; the
        // source file report supplies the size for the quota.
        c.addAll(grenzen(lage, gruppe, zuordnungVoll, a.quelle()));

        // Verzeichnisse, die es auf dem Ziel schon gibt. Ob es schon da ist und
        // was darin liegt, steht in a.ziel; welche Pfade umgeschrieben werden,
        // steht in a.pfade.
        Map<String, String> herkunft = new LinkedHashMap<>();
        // Inverts the rewrite map from old to new into new to old, so an existing target directory
        // can be traced back to its source. If two old paths map to the same new path, the later
        // one wins.
        a.pfade().forEach((alt, neu) -> herkunft.put(neu, alt));
        // For each directory that already exists on the target: an unknown origin or a missing
        // source listing is an error, and shared entry names are an error. Otherwise the contents
        // merge and only a warning remains. Example: the target holds [index.php]; a source
        // bringing [app] gives a warning, a source bringing [index.php] gives an error.
        for (String v : a.ziel().vorhanden()) {
            String alt = herkunft.get(v);
            // A missing listing for the target directory counts as empty, which the "(leer)" text
            // then shows.
            List<String> drin = a.ziel().inhalt().getOrDefault(v, List.of());
            List<String> mit = alt == null ? null : a.quelle().inhalt().get(alt);
            if (mit == null) {
                c.add(MoveService.Check.error("Verzeichnis", v + " gibt es auf " + lage.ziel().hostname()
                        + " schon. Ein Umzug überschreibt nichts."));
            } else {
                // Entry names are compared as plain strings; only names present on both sides
                // count as clashes.
                List<String> doppelt = mit.stream().filter(drin::contains).toList();
                if (!doppelt.isEmpty()) {
                    c.add(MoveService.Check.error("Verzeichnis", v + " gibt es auf " + lage.ziel().hostname()
                            + " schon, und darin liegt bereits " + String.join(", ", doppelt)
                            + ". Ein Umzug überschreibt nichts."));
                } else {
                    c.add(MoveService.Check.warn("Verzeichnis", v + " gibt es auf " + lage.ziel().hostname()
                            + " schon" + (drin.isEmpty() ? " (leer)" : "; darin liegt " + String.join(", ", drin))
                            + ". Der Inhalt von " + alt + " kommt dazu, überschrieben wird nichts."));
                }
            }
        }

        // Exactly one file check appears. A scan failure takes precedence over hits, and hits take
        // precedence over the all-clear.
        if (a.quelle().fehler() != null) {
            // Ohne Liste bleibt unerkannt, ob Dateien alte Pfade nennen.
            c.add(MoveService.Check.warn("Dateien", "Die Verzeichnisse ließen sich nicht durchsehen: " + a.quelle().fehler()));
        } else if (a.quelle().anzahl() > 0) {
            // treffer holds the example paths the host supplied. When abgeschnitten is set, anzahl
            // may be lower than the real number.
            c.add(MoveService.Check.warn("Pfade in Dateien",
                    a.quelle().anzahl() + " Datei(en) nennen das alte Heimatverzeichnis oder den alten Cache-Socket"
                    + (a.quelle().abgeschnitten() ? " (Suche abgebrochen, es können mehr sein)" : "")
                    + ". Kastra schreibt sie nicht um; die Anwendung findet danach ihre Dateien nicht mehr."
                    + " Zum Beispiel: " + String.join(", ", a.quelle().treffer())));
        } else {
            c.add(MoveService.Check.ok("Pfade in Dateien", "Keine Datei nennt das alte Heimatverzeichnis."));
        }

        // Cronjobs, die keiner umziehenden Domain gehören, aber eines der
        // alten Verzeichnisse nennen.
        Set<String> alteOrdner = new java.util.LinkedHashSet<>(DomainMovePlan.alteVerzeichnisse(lage, gruppe));
        // Cron jobs of moving domains are skipped; every other job is tested against each old
        // directory with a plain substring match.
        for (DomainMoveLage.CronInfo cron : lage.cronjobs()) {
            if (cron.vhostId() != null && gruppe.domainIds().contains(cron.vhostId())) {
                continue;
            }
            for (String alt : alteOrdner) {
                if (cron.command() != null && cron.command().contains(alt)) {
                    c.add(MoveService.Check.warn("Cronjob", "Der Cronjob " + cron.id()
                            + " gehört keiner umziehenden Domain, nennt aber " + alt
                            + ". Er bleibt und findet das Verzeichnis danach nicht mehr."));
                    // One warning per cron job is enough, even when its command names several old
                    // directories.
                    break;
                }
            }
        }

        // Compose-Datei, Git und Objekt-Cache der mitziehenden Domains.
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            // Only domains of the group are examined; the check order per domain is compose, Git,
            // cache.
            if (!gruppe.domainIds().contains(d.id())) continue;
            DomainMoveLage.Sub alt = lage.subs().get(d.subscriptionId());

            // Moving directories are mapped to empty strings and the compose file is passed
            // through UmzugPfade.umschreiben. If the result still contains the old home directory
            // followed by a slash, something outside the moving directories is referenced.
            if (d.compose() != null && alt != null) {
                // Ohne die umziehenden Verzeichnisse darf die Compose-Datei nichts
                // mehr aus dem alten Heimatverzeichnis nennen.
                Map<String, String> pfade = new LinkedHashMap<>();
                for (String o : alteOrdner) {
                    pfade.put(o, "");
                }
                // Example: home /home/s1, moving directory /home/s1/a.example. A reference to
                // /home/s1/shared matches no mapped directory, still contains "/home/s1/" and
                // triggers the error.
                if (UmzugPfade.umschreiben(d.compose(), pfade).contains(alt.homeDir() + "/")) {
                    c.add(MoveService.Check.error("Compose-Datei", d.hostname()
                            + " bindet etwas aus " + alt.homeDir() + " außerhalb des Domainverzeichnisses ein."
                            + " Das läge nach dem Umzug außerhalb der Ziel-Subscription; die Compose-Datei muss vorher angepasst werden."));
                }
            }

            // A warning only, once per domain with repositories; the repository data itself stays
            // on disk.
            if (d.gitRepos() > 0) {
                c.add(MoveService.Check.warn("Git", d.hostname()
                        + ": die Verbindung zum Git-Konto der Quelle wird gelöst."
                        + " Das Repository bleibt auf der Platte; holen lässt es sich erst wieder mit einem Konto der Ziel-Subscription."));
            }

            if (d.redisDb() != null) {
                // Der Cache gehört zur Subscription; auf dem Ziel gilt deren Socket.
                Long z = zuordnungVoll.get(d.subscriptionId());
                c.add(MoveService.Check.warn("Objekt-Cache", d.hostname()
                        + " benutzt danach den Cache der Ziel-Subscription: Socket /run/kastra-redis/sub"
                        + z + "/redis.sock. Die Anwendung muss das nachziehen; der Cache ist danach leer."));
            }
        }

        // Node-specific checks (storage, disk space, equipment, DNS, certificates) run only on a
        // node change. On the same node, a WildFly on the source gets an ok note once a data
        // source list was reported.
        if (lage.nodeWechsel()) {
            c.addAll(nodeWechsel(lage, gruppe, a));
        } else if (lage.wildflyQuelle() != null && a.datenquellen() != null) {
            c.add(MoveService.Check.ok("WildFly", "WildFly bleibt auf " + lage.quelle().hostname()
                    + ". Pfade der umziehenden Domains in der standalone.xml werden umgeschrieben."));
        }
        return c;
    }

    /**
     * Die Entscheidungen des Herauslösens einer Subdomain, jede mit
     * ihrer Folge.
     */
    static List<MoveService.Check> herausloesen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, Auskuenfte a) {
        List<MoveService.Check> c = new ArrayList<>();
        DomainMoveLage.DomainInfo start = lage.domain(lage.startId());

        // Die Hauptdomain: höchstens 32 Stufen aufwärts, solange sich der
        // Elternteil nachschlagen lässt.
        DomainMoveLage.DomainInfo haupt = start;
        Set<Long> vorfahren = new java.util.LinkedHashSet<>();
        // Afterwards haupt is the topmost ancestor that lage.domain() knows, and vorfahren holds
        // every ancestor passed, nearest first. A start domain without a parent leaves haupt as
        // the start itself and vorfahren empty.
        for (int i = 0; i < 32 && haupt.parentId() != null && lage.domain(haupt.parentId()) != null; i++) {
            haupt = lage.domain(haupt.parentId());
            vorfahren.add(haupt.id());
        }
        // hauptSub may be null when the main domain's subscription is unknown; the texts below
        // then use generic wording, and the DNS warning is skipped.
        DomainMoveLage.Sub hauptSub = lage.subs().get(haupt.subscriptionId());
        DomainMoveLage.Sub ziel = lage.zielSub();

        // Each conflict text from the group becomes its own error. A text containing "WildFly"
        // names the WildFly link as the thing to sever; any other text names the database.
        for (String k : gruppe.konflikte()) {
            boolean wf = k.contains("WildFly");
            c.add(MoveService.Check.error("Herauslösen", k + ". Damit ließe sich " + start.hostname()
                    + " nicht allein umziehen. Entweder die ganze Domain " + haupt.hostname()
                    + " umziehen oder " + (wf ? "die Verbindung zu WildFly" : "die Datenbank")
                    + " vorher trennen."));
        }
        // The ok summary appears only without conflicts. Singular and plural follow the number of
        // extracted members: two names give "werden … eigene Domains".
        if (gruppe.konflikte().isEmpty()) {
            List<String> namen = gruppe.herausgeloest().stream().map(Umzugsgruppe.Mitglied::hostname).toList();
            c.add(MoveService.Check.ok("Herauslösen",
                    String.join(", ", namen) + " " + (namen.size() == 1 ? "wird" : "werden")
                    + " in " + ziel.name() + " eigene Domain" + (namen.size() == 1 ? "" : "s")
                    + "; " + haupt.hostname() + " bleibt mit ihren übrigen Subdomains in "
                    + (hauptSub == null ? "ihrer Subscription" : hauptSub.name()) + "."));
        }

        // Die DNS-Einträge bleiben in der Zone und damit beim Kunden der Hauptdomain.
        if (hauptSub != null && !Objects.equals(hauptSub.kundeId(), ziel.kundeId()) && start.zone() != null) {
            // Warns only when the main domain's subscription belongs to another customer than the
            // target and the start domain has a zone.
            c.add(MoveService.Check.warn("DNS-Einträge",
                    "Die Einträge von " + start.hostname() + " bleiben in der Zone " + start.zone()
                    + " und damit beim Kunden " + hauptSub.kunde() + ". " + ziel.kunde()
                    + " kann sie nicht bearbeiten; wird die Zone gelöscht, verschwinden sie mit."));
        }

        // Ein Wildcard-Zertifikat eines bleibenden Vorfahren gilt im Ziel nicht.
        for (Long v : vorfahren) {
            DomainMoveLage.DomainInfo d = lage.domain(v);
            // Only the nearest staying ancestor with a wildcard certificate is reported; the break
            // keeps it to one warning.
            if (d.wildcard() && !gruppe.domainIds().contains(d.id())) {
                c.add(MoveService.Check.warn("Zertifikat", "Das Wildcard-Zertifikat von " + d.hostname()
                        + " deckt " + start.hostname() + " heute mit ab. Im Ziel gilt es nicht;"
                        + " " + start.hostname() + " braucht dort ein eigenes Zertifikat."));
                break;
            }
        }

        // The old directories, each mapped to an empty string; below they serve only as the set of
        // paths that UmzugPfade.nennt looks for.
        List<String> alte = DomainMovePlan.alteVerzeichnisse(lage, gruppe);
        Map<String, String> pfade = new LinkedHashMap<>();
        alte.forEach(o -> pfade.put(o, ""));

        // Bleibende Zugänge, deren Verzeichnis ein umziehendes enthält.
        for (DomainMoveLage.ZugangInfo z : lage.zugaenge()) {
            DomainMoveLage.Sub s = lage.subs().get(z.subscriptionId());
            // Accounts of unknown subscriptions and accounts that move with the group are skipped;
            // only accounts that stay can lose sight of the moved directory.
            if (s == null || DomainMovePlan.ziehtMit(z, lage, gruppe)) {
                continue;
            }
            // Trims the sub path and strips leading and trailing slashes, so " /web/ " and "web"
            // both give home + "/web". A null or empty sub path means the whole home directory.
            String sub = z.homeSubpath() == null ? "" : z.homeSubpath().trim();
            while (sub.startsWith("/")) {
                sub = sub.substring(1);
            }
            while (sub.endsWith("/")) {
                sub = sub.substring(0, sub.length() - 1);
            }
            String abs = sub.isEmpty() ? s.homeDir() : s.homeDir() + "/" + sub;
            for (String o : alte) {
                // Only a moving directory strictly below the account's directory counts. The added
                // slash stops /home/s1/web from matching /home/s1/web2.
                if (o.startsWith(abs + "/")) {
                    c.add(MoveService.Check.warn("Zugang", ("ftp".equals(z.art()) ? "Der FTP-Zugang " : "Der SFTP-Zugang ")
                            + z.username() + " zeigt auf " + abs + " und bleibt. " + start.hostname()
                            + " sieht er danach nicht mehr."));
                    break;
                }
            }
        }
        // Eigene Konfiguration und PHP-Einstellungen bleibender Domains, die
        // eines der umziehenden Verzeichnisse nennen.
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            // Only staying domains are checked here, since only they keep references to the moved
            // directory after the move.
            if (gruppe.domainIds().contains(d.id())) continue;
            if (UmzugPfade.nennt(d.eigeneKonfig(), pfade)) {
                c.add(MoveService.Check.warn("Eigene Konfiguration", "Die eigene Konfiguration von "
                        + d.hostname() + " nennt das Verzeichnis von " + start.hostname() + ". "
                        + "Kastra schreibt sie nicht um, weil " + d.hostname() + " nicht umzieht."));
            }
            if (UmzugPfade.nennt(d.phpZeilen(), pfade)) {
                c.add(MoveService.Check.warn("PHP-Einstellungen", "Die PHP-Einstellungen von " + d.hostname()
                        + " nennen das Verzeichnis von " + start.hostname() + ". "
                        + "Kastra schreibt sie nicht um, weil " + d.hostname() + " nicht umzieht."));
            }
        }

        // Dateien im Ordner der Hauptdomain, die das Verzeichnis der Startdomain nennen.
        Dateiauskunft h = a.haupt();
        // A null report for the main domain's folder produces no check at all. An error takes
        // precedence over hits.
        if (h != null && h.fehler() != null) {
            c.add(MoveService.Check.warn("Dateien der Hauptdomain", "Der Ordner von " + haupt.hostname()
                    + " ließ sich nicht durchsehen: " + h.fehler()));
        } else if (h != null && h.anzahl() > 0) {
            c.add(MoveService.Check.warn("Dateien der Hauptdomain", h.anzahl() + " Datei(en) im Ordner von "
                    + haupt.hostname() + " nennen das Verzeichnis von " + start.hostname()
                    + (h.abgeschnitten() ? " (Suche abgebrochen, es können mehr sein)" : "") + ". "
                    + "Eine Anwendung, die Dateien von dort einbindet, findet sie danach nicht mehr."
                    + " Zum Beispiel: " + String.join(", ", h.treffer())));
        }
        return c;
    }

    // Grenzen.

    /**
     * Prüft, ob das Ziel den Zuwachs tragen darf: Tarifgrenzen von
     * Domains, Datenbanken und Postfächern sowie die Quota.
     */
    private static List<MoveService.Check> grenzen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe,
            Map<Long, Long> zuordnung, Dateiauskunft quelle) {
        List<MoveService.Check> c = new ArrayList<>();
        // je Ziel-Subscription: {Domains, Datenbanken, Postfächer}
        Map<Long, long[]> neu = new LinkedHashMap<>();
        // Counts what each target subscription receives; members whose subscription has no target
        // are not counted. Example: two main domains plus a mail domain with 4 mailboxes, all
        // mapped to 9, give 9 → {2, 0, 4}.
        for (Umzugsgruppe.Mitglied m : gruppe.hauptdomains()) {
            Long z = zuordnung.get(m.subscriptionId());
            if (z != null) neu.computeIfAbsent(z, k -> new long[]{0, 0, 0})[0]++;
        }
        for (Umzugsgruppe.DbMitglied m : gruppe.datenbanken()) {
            Long z = zuordnung.get(m.subscriptionId());
            if (z != null) neu.computeIfAbsent(z, k -> new long[]{0, 0, 0})[1]++;
        }
        for (DomainMoveLage.MailInfo mi : lage.mail()) {
            if (mi.vhostId() != null && gruppe.domainIds().contains(mi.vhostId())) {
                Long z = zuordnung.get(mi.subscriptionId());
                if (z != null) neu.computeIfAbsent(z, k -> new long[]{0, 0, 0})[2] += mi.postfaecher();
            }
        }
        // Targets missing from lage.subs() are skipped without a check.
        for (Map.Entry<Long, long[]> e : neu.entrySet()) {
            DomainMoveLage.Sub s = lage.subs().get(e.getKey());
            if (s == null) continue;
            long[] n = e.getValue();
            grenze(c, s, "Domains", s.hauptdomains(), n[0], s.maxDomains());
            grenze(c, s, "Datenbanken", s.datenbanken(), n[1], s.maxDatabases());
            grenze(c, s, "Postfächer", s.postfaecher(), n[2], s.maxMailboxes());
        }

        DomainMoveLage.Sub ziel = lage.zielSub();
        // The quota is compared only when exactly one target subscription receives anything,
        // because the source size is a single total across all directories. A null or non-positive
        // quota means no comparison.
        if (ziel.quotaBytes() != null && ziel.quotaBytes() > 0 && neu.size() == 1 && quelle.groesse() > ziel.quotaBytes()) {
            c.add(MoveService.Check.error("Quota", "Die Domainverzeichnisse belegen " + gib(quelle.groesse())
                    + ", die Quota von " + ziel.name() + " ist " + gib(ziel.quotaBytes())
                    + ". Mit \"Trotzdem umziehen\" lässt sich das übergehen."));
        }
        return c;
    }

    /**
     * Adds at most one check per limit. Nothing is added when dazu is zero or the limit is missing
     * or non-positive. Example: 8 existing plus 3 added against limit 10 gives 11 > 10, an error;
     * against limit 11 it gives ok "11 von 11".
     */
    private static void grenze(List<MoveService.Check> c, DomainMoveLage.Sub s, String was, long bisher, long dazu, Integer max) {
        if (dazu == 0 || max == null || max <= 0) return;
        if (bisher + dazu > max) {
            c.add(MoveService.Check.error("Grenze " + was, s.name() + " hat " + bisher + " " + was
                    + ", " + dazu + " kämen dazu; der Tarif erlaubt " + max
                    + ". Mit \"Trotzdem umziehen\" lässt sich das übergehen."));
        } else {
            c.add(MoveService.Check.ok("Grenze " + was, s.name() + ": " + (bisher + dazu) + " von " + max + " " + was + "."));
        }
    }

    // Node-Wechsel.

    private static List<MoveService.Check> nodeWechsel(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, Auskuenfte a) {
        List<MoveService.Check> c = new ArrayList<>();
        // The storage check is built by speicher() before this call and passed in; this is the
        // only place it is added to the list.
        if (a.speicher() != null) {
            c.add(a.speicher());
        }
        // Only databases that belong to the group count towards the space needed.
        long dbGroesse = lage.datenbanken().stream().filter(d -> gruppe.datenbankIds().contains(d.id()))
                .mapToLong(DomainMoveLage.DbInfo::groesse).sum();
        Long frei = lage.ziel().plattenFrei();
        // 20 % Reserve für die Wiederherstellung.
        long braucht = (a.quelle().groesse() + dbGroesse) * 6 / 5;
        // Files plus databases plus a fifth, in integer arithmetic: 10 GiB of files and 2 GiB of
        // databases need 14.4 GiB. Without a heartbeat the free space is unknown, which is only a
        // warning.
        if (frei == null) {
            c.add(MoveService.Check.warn("Plattenplatz", "Von " + lage.ziel().hostname()
                    + " liegt noch kein Heartbeat vor; der freie Platz ist unbekannt."));
        } else if (frei < braucht) {
            c.add(MoveService.Check.error("Plattenplatz", "Frei sind " + gib(frei)
                    + ", gebraucht werden " + gib(braucht) + " einschließlich Reserve für die Wiederherstellung."));
        } else {
            c.add(MoveService.Check.ok("Plattenplatz", "Frei sind " + gib(frei) + ", gebraucht werden " + gib(braucht) + "."));
        }

        // Komponenten und Laufzeiten des Ziels.
        c.addAll(ausstattung(lage, gruppe, a));

        // DNS der umziehenden Hauptdomains.
        for (Umzugsgruppe.Mitglied m : gruppe.hauptdomains()) {
            // A main domain without a Kastra zone must be switched by hand. One inside a zone gets
            // an ok only when its dnsZone flag is false, and no DNS line otherwise.
            DomainMoveLage.DomainInfo d = lage.domain(m.id());
            if (d.zone() == null) {
                c.add(MoveService.Check.warn("DNS", d.hostname()
                        + " hat keine Zone bei Kastra. Die Adressen beim Anbieter des DNS müssen von Hand"
                        + " auf " + lage.ziel().hostname() + " umgestellt werden."));
                continue;
            }
            if (!d.dnsZone()) {
                c.add(MoveService.Check.ok("DNS", d.hostname() + " steht in der Zone " + d.zone()
                        + "; dort werden nur ihre eigenen Adressen auf " + lage.ziel().hostname() + " umgestellt."));
            }
        }

        // Let's-Encrypt-Zertifikate lassen sich erst neu ausstellen, wenn das
        // DNS auf das Ziel zeigt.
        long le = lage.domains().stream()
                .filter(d -> gruppe.domainIds().contains(d.id()) && d.letsencrypt()).count();
        // Counts every moving domain with a Let's Encrypt certificate, subdomains included, not
        // only main domains.
        if (le > 0) {
            c.add(MoveService.Check.warn("Zertifikate", le + " Zertifikat(e) von Let's Encrypt werden auf "
                    + lage.ziel().hostname() + " neu ausgestellt. Das gelingt erst, wenn das DNS dorthin zeigt;"
                    + " bis dahin antwortet der Node mit einem selbst ausgestellten Zertifikat."));
        }
        return c;
    }

    /**
     * Die Ausstattung des Ziels gegen das, was die umziehenden Domains
     * und ihre Dienste brauchen.
     */
    static List<MoveService.Check> ausstattung(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, Auskuenfte a) {
        List<MoveService.Check> c = new ArrayList<>();
        String ziel = lage.ziel().hostname();
        Knotenauskunft k = a.zielNode();
        // Without a node report nothing else can be judged, so the method returns only this error.
        if (k == null || k.fehler() != null) {
            c.add(MoveService.Check.error("Ausstattung", ziel
                    + " hat nicht geantwortet" + (k == null ? "." : ": " + k.fehler())
                    + " Ohne Auskunft über die Komponenten wird nicht umgezogen."));
            return c;
        }

        // Je Komponente, wofür sie gebraucht wird.
        Map<String, Set<String>> braucht = new LinkedHashMap<>();
        // Sorted sets, so version checks appear in ascending string order regardless of domain
        // order.
        Set<String> php = new TreeSet<>();
        Set<String> node = new TreeSet<>();
        // Collects, per component, the names that need it. The LinkedHashMap keeps first-use
        // order, so nginx, needed by every moving domain, is checked first; repeated names are
        // stored once per component.
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            if (!gruppe.domainIds().contains(d.id())) continue;
            dazu(braucht, "nginx", d.hostname());
            // In nginx_apache mode Apache is needed in addition to nginx; this also enables the
            // Apache module comparison further down.
            if ("nginx_apache".equals(d.vhostMode())) {
                dazu(braucht, "apache", d.hostname());
            }
            // PHP counts only with runtime php and a non-blank version. A node runtime always
            // needs nodejs, but only a non-blank version is checked against the target's runtimes.
            if ("php".equals(d.runtime()) && d.php() != null && !d.php().isBlank()) {
                dazu(braucht, "php", d.hostname());
                php.add(d.php());
            }
            if ("node".equals(d.runtime())) {
                dazu(braucht, "nodejs", d.hostname());
                if (d.node() != null && !d.node().isBlank()) node.add(d.node());
            }
            if (d.container()) {
                dazu(braucht, "podman", d.hostname());
            }
            if (d.waf() != null && !"off".equals(d.waf())) {
                dazu(braucht, "waf", d.hostname());
            }
            if (d.redisDb() != null) {
                dazu(braucht, "redis", d.hostname());
            }
            if (d.composerDir() != null && !d.composerDir().isBlank()) {
                dazu(braucht, "composer", d.hostname());
            }
        }
        // Every moving database needs mariadb and is listed by its database name.
        for (Umzugsgruppe.DbMitglied db : gruppe.datenbanken()) {
            dazu(braucht, "mariadb", db.name());
        }
        for (DomainMoveLage.MailInfo mi : lage.mail()) {
            if (mi.vhostId() != null && gruppe.domainIds().contains(mi.vhostId())) {
                dazu(braucht, "mail", mi.name());
            }
        }
        // FTP-Zugänge, die mitziehen.
        for (DomainMoveLage.ZugangInfo z : lage.zugaenge()) {
            // FTP is required only for FTP accounts that move along, as DomainMovePlan.ziehtMit
            // decides.
            if ("ftp".equals(z.art()) && DomainMovePlan.ziehtMit(z, lage, gruppe)) {
                dazu(braucht, "ftp", z.username());
            }
        }
        // Übertragen wird über das Sicherungs-Repository.
        dazu(braucht, "backup", "Übertragung über das Sicherungs-Repository");

        // Each component state becomes a check: "laeuft" is ok, "eingeschraenkt" a warning, and
        // anything else an error, with a missing state shown as unknown. For backup, any known
        // state other than "fehlt" is also ok. Example: mariadb with state "steht" gives an error
        // reading "eingerichtet, läuft aber nicht".
        for (Map.Entry<String, Set<String>> e : braucht.entrySet()) {
            String name = e.getKey();
            String zustand = k.komponenten().get(name);
            String fuer = " Gebraucht für " + kurz(e.getValue()) + ".";
            if ("laeuft".equals(zustand)) {
                c.add(MoveService.Check.ok("Ausstattung " + name, "Läuft auf " + ziel + "." + fuer));
            } else if ("eingeschraenkt".equals(zustand)) {
                c.add(MoveService.Check.warn("Ausstattung " + name, "Läuft auf " + ziel + " nur eingeschränkt." + fuer));
            } else if ("backup".equals(name) && zustand != null && !"fehlt".equals(zustand)) {
                // For backup the ok text states only that restic is present, whatever its running
                // state.
                c.add(MoveService.Check.ok("Ausstattung " + name, "restic ist auf " + ziel + " vorhanden."));
            } else {
                c.add(MoveService.Check.error("Ausstattung " + name, ziel + ": "
                        + (zustand == null ? "unbekannt" : zustandText(zustand)) + "." + fuer
                        + " Einrichten lässt es sich unter Nodes → Komponenten."));
            }
        }
        // Besides the component itself, FTP must also be switched on for the target node when FTP
        // accounts move.
        if (!lage.ziel().ftp() && braucht.containsKey("ftp")) {
            c.add(MoveService.Check.error("FTP", "FTP ist auf " + ziel
                    + " ausgeschaltet; " + kurz(braucht.get("ftp")) + " ziehen mit."));
        }

        for (String v : php) {
            // Runtimes are looked up as "PHP:<version>" in the target node's runtime list.
            boolean da = lage.ziel().laufzeiten().contains("PHP:" + v);
            c.add(da
                    ? MoveService.Check.ok("PHP " + v, "Auf " + ziel + " vorhanden.")
                    : MoveService.Check.error("PHP " + v, "Auf " + ziel + " nicht installiert."));
            // Erweiterungen, die auf der Quelle geladen sind und auf dem Ziel fehlen.
            Set<String> quelleExt = a.quellNode() == null ? null : a.quellNode().phpErweiterungen().get(v);
            Set<String> zielExt = k.phpErweiterungen().get(v);
            // Extension gaps are computed only when the version exists on the target and both
            // nodes reported extensions for it. A missing report suppresses the warning instead of
            // causing an error.
            if (da && quelleExt != null && zielExt != null) {
                Set<String> fehlt = new TreeSet<>(quelleExt);
                fehlt.removeAll(zielExt);
                if (!fehlt.isEmpty()) {
                    c.add(MoveService.Check.warn("PHP " + v + " Erweiterungen", "Auf "
                            + lage.quelle().hostname() + " sind für PHP " + v + " geladen, auf "
                            + ziel + " fehlen: " + String.join(", ", fehlt) + "."));
                }
            }
        }
        // Node versions only need to be installed; no module comparison is done for them.
        for (String v : node) {
            boolean da = lage.ziel().laufzeiten().contains("NODE:" + v);
            c.add(da
                    ? MoveService.Check.ok("Node " + v, "Auf " + ziel + " vorhanden.")
                    : MoveService.Check.error("Node " + v, "Auf " + ziel + " nicht installiert."));
        }

        // Apache-Module, die auf der Quelle eingestellt sind und auf dem Ziel fehlen.
        if (braucht.containsKey("apache")) {
            // Source minus target; modules present only on the target do not matter.
            Set<String> fehlt = new TreeSet<>(lage.quelle().apacheModule());
            fehlt.removeAll(lage.ziel().apacheModule());
            if (!fehlt.isEmpty()) {
                c.add(MoveService.Check.warn("Apache-Module", "Auf " + lage.quelle().hostname()
                        + " sind eingestellt, auf " + ziel + " nicht: " + String.join(", ", fehlt) + "."));
            }
        }

        // Runs only when the group includes WildFly. A WildFly already on the target, seen either
        // in the situation or in any component state other than "fehlt", is an error.
        if (gruppe.wildfly()) {
            String wf = k.komponenten().get("wildfly");
            if (lage.wildflyZiel() || (wf != null && !"fehlt".equals(wf))) {
                // Eine zweite standalone.xml lässt sich nicht verlässlich zusammenführen.
                c.add(MoveService.Check.error("WildFly",
                        "Auf " + ziel + " ist schon ein WildFly. Zwei standalone.xml lassen sich"
                        + " nicht verlässlich zusammenführen. Ist die Instanz dort unbenutzt,"
                        + " zuerst unter Laufzeiten entfernen."));
            } else {
                c.add(MoveService.Check.ok("WildFly", "WildFly " + lage.wildflyQuelle().version()
                        + " zieht mit nach " + ziel + "; während des Umzugs ist es gestoppt."));
            }
            // An unreadable standalone.xml is an extra error; it does not replace the ok or error
            // line above.
            if (a.wildflyFehler() != null) {
                c.add(MoveService.Check.error("WildFly", "Die standalone.xml ließ sich nicht lesen: "
                        + a.wildflyFehler() + " Ohne sie ist unbekannt, welche Datenbanken WildFly braucht."));
            }
            // Remote data sources stay as they are and only warn about reachability. Local ones
            // naming a database unknown to lage.datenbanken() warn that it stays behind. Local
            // ones on a managed database produce nothing.
            for (UmzugPfade.Datenquelle q : a.datenquellen()) {
                if (!q.lokal()) {
                    c.add(MoveService.Check.warn("WildFly-Datenquelle", q.name() + " verbindet sich mit "
                            + q.host() + ". Das bleibt; " + ziel + " muss diesen Rechner erreichen."));
                } else if (lage.datenbanken().stream().noneMatch(d -> d.name().equals(q.datenbank()))) {
                    c.add(MoveService.Check.warn("WildFly-Datenquelle", q.name() + " nennt die Datenbank "
                            + q.datenbank() + ", die Kastra nicht verwaltet. Sie zieht nicht mit."));
                }
            }
        }
        return c;
    }

    // Sicherungsspeicher.

    /**
     * Prüft, ob das Ziel an das Übertragungs-Repository im
     * Sicherungsspeicher der Quelle herankommt.
     */
    static MoveService.Check speicher(String quellHost, StorageTarget quelle, String zielHost, StorageTarget ziel) {
        String name = "Sicherungsspeicher";
        // Returns a single check. The source's storage decides the case; the target's storage
        // matters only for local and shared types.
        if (quelle == null || quelle.getType() == null) {
            return MoveService.Check.error(name, "Auf " + quellHost
                    + " ist kein Sicherungsspeicher eingerichtet. Über ihn gehen die Daten zum Ziel;"
                    + " ohne wird nicht umgezogen.");
        }

        switch (quelle.getType()) {
            // For S3 the target's own storage is not compared; only the source location is
            // described.
            case "s3" -> {
                return MoveService.Check.ok(name, "Das Übertragungs-Repository liegt in S3 (" + beschreibe(quelle)
                        + "). Adresse und Zugangsschlüssel gehen mit dem Auftrag an " + zielHost
                        + "; der Node braucht nur eine Verbindung dorthin.");
            }
            case "local" -> {
                // Ob beide lokalen Verzeichnisse dasselbe Laufwerk sind, lässt
                // sich vorher nicht sehen.
                if (ziel != null && "local".equals(ziel.getType())
                        && pfad(quelle.getSharePath()).equals(pfad(ziel.getSharePath()))) {
                    // Two local targets count as possibly shared only when their paths match after
                    // normalisation by pfad(); every other local case is an error.
                    return MoveService.Check.warn(name, "Beide Nodes sichern in das lokale Verzeichnis "
                            + nz(quelle.getSharePath()) + ". Gemeinsam ist es nur, wenn dort auf beiden"
                            + " dasselbe Netzlaufwerk eingehängt ist; Kastra kann das nicht erkennen."
                            + " Sonst bricht der Umzug bei der Wiederherstellung ab.");
                }
                return MoveService.Check.error(name, "Auf " + quellHost
                        + " liegt der Sicherungsspeicher in einem lokalen Verzeichnis; " + zielHost
                        + " kommt nicht daran. Für einen Umzug auf einen anderen Node braucht es"
                        + " einen gemeinsamen Speicher: SFTP, S3, CIFS oder NFS.");
            }
            case "sftp", "cifs", "nfs4" -> {
                // Same storage means the same type and the same host (trimmed, case-insensitive),
                // plus the same user for SFTP or the same share path for CIFS and NFS. Example:
                // sftp backup@nas and sftp backup@NAS match; the same host with another user does
                // not.
                boolean sftp = "sftp".equals(quelle.getType());
                // Bei SFTP müssen Rechner und Benutzer gleich sein, bei einer
                // Freigabe Rechner und Pfad.
                boolean gleich = ziel != null && quelle.getType().equals(ziel.getType())
                        && nz(quelle.getHost()).trim().equalsIgnoreCase(nz(ziel.getHost()).trim())
                        && (sftp
                        ? nz(quelle.getUsername()).trim().equals(nz(ziel.getUsername()).trim())
                        : pfad(quelle.getSharePath()).equals(pfad(ziel.getSharePath())));
                if (!gleich) {
                    // The error names what the target uses instead, or says that it has none.
                    String bisher = ziel == null || ziel.getType() == null
                            ? zielHost + " hat keinen Sicherungsspeicher"
                            : zielHost + " nutzt " + beschreibe(ziel);
                    return MoveService.Check.error(name, sftp
                            ? "Das Übertragungs-Repository liegt per SFTP auf " + beschreibe(quelle) + ". "
                            + zielHost + " meldet sich dort mit dem Schlüssel seines eigenen Sicherungsziels"
                            + " an und braucht deshalb dasselbe Ziel, gleicher Rechner und gleicher Benutzer;"
                            + " " + bisher + "."
                            : "Das Übertragungs-Repository liegt auf der Freigabe " + beschreibe(quelle) + ". "
                            + zielHost + " sucht es unter /backup und muss deshalb dieselbe Freigabe"
                            + " einhängen; " + bisher + ".");
                }
                // Derselbe Speicher; ob das Ziel ihn erreicht, sagt sein letzter Verbindungstest.
                String status = nz(ziel.getStatus());
                // ziel is non-null here because gleich required it. Its last connection test
                // decides: "OK" gives ok, "ERROR" gives an error with the trimmed last error text
                // if there is one, and any other status, including empty, gives a warning.
                if ("OK".equals(status)) {
                    return MoveService.Check.ok(name, zielHost + " nutzt denselben Speicher ("
                            + beschreibe(ziel) + "); sein letzter Verbindungstest war erfolgreich.");
                }
                if ("ERROR".equals(status)) {
                    return MoveService.Check.error(name, zielHost + " nutzt denselben Speicher ("
                            + beschreibe(ziel) + "), sein letzter Verbindungstest ist aber gescheitert"
                            + (ziel.getLastError() == null || ziel.getLastError().isBlank()
                            ? "." : ": " + ziel.getLastError().trim() + ".")
                            + " Unter Nodes → Sicherungsziel erneut testen.");
                }
                return MoveService.Check.warn(name, zielHost + " nutzt denselben Speicher ("
                        + beschreibe(ziel) + "), der Verbindungstest dort ist aber noch nicht gelaufen."
                        + " Ob der Node ihn erreicht, zeigt sich sonst erst bei der Wiederherstellung.");
            }
            // Any other source type gives an error that names the type.
            default -> {
                return MoveService.Check.error(name, "Die Art " + quelle.getType()
                        + " des Sicherungsspeichers auf " + quellHost + " ist unbekannt.");
            }
        }
    }

    private static String beschreibe(StorageTarget t) {
        // A short location per type, with null fields printed as empty strings; sftp with user
        // backup on host nas gives "backup@nas".
        return switch (nz(t.getType())) {
            case "s3" -> nz(t.getS3Endpoint()) + "/" + nz(t.getS3Bucket());
            case "sftp" -> nz(t.getUsername()) + "@" + nz(t.getHost());
            case "local" -> nz(t.getSharePath());
            // cifs, nfs4 and any other type show "type host:path".
            default -> t.getType() + " " + nz(t.getHost()) + ":" + nz(t.getSharePath());
        };
    }

    // Pfade ohne abschließende Schrägstriche, damit "/backup" und "/backup/"
    // als dasselbe Verzeichnis gelten.
    private static String pfad(String p) {
        // Strips trailing slashes but keeps a lone "/", because the loop needs more than one
        // character; null becomes the empty string.
        String v = nz(p).trim();
        while (v.length() > 1 && v.endsWith("/")) {
            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    /**
     * Null becomes empty, so concatenation and equals() never see null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // Helfer.

    private static void dazu(Map<String, Set<String>> braucht, String komponente, String fuer) {
        // The insertion-ordered set keeps the order in which users were first added; repeated
        // names are stored once.
        braucht.computeIfAbsent(komponente, k -> new java.util.LinkedHashSet<>()).add(fuer);
    }

    private static String kurz(Set<String> namen) {
        List<String> l = new ArrayList<>(namen);
        // Shows at most three names: five names a to e give "a, b, c und 2 weitere".
        if (l.size() <= 3) return String.join(", ", l);
        return String.join(", ", l.subList(0, 3)) + " und " + (l.size() - 3) + " weitere";
    }

    /**
     * Turns known node states into readable text; unknown states are shown unchanged.
     */
    private static String zustandText(String zustand) {
        return switch (zustand) {
            case "fehlt" -> "nicht installiert";
            case "nicht eingerichtet" -> "installiert, aber nicht eingerichtet";
            case "steht" -> "eingerichtet, läuft aber nicht";
            default -> zustand;
        };
    }

    private static String domainsVon(Umzugsgruppe.Ergebnis gruppe, long sub) {
        // Main domains of the group that belong to the given subscription, joined by commas; if
        // none belongs to it, the text names a database instead.
        List<String> namen = gruppe.hauptdomains().stream()
                .filter(m -> m.subscriptionId() == sub)
                .map(Umzugsgruppe.Mitglied::hostname)
                .toList();
        return namen.isEmpty() ? "einer Datenbank" : String.join(", ", namen);
    }

    /**
     * Binary units with the German decimal comma. 1,610,612,736 bytes give "1,5 GiB" and 524,288
     * bytes give "0,5 MiB"; anything below 1 GiB is shown in MiB.
     */
    static String gib(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.GERMANY, "%.1f GiB", bytes / 1024.0 / 1024 / 1024);
        }
        return String.format(Locale.GERMANY, "%.1f MiB", bytes / 1024.0 / 1024);
    }

}
