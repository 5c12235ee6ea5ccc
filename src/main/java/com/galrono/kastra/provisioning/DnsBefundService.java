/*
 * Compares the DNS records the application generated for a domain with what one configured check
 * resolver answers, and stores the outcome as DnsBefund rows for that domain. pruefe works in
 * three steps through the selbst proxy: pruefstoff loads everything it needs in a read-only
 * transaction, the JNDI DNS queries run without a transaction of their own, and speichere replaces
 * the stored findings. The checks run in a fixed order: delegation, then zone serial, then one
 * comparison per record group, then a mail-loop check. A finding from either of the first two ends
 * the run. The nightly pruefeAlle calls pruefe for every vhost, and the read methods combine
 * stored findings so that only the first one per purpose and name counts.
 */
package com.galrono.kastra.provisioning;

import static com.galrono.kastra.provisioning.DnsService.canonical;
import static java.util.Comparator.comparing;

import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.DnsBefund;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.DnsBefundRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prüft, was draussen im DNS steht, gegen das, was Kastra erzeugt hat.
 * <p>
 * Zuerst wird die *Delegation* geprüft: zeigen die NS-Eintraege der Zone auf die
 * eigenen Nameserver. Dann der *Zonenstand*: liefern die Nameserver dieselbe
 * Seriennummer? Erst danach werden die einzelnen Eintraege verglichen.
 * <p>
 * Geprüft wird gegen einen einzelnen Resolver aus der Konfiguration; ohne ihn
 * findet keine Prüfung statt.
 */
@Service
public class DnsBefundService {

    private static final Logger log = LoggerFactory.getLogger(DnsBefundService.class);

    /**
     * Wurde die Domain juengst geaendert, gelten ihre Warnungen fuer diese Zeit
     * noch als ungeprueft.
     */
    private static final Duration KARENZ = Duration.ofHours(1);

    /** Zeitlimit einer DNS-Abfrage in Millisekunden. */
    private static final int TIMEOUT_MS = 3_000;

    private final DnsBefundRepository befunde;
    private final DnsZoneRepository zonen;
    private final VhostRepository vhosts;
    private final MailDomainRepository mailDomains;
    private final DnsService dns;
    private final KastraProperties props;
    private final Leadership leadership;
    private final ObjectProvider<DnsBefundService> selbst;
    private final ZonenSuche zonenSuche;

    /**
     * Only stores collaborators and has no other side effects, so the lazy self-provider is not
     * resolved while the bean is being built.
     */
    public DnsBefundService(
            DnsBefundRepository befunde,
            DnsZoneRepository zonen,
            VhostRepository vhosts,
            MailDomainRepository mailDomains,
            DnsService dns,
            KastraProperties props,
            Leadership leadership,
            ObjectProvider<DnsBefundService> selbst,
            ZonenSuche zonenSuche
    ) {
        this.zonenSuche = zonenSuche;
        this.befunde = befunde;
        this.zonen = zonen;
        this.vhosts = vhosts;
        this.mailDomains = mailDomains;
        this.dns = dns;
        this.props = props;
        this.leadership = leadership;
        this.selbst = selbst;
    }

    /**
     * Nächtliche Prüfung aller Domains; laeuft nur auf der Fuehrung und nur mit
     * konfiguriertem Prüf-Resolver.
     */
    @Scheduled(cron = "0 41 3 * * *")
    @Async("nodeCommandExecutor")
    public void pruefeAlle() {
        // Only the node holding leadership runs the sweep, so instances that share one database do
        // not each rewrite the same findings.
        if (!leadership.istFuehrung()) {
            return;
        }
        // Without a check resolver, pruefstoff returns null and pruefe would only delete findings,
        // so the whole sweep stops here instead.
        var resolver = props.getDns().getPruefResolver();
        if (resolver == null || resolver.isBlank()) {
            return;
        }
        // warnungen counts findings that report istWarnung across all domains; geprueft counts
        // every id attempted, including those that threw.
        int warnungen = 0;
        int geprueft = 0;
        for (Long id : vhosts.alleKennungen()) {
            geprueft++;
            try {
                // ueber das Proxy, damit die Transaktionsgrenzen der aufgerufenen Methoden greifen
                for (DnsBefund b : selbst.getObject().pruefe(id)) {
                    if (b.istWarnung()) warnungen++;
                }
            } catch (RuntimeException e) {
                // eine fehlschlagende Domain haelt den Lauf fuer die anderen nicht auf
                log.warn("DNS-Pruefung fuer Domain {} fehlgeschlagen: {}", id, e.toString());
            }
        }
        // A run without findings logs nothing; individual failures have already been logged in the
        // loop.
        if (warnungen > 0) {
            log.info("DNS geprueft: {} Beanstandung(en) bei {} Domains", warnungen, geprueft);
        }
    }

    @Transactional(readOnly = true)
    public List<DnsBefund> fuer(long vhostId) {
        // The repository method name fixes the order: by purpose, then by name.
        return befunde.findByVhostIdOrderByZweckAscNameAsc(vhostId);
    }

    /**
     * Die Befunde der Domain und, bei einer Hauptdomain, ihrer Subdomains.
     */
    @Transactional(readOnly = true)
    public List<DnsBefund> fuerSamtSubdomains(long vhostId) {
        // An unknown id yields an empty list, not an exception.
        var v = vhosts.findById(vhostId).orElse(null);
        if (v == null) {
            return List.of();
        }
        List<DnsBefund> alle = new ArrayList<>(fuer(vhostId));
        // Only a domain without a parent counts as a main domain, and only one level of subdomains
        // is added.
        if (v.getParent() == null) {
            for (var sub : subdomains(v)) {
                alle.addAll(fuer(sub.getId()));
            }
        }
        // ein Eintrag pro Zweck und Name — die Reihenfolge ist die der Domain
        var je = new LinkedHashMap<String, DnsBefund>();
        // First wins: the domain's own findings were added first, so a subdomain finding with the
        // same purpose and name, such as "mx example.org", is dropped.
        for (DnsBefund b : alle) {
            je.putIfAbsent(b.getZweck() + " " + b.getName(), b);
        }
        return List.copyOf(je.values());
    }

    /**
     * The purposes that count towards a domain's mail status in mailDns and findFuerMail.
     */
    static final List<String> MAIL_ZWECKE = List.of("mx", "spf", "dkim", "dmarc", "autoconfig", "autodiscover",
            "webmail");

    /** Was die Ampel einer Domain über ihre Mail-Einträge erbt. */
    public record MailDns(int warnungen, boolean geprueft) {}

    /**
     * Wie es den Mail-Einträgen mehrerer Domains geht - in einem Zug gesammelt,
     * je Hostname in Kleinschreibung.
     */
    @Transactional(readOnly = true)
    public Map<String, MailDns> mailDns(Collection<String> namen) {
        // Names without any mail finding are simply absent from the result map, so callers must
        // handle a missing key.
        Map<String, MailDns> out = new HashMap<>();
        if (namen.isEmpty()) {
            return out;
        }
        Map<String, List<DnsBefund>> je = new HashMap<>();
        for (DnsBefund b : befunde.findFuerMail(namen, MAIL_ZWECKE)) {
            // Keys are lowercased with Locale.ROOT, so lookups must use lowercase hostnames too.
            je.computeIfAbsent(b.getVhost().getHostname().toLowerCase(Locale.ROOT),
                    k -> new ArrayList<>()).add(b);
        }
        // Each domain's list is reduced on its own by mailDnsAus.
        je.forEach((name, liste) -> out.put(name, mailDnsAus(liste)));
        return out;
    }

    /** die Ampel-Regel - ungeprueft und unbekannt zaehlen nicht als geprueft */
    static MailDns mailDnsAus(List<DnsBefund> liste) {
        // pro Zweck und Name zaehlt nur der erste Befund
        var je = new LinkedHashMap<String, DnsBefund>();
        // The order of the list decides which duplicate survives, just as in fuerSamtSubdomains.
        for (DnsBefund b : liste) {
            je.putIfAbsent(b.getZweck() + " " + b.getName(), b);
        }
        int warnungen = 0;
        boolean geprueft = false;
        for (DnsBefund b : je.values()) {
            if (b.istWarnung()) warnungen++;
            // One checked finding is enough. For example, [mx ok, spf ungeprueft] gives
            // geprueft=true, while [mx unbekannt] alone gives false. Warnings are counted whatever
            // their stand is.
            if (!"unbekannt".equals(b.getStand()) && !"ungeprueft".equals(b.getStand())) {
                geprueft = true;
            }
        }
        return new MailDns(warnungen, geprueft);
    }

    /** Die offenen Beanstandungen einer Zone bei *ihrem* Eigner. */
    public record ZonenWarnungen(Vhost haupt, String zone, int warnungen) {}

    /**
     * Die Anzahl der Beanstandungen je Zone, gesammelt beim Eigner der Zone und
     * nach Zonenname sortiert; Zonen ohne Warnungen fehlen.
     */
    @Transactional(readOnly = true)
    public List<ZonenWarnungen> warnungenJeZone() {
        // hauptdomains maps an owner id to its Vhost, jeHaupt collects findings per owner in
        // first-seen order, and eignerJeDomain caches the owner of each vhost.
        var hauptdomains = new LinkedHashMap<Long, Vhost>();
        var jeHaupt = new LinkedHashMap<Long, List<DnsBefund>>();
        var eignerJeDomain = new HashMap<Long, Vhost>();
        for (DnsBefund b : befunde.findAlleMitDomain()) {
            var v = b.getVhost();
            // The owner is looked up once per vhost id, not once per finding, so a domain with
            // many findings costs one zone lookup.
            var haupt = eignerJeDomain.computeIfAbsent(v.getId(),
                    k -> zonenSuche.eigner(v, zonenSuche.zoneFuer(v).orElse(null)));
            hauptdomains.putIfAbsent(haupt.getId(), haupt);
            jeHaupt.computeIfAbsent(haupt.getId(), k -> new ArrayList<>()).add(b);
        }
        List<ZonenWarnungen> out = new ArrayList<>();
        for (var e : jeHaupt.entrySet()) {
            var haupt = hauptdomains.get(e.getKey());
            // Befunde des Eigners zuerst, danach die der uebrigen Domains nach Hostname
            var liste = e.getValue().stream()
                    .sorted(comparing((DnsBefund b) -> !b.getVhost().getId().equals(haupt.getId()))
                            .thenComparing(b -> b.getVhost().getHostname()))
                    .toList();
            // pro Zweck und Name zaehlt nur der erste Befund
            var je = new LinkedHashMap<String, DnsBefund>();
            // Because of the sort above, a duplicate purpose and name held by the owner beats the
            // same key on a subdomain.
            for (DnsBefund b : liste) {
                je.putIfAbsent(b.getZweck() + " " + b.getName(), b);
            }
            // Warnings are counted only after duplicates are removed, so one problem reported on
            // both owner and subdomain counts once.
            int warnungen = (int) je.values().stream().filter(DnsBefund::istWarnung).count();
            if (warnungen > 0) {
                // The reported zone label is the owner's canonical hostname, not the zone entity's
                // name.
                out.add(new ZonenWarnungen(haupt, DnsService.canonical(haupt.getHostname()), warnungen));
            }
        }
        // jeHaupt follows the order of the query results, so the list is sorted by zone label at
        // the end.
        out.sort(comparing(ZonenWarnungen::zone));
        return out;
    }

    /** Prüft die Domain und, bei einer Hauptdomain, alle ihre Subdomains. */
    public void pruefeSamtSubdomains(long vhostId) {
        // The given domain is checked first, then each direct subdomain in hostname order; deeper
        // levels are not reached.
        pruefe(vhostId);
        var v = vhosts.findById(vhostId).orElse(null);
        if (v != null && v.getParent() == null) {
            for (var sub : subdomains(v)) {
                pruefe(sub.getId());
            }
        }
    }

    /** Die direkten Subdomains einer Domain, nach Hostname sortiert. */
    private List<Vhost> subdomains(Vhost haupt) {
        // Returns only children whose parent is this domain, not grandchildren.
        return vhosts.findByParentId(haupt.getId()).stream()
                .sorted(comparing(Vhost::getHostname))
                .toList();
    }

    /**
     * Alles, was die Prüfung aus der Datenbank braucht, vorab geholt, damit die
     * DNS-Abfragen selbst ausserhalb einer Transaktion laufen.
     */
    public record Pruefstoff(
            Vhost vhost,
            Vhost haupt,
            DnsZone zone,
            String resolver,
            Set<String> fremdeNamen,
            List<DnsRecord> eintraege,
            /** null, wenn keine Mailschleife zu pruefen ist */
            Schleifenstoff schleife
    ) {}

    /**
     * Was Maildomain und Server für die Prüfung auf eine Mailschleife hergeben.
     */
    public record Schleifenstoff(
            String grund,
            String mailHost,
            Set<String> namen,
            Set<String> adressen,
            /** die Domain ist nur zum Versand eingerichtet, empfangen wird anderswo */
            boolean empfangWoanders
    ) {}

    /**
     * Der Prüfstoff einer Domain - null ohne Domain, ohne Zone oder ohne
     * konfigurierten Prüf-Resolver.
     */
    @Transactional(readOnly = true)
    public Pruefstoff pruefstoff(long vhostId) {
        // Returns null for an unknown id, and pruefe then deletes the findings.
        var v = vhosts.findById(vhostId).orElse(null);
        if (v == null) {
            return null;
        }
        DnsZone zone = zonenSuche.zoneFuer(v).orElse(null);
        var resolver = props.getDns().getPruefResolver();
        // A missing zone or a blank resolver also returns null, which leads pruefe to clear old
        // findings instead of keeping stale ones.
        if (zone == null || resolver == null || resolver.isBlank()) {
            return null;
        }
        // The owner determines which other vhosts in the zone are excluded as fremdeNamen.
        var haupt = zonenSuche.eigner(v, zone);
        // The records are copied inside this read transaction, so the DNS phase that follows uses
        // the copy and not zone.getRecords().
        return new Pruefstoff(v, haupt, zone, resolver,
                eigeneSubdomains(zone, haupt, canonical(v.getHostname())),
                List.copyOf(zone.getRecords()), schleifenstoff(v));
    }

    /**
     * Der Stoff fuer die Schleifenpruefung: nur, wenn der zustaendige Server Mail
     * kann und die Domain dort keine Mail empfaengt.
     */
    private Schleifenstoff schleifenstoff(Vhost v) {
        // A null hostname becomes "", which matches no mail domain and leads to the subscription's
        // server.
        String domain = v.getHostname() == null ? "" : v.getHostname().trim().toLowerCase(Locale.ROOT);
        MailDomain md = mailDomains.findByName(domain).orElse(null);
        // Prefers the server of the mail domain. Without a mail domain it uses the server of the
        // vhost's subscription, if any.
        Server node = md != null
                ? md.getServer()
                : v.getSubscription() == null ? null : v.getSubscription().getServer();
        // Without a mail-capable server there is no own mail host a domain could loop back to.
        if (node == null || !node.isMailEnabled()) {
            return null;
        }
        // Falls back to the server hostname when no separate mail hostname is set.
        String mailHost = node.getMailHostname() != null && !node.getMailHostname().isBlank()
                ? node.getMailHostname()
                : node.getHostname();
        String grund;
        if (md == null) {
            // der Mailhost selbst ist keine Schleife
            if (canonical(domain).equals(canonical(mailHost))) {
                return null;
            }
            grund = "keine Maildomain";
        } else if (md.isSendOnly()) {
            grund = "nur Versand";
        } else {
            // A receiving, active mail domain is supposed to point at this server, so no loop
            // check is needed.
            if (md.isActive()) {
                return null;
            }
            // The reasons are: no mail domain at all, send-only, or an inactive receiving domain.
            // This text ends up in the expected-value text of the finding.
            grund = "Mail abgeschaltet";
        }
        // Holds the canonical mail hostname and server hostname, deduplicated and sorted; blank or
        // null names are skipped.
        Set<String> namen = new TreeSet<>();
        for (String n : new String[]{mailHost, node.getHostname()}) {
            if (n != null && !n.isBlank()) namen.add(canonical(n));
        }
        List<String> alle = new ArrayList<>();
        // Null address arrays count as empty, so servers without IPv4 or IPv6 lists still work.
        alle.addAll(List.of(node.getIpv4() == null ? new String[0] : node.getIpv4()));
        alle.addAll(List.of(node.getIpv6() == null ? new String[0] : node.getIpv6()));
        // The single DNS addresses may be null; adresse turns them into "", and the loop below
        // then skips them.
        alle.add(node.getDnsIpv4());
        alle.add(node.getDnsIpv6());
        Set<String> adressen = new TreeSet<>();
        for (String a : alle) {
            String norm = adresse(a);
            if (!norm.isEmpty()) {
                adressen.add(norm);
            }
        }
        // empfangWoanders is true only for an existing send-only mail domain.
        return new Schleifenstoff(grund, mailHost, namen, adressen, md != null && md.isSendOnly());
    }

    /** Loescht alle Befunde einer Domain. */
    @Transactional
    public void befundeLoeschen(long vhostId) {
        // Deletes inside its own transaction when called through the proxy, as pruefe does.
        befunde.deleteByVhostId(vhostId);
    }

    /**
     * Prueft die Domain und hinterlegt das Ergebnis.
     * <p>
     * Die DNS-Abfragen laufen ausserhalb einer Transaktion; nur das Laden des
     * Prüfstoffs und das Speichern sind transaktional.
     * <p>
     * Gibt es keinen Prüfstoff, werden die alten Befunde geloescht.
     */
    public List<DnsBefund> pruefe(long vhostId) {
        // Called through the proxy so the load runs in its read-only transaction and not as a
        // plain method call.
        var stoff = selbst.getObject().pruefstoff(vhostId);
        if (stoff == null) {
            // Clearing here means a domain that lost its zone or resolver does not keep findings
            // from an earlier run.
            selbst.getObject().befundeLoeschen(vhostId);
            return List.of();
        }
        var v = stoff.vhost();
        var zone = stoff.zone();
        var resolver = stoff.resolver();

        List<DnsBefund> neu = new ArrayList<>();
        // Record names below are canonicalized the same way, so the string comparisons agree.
        String name = canonical(v.getHostname());

        // 1) Delegation. Stimmt sie nicht, sind alle weiteren Pruefungen ueberfluessig.
        Antwort nameserver = frage(zone.getName(), "NS", resolver);
        // A delegation finding (unbekannt, fehlt or delegation) is stored alone, because later
        // checks would query servers that may not serve the zone.
        DnsBefund delegation = pruefeDelegation(v, zone, nameserver);
        if (delegation != null) {
            neu.add(delegation);
            return selbst.getObject().speichere(v, neu);
        }

        // 2) Zonenstand: liefern alle Nameserver dieselbe Seriennummer?
        DnsBefund zonenstand = pruefeZonenstand(v, zone, nameserver.werte(), resolver);
        if (zonenstand != null) {
            neu.add(zonenstand);
            return selbst.getObject().speichere(v, neu);
        }

        // 3) Eintraege je (Name, Zweck)
        Set<String> fremdeNamen = stoff.fremdeNamen();
        Map<String, List<DnsRecord>> gruppen = new LinkedHashMap<>();
        for (DnsRecord r : stoff.eintraege()) {
            // Only enabled records produced by the application itself are compared; records from
            // other sources are ignored.
            if (!"kastra".equals(r.getQuelle()) || r.isDisabled()) continue;
            String rname = canonical(r.getName());
            // A record counts if it is the domain itself or a name below it, as decided by
            // gehoertZu.
            boolean unter = name.equals(rname) || gehoertZu(r.getName(), name);
            // NS records are left out because the delegation step already covered them, and
            // records without a purpose cannot be grouped.
            if (!unter || r.getZweck() == null || "ns".equals(r.getZweck())) continue;
            // Names that belong to another vhost in the same zone are checked when that vhost is
            // checked, not here.
            if (fremdeNamen.contains(rname)
                    || fremdeNamen.stream().anyMatch(f -> gehoertZu(rname, f))) continue;          // gehoert einer anderen Subdomain
            gruppen.computeIfAbsent(rname + " " + r.getZweck(), k -> new ArrayList<>()).add(r);
        }

        // Every group yields exactly one finding, including unbekannt and fehlt.
        for (List<DnsRecord> gruppe : gruppen.values()) {
            neu.add(vergleiche(v, gruppe, resolver));
        }

        // 4) Mailschleife: nur, wenn der MX der Domain nicht schon oben verglichen wurde
        var mxGeprueft = neu.stream()
                .anyMatch(b -> "mx".equals(b.getZweck()) && name.equals(b.getName()));
        // Example: a domain whose zone has its own MX group for the exact name already got a
        // comparison, so the loop check is skipped to avoid a second MX finding.
        if (stoff.schleife() != null && !mxGeprueft) {
            DnsBefund schleife = pruefeSchleife(v, name, stoff.schleife(), resolver);
            if (schleife != null) neu.add(schleife);
        }

        return selbst.getObject().speichere(v, neu);
    }

    /**
     * Zeigt die Mail der Domain auf den eigenen Server, obwohl sie dort nicht
     * empfangen wird, ist das eine Schleife.
     */
    private DnsBefund pruefeSchleife(Vhost v, String name, Schleifenstoff s, String resolver) {
        // The expected text names the mail host and the reason, e.g. "kein MX auf mail.example.net
        // (nur Versand)".
        var soll = "kein MX auf " + s.mailHost() + " (" + s.grund() + ")";

        // frageGenau is used instead of frage because the check must tell LEER apart from
        // UNBEKANNT.
        var mx = frageGenau(name, "MX", resolver);
        // With no MX, mail for the domain goes to its A/AAAA addresses (implicit MX, as SMTP
        // defines it). For a send-only domain, that counts as a loop if those addresses belong to
        // this server.
        if (mx.stand() == Stand.LEER && s.empfangWoanders()) {
            // ohne MX wird an die Adresse der Domain selbst zugestellt
            var hier = adressen(name, resolver).stream()
                    .filter(a -> s.adressen().contains(adresse(a)))
                    .toList();
            // None of the domain's addresses belong to this server, so there is no loop.
            if (hier.isEmpty()) return null;
            return befund(v, "mx", name, soll,
                    "kein MX; es gilt die Adresse der Domain: " + String.join(", ", hier) + " (dieser Server)",
                    "schleife");
        }
        // A name that is unknown, unreachable or empty (outside the send-only case) produces no
        // loop finding.
        if (!mx.hatWerte()) return null;

        // The resolver function is given as a lambda so mxAufDenNode stays static and can be
        // exercised without DNS.
        var treffer = mxAufDenNode(mx.werte(), n -> adressen(n, resolver), s.namen(), s.adressen());
        if (treffer.isEmpty()) return null;

        // Builds a text such as "10 mx.other.org | 20 mail.example.net (dieser Server)", sorted
        // and with duplicates removed.
        var ist = mx.werte().stream()
                .map(w -> normalisiere("MX", w))
                .distinct()
                .sorted()
                .map(w -> treffer.contains(w) ? w + " (dieser Server)" : w)
                .collect(Collectors.joining(" | "));
        return befund(v, "mx", name, soll, ist, "schleife");
    }

    /**
     * Die MX-Eintraege, die auf den eigenen Server zeigen - ueber den Namen des
     * Ziels oder ueber dessen Adressen.
     */
    static List<String> mxAufDenNode(List<String> mx, Function<String, List<String>> adressenVon,
            Set<String> namen, Set<String> adressen) {
        // TreeSet keeps the hits sorted and free of duplicates.
        Set<String> treffer = new TreeSet<>();
        for (String wert : mx) {
            // An MX value such as "10 Mail.Example.NET." splits into priority and target; a null
            // value yields no parts.
            String[] teile = wert == null ? new String[0] : wert.trim().split("\\s+");
            // Values without a target part are skipped.
            if (teile.length < 2) continue;
            String ziel = canonical(teile[1]);        // Zielname des MX
            // A target of "." (the null MX form) or an empty target points nowhere and is skipped.
            if (ziel.isEmpty() || ".".equals(ziel)) continue;

            // The name check runs first; addresses are resolved only when the name does not match,
            // so matching names cost no extra query.
            boolean hier = namen.contains(ziel)
                    || adressenVon.apply(ziel).stream()
                            .map(DnsBefundService::adresse)
                            .anyMatch(adressen::contains);
            // The hit is stored in normalized form so callers can compare it with normalized MX
            // values.
            if (hier) treffer.add(normalisiere("MX", wert));
        }
        return List.copyOf(treffer);
    }

    /**
     * Die Adresse in vergleichbarer Form: ohne Praefixlaenge, Klammern und
     * Zonenangabe; IPv6 in der kanonischen Schreibweise.
     */
    static String adresse(String a) {
        // null becomes "", which callers treat as "no address".
        if (a == null) return "";
        String s = a.trim().toLowerCase(Locale.ROOT);
        int schnitt = s.indexOf('/');
        if (schnitt >= 0) s = s.substring(0, schnitt);     // Praefixlaenge abgetrennt
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        int zone = s.indexOf('%');                          // Zonenangabe abgetrennt
        // Example: "fe80::1%eth0" loses "%eth0".
        if (zone >= 0) s = s.substring(0, zone);

        if (s.contains(":")) {
            try {
                // Only values containing ':' are parsed as IPv6. Java writes them out
                // uncompressed, e.g. "[2001:DB8::1]" becomes "2001:db8:0:0:0:0:0:1", so different
                // spellings compare equal.
                return InetAddress.getByName(s).getHostAddress();
            } catch (UnknownHostException e) {
                // A value that cannot be parsed is kept lowercased instead of being dropped.
                return s;
            }
        }
        return s;
    }

    /**
     * Die Namen der uebrigen Domains in der Zone, ausser dem geprueften Namen
     * und dem Eigner - deren Eintraege gehoeren nicht zur geprueften Domain.
     */
    private Set<String> eigeneSubdomains(DnsZone zone, Vhost haupt, String ausser) {
        // The set of canonical names belonging to other vhosts in the zone; pruefe uses it to skip
        // their records.
        Set<String> out = new HashSet<>();
        for (Vhost sub : zonenSuche.betroffene(zone)) {
            String n = canonical(sub.getHostname());
            // The checked name itself and the owner stay out, so the owner's records under the
            // checked name are still compared.
            if (n.equals(ausser) || sub.getId().equals(haupt.getId())) continue;
            out.add(n);
        }
        return out;
    }

    /** Zeigt keiner der NS-Eintraege auf die eigenen Nameserver, ist die Delegation falsch. */
    private DnsBefund pruefeDelegation(Vhost v, DnsZone zone, Antwort nameserver) {
        // The own nameservers are lowercased and lose a trailing dot, matching how the NS answers
        // are treated below.
        List<String> soll = dns.nameservers().stream()
                .map(n -> n.toLowerCase(Locale.ROOT).replaceAll("\\.$", ""))
                .sorted().toList();
        // Ohne bekannte eigene Nameserver laesst sie sich nicht pruefen — kein Befund.
        if (soll.isEmpty()) return null;
        // An unreachable resolver gives "unbekannt", not "fehlt", so a resolver outage does not
        // look like a broken delegation.
        if (!nameserver.erreicht()) {
            // unentscheidbar statt "fehlt"
            return befund(v, "delegation", zone.getName(), String.join(", ", soll), null, "unbekannt");
        }

        List<String> ist = nameserver.werte().stream()
                .map(n -> n.toLowerCase(Locale.ROOT).replaceAll("\\.$", ""))
                .sorted().toList();
        // The resolver answered but listed no NS, e.g. the name is unknown, so the expected NS are
        // reported as missing.
        if (ist.isEmpty()) {
            return befund(v, "delegation", zone.getName(), String.join(", ", soll), "keine Antwort", "fehlt");
        }
        // One matching entry is enough. For example, ist [ns1.own.net, ns.other.org] passes if
        // ns1.own.net is one of the own servers.
        boolean trifft = ist.stream().anyMatch(soll::contains);
        if (trifft) return null;

        return befund(v, "delegation", zone.getName(),
                String.join(", ", soll), String.join(", ", ist), "delegation");
    }

    /**
     * Fragt jeden Nameserver direkt nach der SOA-Seriennummer der Zone.
     * <p>
     * Beanstandet wird nur, wenn mindestens zwei Antworten verschiedene
     * Seriennummern liefern.
     */
    private DnsBefund pruefeZonenstand(Vhost v, DnsZone zone, List<String> nameserver, String resolver) {
        // Schluessel ist Nameserver samt Adresse, damit sichtbar wird, welche Adresse abweicht
        Map<String, String> gesehen = new LinkedHashMap<>();
        // The nameservers are sorted so the order of keys, and thus the stored text, stays the
        // same from one run to the next.
        for (String ns : nameserver.stream().sorted().toList()) {
            for (String adresse : adressen(ns, resolver)) {
                // The serial is asked from the nameserver's address directly, not from the check
                // resolver.
                String serial = serialVon(zone.getName(), adresse);
                // keine Antwort -> uebergehen
                if (serial != null) gesehen.put(ns.replaceAll("\\.$", "") + " [" + adresse + "]", serial);
            }
        }
        // With one answer or none there is nothing to compare, so nothing is reported.
        if (gesehen.size() < 2) return null;                    // zu wenige Antworten zum Vergleichen
        // Example: {a=42, b=42} collapses to one value and is fine, while {a=42, b=43} is reported
        // as uneinig.
        if (Set.copyOf(gesehen.values()).size() < 2) return null;   // alle dasselbe -- alles gut

        String ist = gesehen.entrySet().stream()
                .map(e -> e.getKey() + " = " + e.getValue())
                .collect(Collectors.joining(", "));
        return befund(v, "zonenstand", zone.getName(), "dieselbe Zone auf allen Nameservern", ist, "uneinig");
    }

    /** Die Adressen eines Namens beim Resolver — A und AAAA, je nachdem, welche es gibt. */
    private List<String> adressen(String nameserver, String resolver) {
        // Both lookups go through frage, so an unreachable resolver simply yields no addresses.
        List<String> out = new ArrayList<>();
        out.addAll(frage(nameserver, "A", resolver).werte());
        out.addAll(frage(nameserver, "AAAA", resolver).werte());
        // The list is trimmed, stripped of blanks, deduplicated and sorted, so callers iterate
        // addresses in a stable order.
        return out.stream().map(String::trim).filter(a -> !a.isEmpty()).distinct().sorted().toList();
    }

    /** SOA-Seriennummer der Zone auf *einem* bestimmten Server — null, wenn er keine liefert. */
    private String serialVon(String zone, String adresse) {
        // The address itself acts as the resolver here, so the answer is that server's own view of
        // the zone.
        for (String soa : frage(zone, "SOA", adresse).werte()) {
            String[] felder = soa.trim().split("\\s+");
            // Example: "ns1.example.net. admin.example.net. 42 3600 600 86400 300" splits into
            // fields, and field 2 is "42".
            if (felder.length >= 3) return felder[2];     // MNAME RNAME SERIAL ...
        }
        return null;
    }

    /** Vergleicht eine Gruppe (derselbe Name und Zweck) mit der Antwort des Resolvers. */
    private DnsBefund vergleiche(Vhost v, List<DnsRecord> gruppe, String resolver) {
        // A group always holds at least one record, since pruefe only creates it when adding one.
        // Purpose, type and name are taken from that first record.
        DnsRecord erste = gruppe.get(0);
        String zweck = erste.getZweck();
        String typ = erste.getType();
        String name = canonical(erste.getName());
        // The expected values are normalized like the answers, so case, trailing dots and extra
        // spaces do not cause mismatches.
        List<String> sollWerte = gruppe.stream()
                .map(r -> normalisiere(typ, r.getContent()))
                .distinct().sorted().toList();
        String soll = String.join(", ", sollWerte);

        // The raw record name is queried, while findings store its canonical form.
        Antwort antwort = frage(erste.getName(), typ, resolver);
        // TXT-Antworten sind schon von txtWert aufbereitet und werden nur getrimmt
        boolean txt = "TXT".equalsIgnoreCase(typ);
        // TXT answers are only trimmed because frageGenau already joined their strings with
        // txtWert.
        List<String> ist = antwort.werte().stream()
                .map(x -> txt ? x.trim() : normalisiere(typ, x))
                .distinct().sorted().toList();

        // erst ob der Resolver antworten konnte, dann ob er etwas sagte
        if (!antwort.erreicht()) {
            // ist is null here, so the finding shows no current value at all.
            return befund(v, zweck, name, soll, null, "unbekannt");
        }
        // The resolver answered but returned no values of this type, or the name is unknown.
        if (ist.isEmpty()) {
            return befund(v, zweck, name, soll, null, "fehlt");
        }
        if ("spf".equals(zweck)) {
            // beim SPF zaehlt nur, ob der eigene a:-Mechanismus im ersten SPF-Eintrag steht
            String eigen = spfWort(soll);
            // Only the first value recognized as SPF decides; further SPF values are never looked
            // at.
            for (String wert : ist) {
                if (!Spf.istSpf(wert)) continue;
                // If the expected record has no a: term, any SPF record counts as ok; otherwise
                // that exact term must appear, compared without regard to case.
                if (eigen == null || Spf.zerlegen(wert).stream().anyMatch(t -> t.equalsIgnoreCase(eigen))) {
                    return befund(v, zweck, name, soll, wert, "ok");
                }
                return befund(v, zweck, name, soll, wert, "abweichend");
            }
            // Answers came back, but none of them is SPF.
            return befund(v, zweck, name, soll, String.join(" | ", ist), "fehlt");
        }
        // Example: soll [a] with ist [a] gives ok, with ist [a, b] gives fremd, and with ist [b]
        // gives abweichend.
        if (ist.containsAll(sollWerte)) {
            return befund(v, zweck, name, soll, String.join(" | ", ist),
                    ist.size() > sollWerte.size() ? "fremd" : "ok");
        }
        return befund(v, zweck, name, soll, String.join(" | ", ist), "abweichend");
    }

    /**
     * Returns the first term of the expected SPF text that starts with "a:", or null if there is
     * none.
     */
    private static String spfWort(String soll) {
        for (String t : Spf.zerlegen(soll)) {
            if (t.toLowerCase(Locale.ROOT).startsWith("a:")) return t;
        }
        return null;
    }

    /**
     * Die Werte einer Abfrage und ob der Resolver eine verwertbare Auskunft gab.
     */
    private record Antwort(List<String> werte, /** ob der Resolver eine Auskunft gab */boolean erreicht) {
        /**
         * The shared result for a resolver that gave no usable answer.
         */
        static Antwort keine() {
            return new Antwort(List.of(), false);
        }
    }

    /**
     * Wie eine DNS-Abfrage ausgegangen ist.
     */
    public enum Stand {
        /** Es gibt Werte. */
        WERTE,
        /** Der Name ist da, aber ohne Werte dieses Typs. */
        LEER,
        /** Der Name ist nicht bekannt. */
        UNBEKANNT,
        /** Der Resolver hat die Abfrage abgelehnt oder war nicht verfuegbar. */
        GESTOERT,
        /** Keine Antwort oder ein anderer Fehler. */
        UNERREICHBAR
    }

    /**
     * Welche Werte es für einen Namen gibt — oder warum nicht.
     */
    public record Auskunft(Stand stand, List<String> werte) {

        /**
         * Both conditions are checked, so a WERTE state with an empty list still counts as having
         * no values.
         */
        public boolean hatWerte() {
            return stand == Stand.WERTE && !werte.isEmpty();
        }

        /**
         * Returns null instead of throwing when there are no values.
         */
        public String erster() {
            return werte.isEmpty() ? null : werte.get(0);
        }
    }

    /** Eine einzelne Abfrage beim Prüf-Resolver; ohne ihn UNERREICHBAR. */
    public Auskunft abfrage(String name, String typ) {
        // Reads the resolver fresh from configuration on every call, so a changed setting applies
        // to the next query.
        var resolver = props.getDns().getPruefResolver();
        if (resolver == null || resolver.isBlank()) {
            return new Auskunft(Stand.UNERREICHBAR, List.of());
        }
        // The name is canonicalized here, while the internal checks pass names as they come.
        return frageGenau(canonical(name), typ, resolver);
    }

    /** Fasst die Auskunft zusammen: GESTOERT und UNERREICHBAR gelten als nicht erreicht. */
    private Antwort frage(String name, String typ, String resolver) {
        var a = frageGenau(name, typ, resolver);
        // UNBEKANNT counts as reached with empty values, so a missing name is reported as fehlt
        // rather than unbekannt.
        return switch (a.stand()) {
            case WERTE, LEER, UNBEKANNT -> new Antwort(a.werte(), true);
            case GESTOERT, UNERREICHBAR -> Antwort.keine();
        };
    }

    /**
     * Ordnet einen Fehler der Abfrage einem Stand zu.
     */
    static Stand standFuer(NamingException e) {
        // NameNotFoundException means the name does not exist.
        if (e instanceof NameNotFoundException) return Stand.UNBEKANNT;
        if (e instanceof ServiceUnavailableException
                || e instanceof OperationNotSupportedException
                || e instanceof NoPermissionException) {
            // Refused, unsupported or unavailable answers count as GESTOERT.
            return Stand.GESTOERT;
        }
        // Any other NamingException, such as a timeout, counts as UNERREICHBAR.
        return Stand.UNERREICHBAR;
    }

    /**
     * Fragt einen einzelnen Resolver direkt nach einem Record.
     */
    private Auskunft frageGenau(String name, String typ, String resolver) {
        // Every call builds its own environment and context, so no connection state is shared
        // between queries.
        Hashtable<String, String> umgebung = new Hashtable<>();
        // Selects the JDK's built-in JNDI DNS provider.
        umgebung.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        umgebung.put(Context.PROVIDER_URL, "dns://" + alsHost(resolver));
        // Zeitlimit je Versuch, ein Wiederholversuch
        umgebung.put("com.sun.jndi.dns.timeout.initial", String.valueOf(TIMEOUT_MS));
        umgebung.put("com.sun.jndi.dns.timeout.retries", "1");

        List<String> out = new ArrayList<>();
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(umgebung);
            // Only the requested type is asked for, in upper case, as the DNS provider names its
            // attributes.
            Attributes antwort = ctx.getAttributes(name, new String[]{typ.toUpperCase(Locale.ROOT)});
            Attribute a = antwort.get(typ.toUpperCase(Locale.ROOT));
            // The name answered but has no attribute of this type, which counts as LEER, not
            // UNBEKANNT.
            if (a == null) {
                return new Auskunft(Stand.LEER, List.of());
            }
            NamingEnumeration<?> werte = a.getAll();
            boolean txt = "TXT".equalsIgnoreCase(typ);
            while (werte.hasMore()) {
                Object wert = werte.next();
                // TXT values are joined from their quoted parts; other types are kept as text, and
                // nulls are skipped.
                if (wert != null) out.add(txt ? txtWert(String.valueOf(wert)) : String.valueOf(wert));
            }
        } catch (NamingException e) {
            Stand stand = standFuer(e);
            log.debug("DNS-Abfrage {} {} ueber {} endete als {}: {}",
                    name, typ, resolver, stand, e.getMessage());
            return new Auskunft(stand, List.of());
        } finally {
            // The context is closed on every path, including the early returns.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignorieren) {
                    // beim Schliessen gibt es nichts mehr zu tun
                }
            }
        }
        // An attribute that held only null values also counts as LEER.
        if (out.isEmpty()) {
            return new Auskunft(Stand.LEER, List.of());
        }
        return new Auskunft(Stand.WERTE, out);
    }

    /**
     * Klammert einen IPv6-Resolver fuer die {@code dns://}-Adresse ein.
     */
    private static String alsHost(String adresse) {
        // A resolver given as "[2001:db8::53]" is used unchanged.
        if (adresse.startsWith("[")) return adresse;
        return adresse.chars().filter(c -> c == ':').count() >= 2
                ? "[" + adresse + "]"
                : adresse;
    }

    /**
     * Der Wert eines TXT-Eintrags aus seiner Textform: die einzelnen Zeichenketten,
     * in Anfuehrungen oder durch Leerzeichen getrennt, werden ohne Trennzeichen
     * aneinandergehaengt; in Anfuehrungen maskiert ein Backslash das naechste Zeichen.
     */
    static String txtWert(String roh) {
        // null yields "", never null.
        if (roh == null) return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = roh.length();
        while (i < n) {
            char c = roh.charAt(i);
            // Spaces outside quotes only separate strings and are dropped. For example, "abc def"
            // yields "abcdef".
            if (c == ' ') {
                i++;
            } else if (c == '"') {
                // Zeichenkette in Anfuehrungen bis zur schliessenden Anfuehrung
                i++;
                while (i < n && roh.charAt(i) != '"') {
                    // A backslash as the very last character has nothing to escape and is appended
                    // as is.
                    if (roh.charAt(i) == '\\' && i + 1 < n) i++;   // maskiertes Zeichen uebernehmen
                    sb.append(roh.charAt(i));
                    i++;
                }
                // Skips the closing quote; if it is missing, i moves past n and the outer loop
                // ends.
                i++; // schliessende Anfuehrung
            } else {
                // Zeichenkette ohne Anfuehrungen bis zum naechsten Leerzeichen
                while (i < n && roh.charAt(i) != ' ') {
                    // Example: the input "v=spf1 " "-all" (two quoted strings) yields "v=spf1
                    // -all", keeping the space inside the first quote.
                    sb.append(roh.charAt(i));
                    i++;
                }
            }
        }
        return sb.toString();
    }

    /** Ob ein Record unter dieser Domain liegt. */
    private static boolean gehoertZu(String recordName, String hostname) {
        String r = canonical(recordName);
        return r.endsWith("." + hostname);
    }

    private static String normalisiere(String typ, String wert) {
        // null becomes "", so comparisons never see null.
        if (wert == null) return "";
        var v = wert.trim();
        if ("TXT".equalsIgnoreCase(typ)) {
            // TXT content keeps its case and inner spacing; only the quoting is handled by
            // Spf.ohneAnfuehrung.
            return Spf.ohneAnfuehrung(v);
        }
        v = v.toLowerCase(Locale.ROOT);
        if (v.endsWith(".")) v = v.substring(0, v.length() - 1);
        // Example: "10  Mail.Example.ORG." becomes "10 mail.example.org": lowercased, trailing dot
        // removed, spaces collapsed.
        return v.replaceAll("\\.\\s*$", "").replaceAll("\\s+", " ");
    }

    /**
     * Builds an unsaved finding timestamped now; the name is canonicalized so it matches the keys
     * used elsewhere.
     */
    private DnsBefund befund(Vhost v, String zweck, String name, String soll, String ist, String stand) {
        DnsBefund b = new DnsBefund();
        b.setVhost(v);
        b.setZweck(zweck);
        b.setName(canonical(name));
        b.setSoll(soll);
        b.setIst(ist);
        b.setStand(stand);
        b.setGeprueft(Instant.now());
        return b;
    }

    /**
     * Ersetzt die Befunde einer Domain durch die neuen.
     */
    @Transactional
    public List<DnsBefund> speichere(Vhost v, List<DnsBefund> neu) {
        // wurde die Domain eben erst geaendert, gelten ihre Warnungen noch als ungeprueft
        Instant frisch = Instant.now().minus(KARENZ);
        // Example: with updatedAt at 03:30 and a check at 04:00, warnings are stored as
        // ungeprueft; at 04:31 they are stored as they are.
        if (v.getUpdatedAt() != null && v.getUpdatedAt().isAfter(frisch)) {
            for (DnsBefund b : neu) {
                if (b.istWarnung()) b.setStand("ungeprueft");
            }
        }
        // All old findings of the domain are replaced, so an empty list clears them. The saved
        // entities are returned to the caller.
        befunde.deleteByVhostId(v.getId());
        befunde.flush();   // DELETE vor den INSERTs ausfuehren
        return befunde.saveAll(neu);
    }
}
