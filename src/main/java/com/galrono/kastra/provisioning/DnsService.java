/*
 * Runs the DNS zones the panel keeps itself. It chooses DNS nodes and nameserver names, builds the
 * default record set of a new zone, and keeps the records it owns in step with vhosts, mail
 * domains, SPF, DKIM and web addresses. Records it owns carry source "kastra" plus a zweck tag,
 * and records marked "hand" are left alone. Each changing method edits the zone's in-memory record
 * list, saves the zone through DnsZoneRepository and then calls rollout, which hands the zone's
 * server id to ApplyService.applyAsync. Names and name-valued targets are stored canonical
 * (trimmed, lower-case, trailing dot), so comparisons canonicalise both sides. Bulk syncs collect
 * node ids and roll out each node once at the end, and the startup cleanup reaches syncWebAdressen
 * through the proxy from self so that its transaction applies.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Apart from the injected collaborators the class holds no state of its own; zones, records and
 * servers live in the repositories and in the entities passed in.
 */
@Service
public class DnsService {

    private static final Logger log = LoggerFactory.getLogger(DnsService.class);

    /**
     * Role string a Server must carry in getRoles() to count as a DNS node; dnsNode, dnsNodes,
     * ensureNsNames and nameservers all filter on it, and servers with null roles never match.
     */
    public static final String ROLE = "dns";

    /** Präfix des Autodiscover-Namens einer Domain. */
    static final String AUTODISCOVER = "autodiscover.";

    /**
     * RFC 6186: SRV-Einträge, über die Mailprogramme IMAP und Submission finden
     * (Präfix, Port, Zweck).
     */
    static final List<String[]> RFC6186 = List.of(
            new String[] { "_imaps._tcp.", "993", "srv-imaps" },
            new String[] { "_submissions._tcp.", "465", "srv-submissions" },
            new String[] { "_submission._tcp.", "587", "srv-submission" });

    private final DnsZoneRepository zones;
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final MailDomainRepository mailDomains;
    private final ApplyService apply;
    private final KastraProperties props;
    private final AccessScope scope;
    /**
     * Finds the zone a vhost falls into and the vhosts a zone covers; the web address sync,
     * sollZustand and the subdomain methods depend on it.
     */
    private final ZonenSuche zonenSuche;
    /**
     * Tells whether a name is belegt, meaning taken by a domain of its own, so the zone does not
     * publish CNAMEs on it; its static name() gives the webmail name for an apex.
     */
    private final WebmailNamen webmailNamen;
    private final ObjectProvider<DnsService> self;

    public DnsService(DnsZoneRepository zones, ServerRepository servers, VhostRepository vhosts,
                      MailDomainRepository mailDomains, ApplyService apply, KastraProperties props,
                      AccessScope scope, ZonenSuche zonenSuche, WebmailNamen webmailNamen,
                      ObjectProvider<DnsService> self) {
        this.self = self;
        this.webmailNamen = webmailNamen;
        this.zonenSuche = zonenSuche;
        this.zones = zones;
        this.servers = servers;
        this.vhosts = vhosts;
        this.mailDomains = mailDomains;
        this.apply = apply;
        this.props = props;
        this.scope = scope;
    }

    /** Der erste Server mit Rolle {@code dns}. */
    public Optional<Server> dnsNode() {
        // Takes the first match in whatever order findAll returns, unlike dnsNodes, which sorts by
        // hostname; with several DNS nodes the result is therefore not tied to the hostname.
        return servers.findAll().stream()
                .filter(s -> s.getRoles() != null && s.getRoles().contains(ROLE))
                .findFirst();
    }

    /** Alle DNS-Nodes in Hostname-Reihenfolge. */
    public List<Server> dnsNodes() {
        // Null hostnames sort last, so a node without a hostname cannot break the comparator with
        // a NullPointerException.
        return servers.findAll().stream()
                .filter(s -> s.getRoles() != null && s.getRoles().contains(ROLE))
                .sorted(java.util.Comparator.comparing(Server::getHostname,
                        java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Die Nameserver-Namen dieses Nodes (kanonisch, mit Punkt). Ohne eigene Namen gilt
     * sein Hostname.
     */
    public static List<String> nsNamesOf(Server node) {
        // Null or blank entries are dropped and every kept name is canonicalised, e.g.
        // "NS1.Example.org" becomes "ns1.example.org.".
        java.util.List<String> out = new java.util.ArrayList<>();
        if (node.getNsNames() != null) {
            for (String n : node.getNsNames()) {
                if (n != null && !n.isBlank()) {
                    out.add(canonical(n));
                }
            }
        }
        // The hostname is used only when no usable nsNames remain; a node that has neither gives
        // an empty list.
        if (out.isEmpty() && node.getHostname() != null && !node.getHostname().isBlank()) {
            out.add(canonical(node.getHostname()));
        }
        return out;
    }

    /**
     * Gibt einem DNS-Node ohne eigene Nameserver-Namen Namen der Form {@code ns<n>.<nsDomain>},
     * die kein anderer DNS-Node trägt. Zusammen mit den schon vergebenen sollen es mindestens
     * zwei sein, mindestens aber einer für diesen Node.
     */
    public void ensureNsNames(Server node) {
        // Without a configured nsDomain there is nothing to build names from, so the node is left
        // as it is.
        String domain = props.getDns().getNsDomain();
        if (domain == null || domain.isBlank()) {
            return;
        }
        if (node.getRoles() == null || !node.getRoles().contains(ROLE)) {
            return;
        }
        if (node.getNsNames() != null && node.getNsNames().length > 0) {
            // einmal vergebene Namen bleiben
            return;
        }
        // Schon vergeben: die NS-Namen aller anderen DNS-Nodes
        java.util.Set<String> vergeben = new java.util.LinkedHashSet<>();
        // The node itself is skipped by id so that it is not counted; names from the other nodes
        // are canonicalised to match the candidates built below.
        for (Server other : dnsNodes()) {
            if (other.getId() != null && other.getId().equals(node.getId())) {
                continue;
            }
            if (other.getNsNames() == null) {
                continue;
            }
            for (String n : other.getNsNames()) {
                if (n != null && !n.isBlank()) {
                    vergeben.add(canonical(n));
                }
            }
        }
        // Example: if the other nodes hold ns1 and ns2, vergeben has 2 entries and noetig is
        // max(1, 0) = 1; with only ns1 taken it is max(1, 1) = 1; with none taken it is 2, so the
        // first DNS node gets ns1 and ns2.
        int noetig = Math.max(1, 2 - vergeben.size());
        java.util.List<String> neu = new java.util.ArrayList<>();
        // The suffix loses its dot so that "ns" + i + "." + suffix has no double dot; the
        // candidate is then canonicalised so it can be compared with vergeben.
        String suffix = trimDot(canonical(domain));
        // Tries ns1 up to ns99 and takes the lowest free numbers. Each chosen name goes into
        // vergeben at once so it cannot be picked twice, and if all 99 are taken fewer names
        // result.
        for (int i = 1; i <= 99 && neu.size() < noetig; i++) {
            String candidate = canonical("ns" + i + "." + suffix);
            if (!vergeben.contains(candidate)) {
                vergeben.add(candidate);
                neu.add(trimDot(candidate));
            }
        }
        // Names are stored without the trailing dot, and nsNamesOf canonicalises them again when
        // read. The node is only changed in memory here and nothing is saved.
        node.setNsNames(neu.toArray(String[]::new));
    }

    /** Alle Nameserver: explizite Property gewinnt, sonst die NS-Namen aller DNS-Nodes. */
    public List<String> nameservers() {
        return nameservers(props, servers.findAll());
    }

    /** Wie {@link #nameservers()}, aber gegen eine übergebene Serverliste. */
    public static List<String> nameservers(KastraProperties props, List<Server> alle) {
        // LinkedHashSet keeps the first-seen order and drops duplicates, so a name listed twice or
        // carried by two nodes appears once.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // Configured names win outright: as soon as one non-blank entry exists, the server list is
        // not looked at.
        for (String n : props.getDns().getNameserver()) {
            if (n != null && !n.isBlank()) {
                out.add(canonical(n));
            }
        }
        if (out.isEmpty()) {
            // Nodes are sorted by hostname, and the flattened names are then sorted alphabetically
            // again, so the final order depends only on the names; e.g. "ns1.a." and "b.example."
            // come out as [b.example., ns1.a.].
            alle.stream()
                    .filter(s -> s.getRoles() != null && s.getRoles().contains(ROLE))
                    .sorted(java.util.Comparator.comparing(Server::getHostname,
                            java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())))
                    .map(DnsService::nsNamesOf)
                    .flatMap(java.util.Collection::stream)
                    .sorted()
                    .forEach(out::add);
        }
        // Returns an immutable copy, so callers cannot change the set built here.
        return java.util.List.copyOf(out);
    }

    /** MNAME der SOA: der erste Nameserver. */
    public String soaMname() {
        return soaMname(nameservers());
    }

    public static String soaMname(List<String> nameserver) {
        // An empty list gives an empty string rather than null.
        return nameserver.stream().findFirst().orElse("");
    }

    /** RNAME der SOA: hostmaster@ unter der Nameserver-Domain. */
    public String soaRname() {
        return soaRname(nameservers());
    }

    public static String soaRname(List<String> nameserver) {
        // Keeps everything after the first dot of the first nameserver: "ns1.example.org." gives
        // "hostmaster.example.org.". A name without a dot, or with the dot as its last character
        // such as "ns1.", gives "".
        String ns = soaMname(nameserver);
        int punkt = ns.indexOf('.');
        if (punkt >= 0 && punkt + 1 < ns.length()) {
            return "hostmaster." + ns.substring(punkt + 1);
        }
        return "";
    }

    /** Ein NS-Eintrag je Nameserver. */
    public List<DnsRecord> nsRecords(DnsZone zone) {
        // All NS records share the configured NS TTL instead of the 3600 used elsewhere. The zone
        // name is the record name, so each one sits at the apex and is tagged zweck "ns".
        int ttl = props.getDns().getNsTtl();
        List<DnsRecord> out = new java.util.ArrayList<>();
        for (String ns : nameservers()) {
            out.add(record(zone, zone.getName(), "NS", ns, ttl, "ns"));
        }
        return out;
    }

    /** Steht unter den Einträgen ein NS am Apex der Zone? */
    public static boolean hasApexNs(DnsZone zone, List<DnsRecord> records) {
        // Both sides are canonical, so a record named "Example.org" matches a zone called
        // "example.org.".
        String apex = canonical(zone.getName());
        return records.stream().anyMatch(r -> isApexNs(r, apex));
    }

    /**
     * Throws NOT_FOUND for an unknown id and does no access check; requireVisible adds the check.
     */
    public DnsZone require(long id) {
        return zones.findById(id).orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Diese Zone gibt es nicht."));
    }

    /** Wie {@link #require(long)}, prüft zusätzlich, ob der Aufrufer die Zone sehen darf. */
    public DnsZone requireVisible(long id) {
        DnsZone zone = require(id);
        // The access check runs on the zone's subscription before the zone is handed back.
        scope.require(zone.getSubscription());
        return zone;
    }

    /**
     * Legt die Master-Zone zum Vhost auf dem DNS-Node an, sofern es noch keine gibt, füllt sie
     * mit den Standard-Einträgen und rollt sie aus.
     */
    @Transactional
    public Optional<DnsZone> createForVhost(Vhost vhost, List<String> ipv4, List<String> ipv6) {
        if (vhost.getParent() != null) {
            return Optional.empty();    // Subdomains bekommen keine eigene Zone
        }
        // Without any DNS node there is no server to hold the zone, so nothing is created.
        Optional<Server> node = dnsNode();
        if (node.isEmpty()) {
            return Optional.empty();
        }
        // An existing zone under the canonical name is never replaced or filled again.
        if (zones.findByName(canonical(vhost.getHostname())).isPresent()) {
            return Optional.empty();
        }
        DnsZone zone = new DnsZone();
        zone.setName(canonical(vhost.getHostname()));
        zone.setKind("Master");
        zone.setServer(node.get());
        zone.setSubscription(vhost.getSubscription());
        zone.setVhost(vhost);
        // The zone is saved before the records are built, and zone is reassigned to what save
        // returns, so the template records point to that instance; the second save stores them.
        zone = zones.save(zone);
        for (DnsRecord r : template(zone, vhost.getHostname(), ipv4, ipv6)) {
            zone.getRecords().add(r);
        }
        zone = zones.save(zone);
        // Rolls out to the server stored on the zone, which is the DNS node chosen above.
        rollout(zone, "Zone " + zone.getName() + " angelegt");
        return Optional.of(zone);
    }

    /**
     * Standard-Records einer Zone. Empfangseinträge nur, wenn die Maildomain aktiv ist und
     * {@code full} empfängt, oder wenn es zur Domain keine Maildomain gibt.
     */
    public List<DnsRecord> template(DnsZone zone, String hostname, List<String> ipv4, List<String> ipv6) {
        // Only builds records and sets nothing on the zone; the caller decides whether to attach
        // them.
        List<DnsRecord> out = new java.util.ArrayList<>();
        String apex = canonical(hostname);
        // empfang is true when no mail domain exists for the name, and otherwise only for an
        // active domain in mode "full". An inactive domain, or one in another mode, gets no MX,
        // mail CNAME, autodiscover or SRV records.
        boolean empfang = mailDomains.findByName(trimDot(apex))
                .map(md -> md.isActive() && "full".equals(md.getMode()))
                .orElse(true);
        // Every address gets a record at the apex and one at www, so two IPv4 addresses give four
        // A records.
        for (String ip : ipv4) {
            out.add(record(zone, apex, "A", ip, 3600, "web-a"));
            out.add(record(zone, "www." + apex, "A", ip, 3600, "web-a"));
        }
        for (String ip : ipv6) {
            out.add(record(zone, apex, "AAAA", ip, 3600, "web-aaaa"));
            out.add(record(zone, "www." + apex, "AAAA", ip, 3600, "web-aaaa"));
        }
        // NS records come from the current nameserver list, one for each name.
        out.addAll(nsRecords(zone));
        if (empfang) {
            out.add(record(zone, apex, "MX", "10 mail." + apex, 3600, "mx"));
            out.add(record(zone, "mail." + apex, "CNAME", apex, 3600, "mail-cname"));
        }
        // SPF and DMARC are written whether or not empfang holds.
        out.add(record(zone, apex, "TXT", "\"v=spf1 mx -all\"", 3600, "spf"));
        // The DMARC report address uses hostname as passed, not the canonical apex, so it carries
        // no trailing dot.
        out.add(record(zone, "_dmarc." + apex, "TXT", "\"v=DMARC1; p=quarantine; rua=mailto:postmaster@" + hostname + "\"", 3600, "dmarc"));
        if (empfang) {
            // Mit zugeordnetem Mailserver zeigen die Einträge auf ihn, sonst auf die Domain selbst.
            String mailServer = mailDomains.findByName(trimDot(apex)).map(DnsService::mailHost).orElse(null);
            // Without a server assigned to the mail domain, the SRV records point to mail.<apex>
            // and the name CNAMEs point to the apex itself.
            String srvZiel = mailServer != null ? mailServer : "mail." + apex;
            String nameZiel = mailServer != null ? mailServer : apex;
            out.add(record(zone, "_autodiscover._tcp." + apex, "SRV", "0 1 443 " + srvZiel, 3600, "autodiscover"));
            out.add(record(zone, "autoconfig." + apex, "CNAME", nameZiel, 3600, "autoconfig"));
            // Einen Namen, der einer Domain gehört, belegen wir nicht.
            if (!webmailNamen.belegt(AUTODISCOVER + trimDot(apex))) {
                out.add(record(zone, AUTODISCOVER + apex, "CNAME", nameZiel, 3600, "autodiscover-name"));
            }
            // One SRV per RFC6186 entry, with content "0 1 <port> <target>" and the entry's third
            // element as zweck.
            for (String[] srv : RFC6186) {
                out.add(record(zone, srv[0] + apex, "SRV", "0 1 " + srv[1] + " " + srvZiel, 3600, srv[2]));
            }
        }
        // Webmail nur bei aktiver Maildomain mit Empfang und bekanntem Mailserver.
        mailDomains.findByName(trimDot(apex))
                .filter(md -> md.isActive() && "full".equals(md.getMode()))
                .ifPresent(md -> {
                    // mailHost returns null when there is no server or hostname, and then no
                    // webmail CNAME is written.
                    String ziel = mailHost(md);
                    String name = WebmailNamen.name(apex);
                    if (ziel != null && !webmailNamen.belegt(name)) {
                        out.add(record(zone, name, "CNAME", ziel, 3600, "webmail"));
                    }
                });
        // The CAA record is added whatever the mail settings are.
        out.add(record(zone, apex, "CAA", "0 issue \"letsencrypt.org\"", 3600, "caa"));
        return out;
    }

    /**
     * Setzt oder entfernt die Mail-Einträge einer Maildomain in ihrer Zone und liefert
     * Meldungen für die Oberfläche. Einträge von Hand bleiben unberührt.
     */
    @Transactional
    public List<String> mailEintraege(MailDomain md, boolean an) {
        List<String> meldungen = new java.util.ArrayList<>();
        // The zone is looked up by the canonical mail domain name; if the panel does not keep that
        // zone, the only result is a notice and nothing changes.
        DnsZone zone = zones.findByName(canonical(md.getName())).orElse(null);
        if (zone == null) {
            meldungen.add("Für " + md.getName() + " führt Kastra keine Zone. Die Einträge gehören beim bisherigen Anbieter gesetzt.");
            return meldungen;
        }
        // Same order as mailHost: the mail hostname first, then the server's hostname.
        String mailHost = md.getServer() == null ? null : md.getServer().getMailHostname();
        if (mailHost == null || mailHost.isBlank()) {
            mailHost = md.getServer() == null ? null : md.getServer().getHostname();
        }
        if (mailHost == null || mailHost.isBlank()) {
            meldungen.add("Diesem Postfachbereich ist kein Mailserver zugeordnet. Es wurde nichts in die Zone geschrieben.");
            return meldungen;
        }
        String apex = canonical(md.getName());
        // voll needs both the switch an and mode "full". With an set but another mode, the
        // receiving records are removed exactly as when mail is switched off.
        boolean voll = an && "full".equals(md.getMode());
        // Record count before the changes, checked at the end to decide on save and rollout. A
        // one-for-one replacement keeps the count, which is why any notice also triggers the save.
        int vorher = zone.getRecords().size();
        if (voll) {
            // setzeEinzeln replaces every own record of that zweck, so a new mail host moves the
            // MX instead of adding a second one.
            setzeEinzeln(zone, apex, "MX", "10 " + mailHost, "mx");
            setzeEinzeln(zone, "mail." + apex, "CNAME", mailHost, "mail-cname");
            meldungen.add("Der MX zeigt auf " + mailHost + ".");
            meldungen.addAll(webmailEintrag(zone, apex, mailHost));
            // Selbsteinrichtung der Mailprogramme
            mailprogrammEintraege(zone, apex, mailHost);
        } else {
            // Ohne Empfang fallen alle eigenen Empfangseinträge weg.
            if (entferneZweck(zone, "mx")) {
                meldungen.add("Der MX auf Kastra wurde entfernt -- der Empfang bleibt beim bisherigen Anbieter.");
            }
            // Only enabled records with source kastra are removed here; disabled or manual records
            // stay.
            entferneZweck(zone, "mail-cname");
            entferneZweck(zone, "autodiscover");
            entferneZweck(zone, "autoconfig");
            entferneZweck(zone, "webmail");
            entferneZweck(zone, "autodiscover-name");
            for (String[] srv : RFC6186) {
                entferneZweck(zone, srv[2]);
            }
        }
        // MX-Einträge von Hand werden nicht angefasst, aber gemeldet.
        long fremdeMx = zone.getRecords().stream()
                .filter(r -> "MX".equalsIgnoreCase(r.getType()))
                .filter(r -> "hand".equals(r.getQuelle()))
                .filter(r -> !r.isDisabled())
                .count();
        // The notice switches between singular and plural wording on the count, and its closing
        // sentence depends on whether receiving is on.
        if (fremdeMx > 0) {
            meldungen.add("Daneben " + (fremdeMx == 1 ? "steht ein" : "stehen " + fremdeMx)
                    + " MX-Eintrag" + (fremdeMx == 1 ? "" : "e") + " von Hand. "
                    + (voll ? "Welcher Server die Post bekommt, entscheidet die Vorrangzahl."
                            : "Er bleibt unangetastet.") + " Kastra ändert daran nichts.");
        }
        // Ohne Empfang darf kein MX auf den eigenen Server zeigen, sonst läuft die Post im Kreis.
        if (!voll && md.getServer() != null) {
            // Mailhostname und Hostname des Servers zählen beide als eigen.
            java.util.Set<String> eigene = new java.util.TreeSet<>();
            // A TreeSet of canonical names, so case and a trailing dot do not matter when MX
            // targets are matched.
            eigene.add(canonical(mailHost));
            if (md.getServer().getHostname() != null && !md.getServer().getHostname().isBlank()) {
                eigene.add(canonical(md.getServer().getHostname()));
            }
            // MX content is split on whitespace and the second token is the target, e.g. "10
            // mail.example.org." gives mail.example.org.; content with fewer than two tokens never
            // matches.
            boolean schleife = zone.getRecords().stream()
                    .filter(r -> "MX".equalsIgnoreCase(r.getType()))
                    .filter(r -> !r.isDisabled())
                    // Nur der Apex: Ein MX auf einer Subdomain gehört nicht zu dieser Domain.
                    .filter(r -> apex.equals(canonical(r.getName())))
                    .map(r -> r.getContent() == null ? new String[0] : r.getContent().trim().split("\\s+"))
                    .anyMatch(t -> t.length >= 2 && eigene.contains(canonical(t[1])));
            // Only a notice is added; the looping MX itself stays in the zone.
            if (schleife) {
                meldungen.add("Ein MX zeigt auf " + mailHost + " – auf diesen Server, der für "
                        + md.getName() + " keine Mail annimmt. Mail, die er selbst an die Domain "
                        + "schickt, kommt mit „loops back to myself“ zurück, und fremde Absender, "
                        + "die diesen MX wählen, bekommen „Relay access denied“. Der Eintrag "
                        + "gehört aus der Zone.");
            }
        }
        // DKIM: beim Einschalten setzen, sofern kein Eintrag von Hand dort steht; beim Ausschalten entfernen.
        if (an && md.getDkimRecord() != null && !md.getDkimRecord().isBlank()) {
            // The name is <selector>._domainkey.<apex>; apex is already canonical, so the name
            // ends in a dot.
            String dkimName = md.getDkimSelector() + "._domainkey." + apex;
            if (dkimVonHand(zone, dkimName)) {
                meldungen.add(dkimVonHandMeldung(dkimName));
            } else {
                // txtStuecke quotes the value from MailService.dkimWert and splits it into pieces
                // of up to 255 characters.
                setzeEinzeln(zone, dkimName, "TXT",
                        txtStuecke(MailService.dkimWert(md.getDkimRecord())), "dkim");
                meldungen.add("Der DKIM-Schlüssel steht als TXT unter " + md.getDkimSelector()
                        + "._domainkey.");
            }
        } else if (!an) {
            // Switching off removes own dkim records even when no DKIM value is stored. Switching
            // on without a DKIM value leaves any dkim record as it is.
            entferneZweck(zone, "dkim");
        }
        // SPF is handled for switching on and off alike, with the mechanism a:<mailHost>, e.g.
        // a:mail.example.org.
        meldungen.addAll(spfPflegen(zone, apex, "a:" + mailHost, an));
        // Gespeichert und ausgerollt wird nur, wenn sich etwas geändert hat oder es etwas zu melden gibt.
        if (zone.getRecords().size() != vorher || !meldungen.isEmpty()) {
            zones.save(zone);
            rollout(zone, "Mail-Einträge der Zone " + zone.getName()
                    + (an ? " gesetzt" : " entfernt"));
        }
        return meldungen;
    }

    @Transactional
    public List<String> mailEintraegeFuer(long mailDomainId) {
        MailDomain md = mailDomains.findById(mailDomainId).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // The domain's own active flag is the switch, so an active domain gets its records set and
        // an inactive one gets them removed.
        return mailEintraege(md, md.isActive());
    }

    /**
     * Nimmt ein Wort aus dem SPF-Eintrag der Zone, sofern es genau einen gibt. Alles andere
     * bleibt stehen.
     */
    @Transactional
    public void spfWortEntfernen(String domain, String wort) {
        // Does nothing when there is no zone, when there are zero or several SPF records at the
        // apex, or when Spf.kuerzen returns null, which is read here as nothing to change.
        DnsZone zone = zones.findByName(canonical(domain)).orElse(null);
        if (zone == null) {
            return;
        }
        String apex = canonical(domain);
        List<DnsRecord> spf = zone.getRecords().stream()
                .filter(r -> "TXT".equalsIgnoreCase(r.getType()))
                .filter(r -> apex.equals(canonical(r.getName())))
                .filter(r -> Spf.istSpf(r.getContent()))
                .toList();
        if (spf.size() != 1) {
            return;
        }
        String neu = Spf.kuerzen(Spf.ohneAnfuehrung(spf.get(0).getContent()), wort);
        if (neu == null) {
            return;
        }
        // The result goes back through txtStuecke, so it is quoted again and a long record is
        // split into pieces again.
        spf.get(0).setContent(txtStuecke(neu));
        zones.save(zone);
        rollout(zone, wort + " aus dem SPF-Eintrag von " + zone.getName() + " entfernt");
    }

    /**
     * Zieht nur den DKIM-Eintrag nach und überschreibt keinen Eintrag von Hand. Liefert
     * {@code true}, wenn der Eintrag danach so in der Zone steht.
     */
    @Transactional
    public boolean dkimEintragen(MailDomain md) {
        // Returns false without a zone or without a DKIM value, so the caller can tell that
        // nothing stands in the zone.
        DnsZone zone = zones.findByName(canonical(md.getName())).orElse(null);
        if (zone == null || md.getDkimRecord() == null || md.getDkimRecord().isBlank()) {
            return false;
        }
        String dkimName = md.getDkimSelector() + "._domainkey." + canonical(md.getName());
        if (dkimVonHand(zone, dkimName)) {
            return false;
        }
        String inhalt = txtStuecke(MailService.dkimWert(md.getDkimRecord()));
        // Content of the first enabled own dkim record before the change; only a difference from
        // it leads to save and rollout.
        String vorher = dkimInhalt(zone);
        setzeEinzeln(zone, dkimName, "TXT", inhalt, "dkim");
        // setzeEinzeln lässt einen abgeschalteten Eintrag stehen; dann steht der Schlüssel nicht drin.
        if (!inhalt.equals(dkimInhalt(zone))) {
            return false;
        }
        // Gleicher Stand löst keinen Rollout aus.
        if (!inhalt.equals(vorher)) {
            zones.save(zone);
            rollout(zone, "DKIM-Eintrag der Zone " + zone.getName() + " erneuert");
        }
        return true;
    }

    /**
     * Only enabled TXT records with source hand under exactly this name count, so a disabled
     * manual record does not block the own one.
     */
    private static boolean dkimVonHand(DnsZone zone, String name) {
        String n = canonical(name);
        return zone.getRecords().stream()
                .filter(r -> "TXT".equalsIgnoreCase(r.getType()))
                .filter(r -> "hand".equals(r.getQuelle()))
                .filter(r -> !r.isDisabled())
                .anyMatch(r -> n.equals(canonical(r.getName())));
    }

    private static String dkimVonHandMeldung(String name) {
        return "Unter " + trimDot(name) + " steht ein DKIM-Eintrag, der von Hand gepflegt wird. "
                + "Kastra legt keinen zweiten daneben und ändert ihn nicht – er muss den Schlüssel "
                + "der Maildomain tragen, sonst scheitert jede Signatur. Steht der Schlüssel darin, "
                + "gibt „Kastra pflegen lassen“ im Bereich DNS ihn zurück.";
    }

    /**
     * Matches on zweck and source only, not on the name, so with several own dkim records the
     * first one in the list is returned; null when there is none.
     */
    private static String dkimInhalt(DnsZone zone) {
        return zone.getRecords().stream()
                .filter(r -> "dkim".equals(r.getZweck()))
                .filter(r -> "kastra".equals(r.getQuelle()))
                .filter(r -> !r.isDisabled())
                .map(DnsRecord::getContent)
                .findFirst()
                .orElse(null);
    }

    /**
     * Ergänzt oder entfernt {@code wort} im SPF-Eintrag des Apex. Fehlt einer, entsteht er bei
     * {@code an} als {@code v=spf1 wort ~all}. Ein eigener SPF-Eintrag fällt beim Ausschalten
     * ganz weg, aus einem von Hand wird nur das Wort entfernt. Bei mehreren SPF-Einträgen wird
     * nichts geändert.
     */
    private List<String> spfPflegen(DnsZone zone, String apex, String wort, boolean an) {
        // Matches TXT records at the apex whose content Spf.istSpf accepts; records under other
        // names are ignored.
        List<String> meldungen = new java.util.ArrayList<>();
        List<DnsRecord> spf = zone.getRecords().stream()
                .filter(r -> "TXT".equalsIgnoreCase(r.getType()))
                .filter(r -> apex.equals(canonical(r.getName())))
                .filter(r -> Spf.istSpf(r.getContent()))
                .toList();
        if (spf.size() > 1) {
            meldungen.add("Es gibt mehr als einen SPF-Eintrag. Gültig ist genau einer; "
                    + "solange das so ist, wurde keiner geändert.");
            return meldungen;
        }
        if (spf.isEmpty()) {
            if (an) {
                // A new record ends in ~all, unlike the template's -all. When switching off, a
                // missing record is simply left missing.
                zone.getRecords().add(record(zone, apex, "TXT",
                        "\"v=spf1 " + wort + " ~all\"", 3600, "spf"));
                meldungen.add("Ein SPF-Eintrag wurde angelegt: v=spf1 " + wort + " ~all");
            }
            return meldungen;
        }
        // Quotes are stripped before the word is added or removed; the result is quoted again by
        // txtStuecke.
        DnsRecord eintrag = spf.get(0);
        String roh = Spf.ohneAnfuehrung(eintrag.getContent());
        if (an) {
            String neu = Spf.ergaenzen(roh, wort);
            if (neu == null) {
                return meldungen;   // nichts hineinzuschreiben, der Bestand bleibt unangetastet
            }
            if (Spf.lookups(neu) > 10) {
                // Über 10 DNS-Abfragen wird der SPF-Eintrag von Empfängern verworfen.
                meldungen.add("Der SPF-Eintrag wurde nicht erweitert: mit " + wort
                        + " käme er über 10 Abfragen, und dann verwerfen Empfänger "
                        + "ihn ganz. Mail ist trotzdem eingeschaltet.");
                return meldungen;
            }
            eintrag.setContent(txtStuecke(neu));
            // Setting zweck spf lets later runs find the record even if it was written by hand;
            // its source is left unchanged.
            eintrag.setZweck("spf");
            meldungen.add("Der vorhandene SPF-Eintrag wurde um " + wort + " erweitert;"
                    + " nichts daran wurde entfernt.");
        } else {
            // A record made by the panel is dropped entirely when mail is switched off, whatever
            // else it contains.
            if ("kastra".equals(eintrag.getQuelle())) {
                zone.getRecords().remove(eintrag);
                meldungen.add("Der SPF-Eintrag von Kastra wurde entfernt.");
                return meldungen;
            }
            // From a manual record only the word is taken out; null from kuerzen means no change
            // and no notice.
            String neu = Spf.kuerzen(roh, wort);
            if (neu != null) {
                eintrag.setContent(txtStuecke(neu));
                meldungen.add("Aus dem SPF-Eintrag wurde " + wort + " entfernt; alles"
                        + " andere blieb stehen.");
            }
        }
        return meldungen;
    }

    /**
     * Setzt den Webmail-CNAME der Maildomain. Gehört der Name einer Domain oder steht dort ein
     * Eintrag von Hand, wird nichts gesetzt und ein eigener Eintrag entfernt.
     */
    private List<String> webmailEintrag(DnsZone zone, String apex, String mailHost) {
        // The name from WebmailNamen.name is canonicalised so it matches stored record names.
        String name = canonical(WebmailNamen.name(apex));
        if (webmailNamen.belegt(name)) {
            entferneZweck(zone, "webmail");
            return List.of(trimDot(name) + " gehört einer Domain. Das Webmail dieser Maildomain "
                    + "bleibt unter /webmail/ des Panels erreichbar.");
        }
        // Any record under the name other than the own webmail record counts as manual, including
        // own records with another zweck.
        boolean vonHand = zone.getRecords().stream()
                .filter(r -> name.equals(canonical(r.getName())))
                .anyMatch(r -> !"webmail".equals(r.getZweck()) || !"kastra".equals(r.getQuelle()));
        if (vonHand) {
            entferneZweck(zone, "webmail");
            return List.of("Unter " + trimDot(name) + " steht ein Eintrag von Hand; Kastra "
                    + "setzt dort nichts. Das Webmail ist dort erst erreichbar, wenn der Name auf "
                    + mailHost + " zeigt.");
        }
        // Replaces all own webmail records, so a changed mail host moves the CNAME.
        setzeEinzeln(zone, name, "CNAME", mailHost, "webmail");
        return List.of("Das Webmail " + trimDot(name) + " zeigt auf " + mailHost + ".");
    }

    /**
     * Trägt das Webmail einer aktiven Maildomain mit Empfang nach, wenn unter dem Namen noch
     * nichts steht und er keiner Domain gehört.
     */
    @Transactional
    public boolean webmailNachziehen(long mailDomainId) {
        // Returns false for an unknown, inactive or non-full domain, a missing zone or no mail
        // host; true only when a CNAME was written and a rollout started.
        MailDomain md = mailDomains.findById(mailDomainId).orElse(null);
        if (md == null || !md.isActive() || !"full".equals(md.getMode())) {
            return false;
        }
        DnsZone zone = zones.findByName(canonical(md.getName())).orElse(null);
        String ziel = mailHost(md);
        if (zone == null || ziel == null) {
            return false;
        }
        String name = canonical(WebmailNamen.name(md.getName()));
        // Steht unter dem Namen schon irgendetwas, bleibt er unberührt.
        boolean schonDa = zone.getRecords().stream()
                .anyMatch(r -> name.equals(canonical(r.getName())));
        // Unlike webmailEintrag, even the own webmail record blocks here, so an existing CNAME to
        // an old host is not moved by this method.
        if (schonDa || webmailNamen.belegt(name)) {
            return false;
        }
        setzeEinzeln(zone, name, "CNAME", ziel, "webmail");
        zones.save(zone);
        rollout(zone, "Webmail unter " + trimDot(name) + " eingetragen");
        return true;
    }

    /**
     * Rückt die Mailprogramm-Einträge der Zone auf den aktuellen Mailserver. Einträge von Hand
     * bleiben stehen.
     */
    @Transactional
    public boolean mailprogrammeNachziehen(long mailDomainId) {
        // Same checks as webmailNachziehen; returns true only when records were changed and rolled
        // out.
        MailDomain md = mailDomains.findById(mailDomainId).orElse(null);
        if (md == null || !md.isActive() || !"full".equals(md.getMode())) {
            return false;
        }
        DnsZone zone = zones.findByName(canonical(md.getName())).orElse(null);
        String ziel = mailHost(md);
        if (zone == null || ziel == null) {
            return false;
        }
        // Save and rollout happen only when mailprogrammEintraege reports a change, so repeated
        // calls with the same host do nothing.
        if (mailprogrammEintraege(zone, canonical(md.getName()), ziel)) {
            zones.save(zone);
            rollout(zone, "Selbsteinrichtung der Mailprogramme für " + md.getName() + " eingetragen");
            return true;
        }
        return false;
    }

    /** Ergebnis der Mailprogramm-Einträge, für die Meldung unter dem Knopf. */
    public record Eintragung(boolean geaendert, List<String> meldungen) {}

    /**
     * Trägt die Mailprogramm-Einträge in die Zone – auf Wunsch über Einträge von Hand hinweg.
     * Führt Kastra die Zone nicht, nennt die Fehlermeldung die Einträge für den Anbieter.
     */
    @Transactional
    public Eintragung mailprogrammeEintragen(long mailDomainId, boolean ersetzen) {
        MailDomain md = mailDomains.findById(mailDomainId).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // Throws instead of returning false, so the caller gets an error code and a hint.
        if (!md.isActive() || !"full".equals(md.getMode())) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_KEIN_NAME)
                    .hint("Thunderbird und Outlook richten sich nur bei Maildomains mit Empfang "
                            + "selbst ein, die eingeschaltet sind.");
        }
        String ziel = mailHost(md);
        if (ziel == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        String apex = canonical(md.getName());
        // Without a zone, the exception hint lists every target record as name, type and content
        // joined by "; ", e.g. autoconfig.example.org CNAME mail.example.net.
        DnsZone zone = zones.findByName(apex).orElseThrow(
                () -> KastraException.of(ErrorCode.SELBSTEINRICHTUNG_KEINE_ZONE)
                        .hint("Trage beim Anbieter der Zone ein: " +
                                String.join("; ", mailprogrammSoll(apex, ziel).stream()
                                        .map(s -> trimDot(s.name()) + " " + s.typ() + " " + s.inhalt())
                                        .toList()) + "."));
        List<String> meldungen = new java.util.ArrayList<>();
        // Manual records under the target names are collected before any change; only their
        // removal lets mailprogrammEintraege write its own records there.
        List<DnsRecord> vonHand = mailprogrammVonHand(zone, apex, ziel);
        boolean geaendert = false;
        if (ersetzen && !vonHand.isEmpty()) {
            // With ersetzen, manual records are deleted first. Otherwise eintragen sees them as
            // foreign and only removes own records of that zweck.
            zone.getRecords().removeAll(vonHand);
            geaendert = true;
            for (DnsRecord r : vonHand) {
                meldungen.add(trimDot(r.getName()) + " " + r.getType() + " " + r.getContent()
                        + " wurde ersetzt.");
            }
        }
        // |= keeps geaendert true once the removal above has set it.
        geaendert |= mailprogrammEintraege(zone, apex, ziel);
        if (!ersetzen) {
            for (DnsRecord r : vonHand) {
                meldungen.add(trimDot(r.getName()) + " steht von Hand auf "
                        + r.getContent() + " und bleibt.");
            }
        }
        if (geaendert) {
            zones.save(zone);
            rollout(zone, "Selbsteinrichtung der Mailprogramme für " + md.getName()
                    + " eingetragen");
            // The headline notice goes in at index 0 so it comes before the per-record notices.
            meldungen.add(0, "Die Einträge zeigen auf " + trimDot(ziel) + ".");
        } else if (meldungen.isEmpty()) {
            meldungen.add("Die Einträge standen schon so in der Zone.");
        }
        return new Eintragung(geaendert, meldungen);
    }

    /** Ein Soll-Eintrag für die Selbsteinrichtung der Mailprogramme, mit seinem Zweck. */
    public record MailprogrammSoll(String name, String typ, String inhalt, String zweck) {}

    /**
     * Targets are not canonicalised here; record() later makes the name at the end of CNAME and
     * SRV content absolute. The autoconfig and autodiscover names are left out when a domain owns
     * them, and mailprogrammEintraege then removes old own records for them.
     */
    public List<MailprogrammSoll> mailprogrammSoll(String apex, String mailHost) {
        String a = canonical(apex);
        List<MailprogrammSoll> out = new java.util.ArrayList<>();
        String autoconfig = canonical("autoconfig." + a);
        if (!webmailNamen.belegt(trimDot(autoconfig))) {
            out.add(new MailprogrammSoll(autoconfig, "CNAME", mailHost, "autoconfig"));
        }
        String autodiscover = canonical(AUTODISCOVER + a);
        if (!webmailNamen.belegt(trimDot(autodiscover))) {
            out.add(new MailprogrammSoll(autodiscover, "CNAME", mailHost, "autodiscover-name"));
        }
        // Autodiscover-SRV für Outlook
        out.add(new MailprogrammSoll(canonical("_autodiscover._tcp." + a), "SRV",
                "0 1 443 " + mailHost, "autodiscover"));
        // RFC 6186: SRV-Einträge für IMAP und Submission
        for (String[] srv : RFC6186) {
            out.add(new MailprogrammSoll(canonical(srv[0] + a), "SRV",
                    "0 1 " + srv[1] + " " + mailHost, srv[2]));
        }
        return out;
    }

    /** Einträge unter den Soll-Namen, die nicht von Kastra stammen. */
    private List<DnsRecord> mailprogrammVonHand(DnsZone zone, String apex, String mailHost) {
        // Every record under a target name whose source is not kastra counts, whatever its type or
        // zweck.
        java.util.Set<String> namen = new java.util.LinkedHashSet<>();
        for (MailprogrammSoll s : mailprogrammSoll(apex, mailHost)) {
            namen.add(s.name());
        }
        return zone.getRecords().stream()
                .filter(r -> namen.contains(canonical(r.getName())))
                .filter(r -> !"kastra".equals(r.getQuelle()))
                .toList();
    }

    /**
     * Stand eines Mailprogramm-Eintrags: {@code stand} ist fehlt, hand, aus, ok, veraltet
     * oder extern.
     */
    public record MailprogrammEintrag(String name, String typ, String soll, String stand, List<String> ist) {}

    /** Vergleicht die Soll-Einträge der Mailprogramme mit dem, was in der Zone steht. */
    @Transactional(readOnly = true)
    public List<MailprogrammEintrag> mailprogrammStand(MailDomain md) {
        // Without a mail host there is no target, so an empty list is returned instead of entries.
        String ziel = mailHost(md);
        if (ziel == null) {
            return List.of();
        }
        String apex = canonical(md.getName());
        DnsZone zone = zones.findByName(apex).orElse(null);
        List<MailprogrammEintrag> out = new java.util.ArrayList<>();
        for (MailprogrammSoll s : mailprogrammSoll(apex, ziel)) {
            // The target record is built through record so its content is normalised just like
            // stored records, which gleicherInhalt relies on; zone may be null here.
            DnsRecord soll = record(zone, s.name(), s.typ(), s.inhalt(), 3600, s.zweck());
            if (zone == null) {
                // Zone liegt beim fremden Anbieter
                out.add(new MailprogrammEintrag(trimDot(s.name()), s.typ(), soll.getContent(), "extern", List.of()));
                continue;
            }
            List<DnsRecord> dort = zone.getRecords().stream()
                    .filter(r -> s.name().equals(canonical(r.getName())))
                    .toList();
            List<String> ist = dort.stream().map(r -> r.getType() + " " + r.getContent()).toList();
            String stand;
            // The order of the checks decides: no record is fehlt; any foreign record, or an own
            // one with another zweck, is hand; any disabled one is aus; exactly one matching
            // record is ok; anything else, such as other content or duplicates, is veraltet.
            if (dort.isEmpty()) {
                stand = "fehlt";
            } else if (dort.stream().anyMatch(r -> !"kastra".equals(r.getQuelle())
                    || !s.zweck().equals(r.getZweck()))) {
                stand = "hand";
            } else if (dort.stream().anyMatch(DnsRecord::isDisabled)) {
                stand = "aus";
            } else if (dort.size() == 1 && gleicherInhalt(dort.get(0), soll)) {
                stand = "ok";
            } else {
                stand = "veraltet";
            }
            out.add(new MailprogrammEintrag(trimDot(s.name()), s.typ(), soll.getContent(), stand, ist));
        }
        return out;
    }

    /**
     * Setzt die Soll-Einträge der Mailprogramme und entfernt eigene autoconfig- und
     * autodiscover-Namen, die nicht mehr vorgesehen sind. Liefert, ob sich etwas geändert hat.
     */
    private boolean mailprogrammEintraege(DnsZone zone, String apex, String mailHost) {
        // Each target record is passed to eintragen, and geaendert collects whether any of them
        // changed the zone.
        boolean geaendert = false;
        java.util.Set<String> zwecke = new java.util.LinkedHashSet<>();
        for (MailprogrammSoll s : mailprogrammSoll(apex, mailHost)) {
            zwecke.add(s.zweck());
            geaendert |= eintragen(zone, s.name(), s.typ(), s.inhalt(), s.zweck());
        }
        // Namen, die inzwischen einer Domain gehören, verlieren ihren eigenen Eintrag.
        for (String zweck : List.of("autoconfig", "autodiscover-name")) {
            // A zweck absent from the target list means a domain owns that name, so any own record
            // with that zweck is removed.
            if (!zwecke.contains(zweck)) {
                geaendert |= entferneZweck(zone, zweck);
            }
        }
        return geaendert;
    }

    /**
     * Setzt den Eintrag dieses Zwecks. Steht unter dem Namen etwas Fremdes, wird stattdessen
     * der eigene Eintrag entfernt; abgeschaltete eigene Einträge bleiben, wie sie sind.
     */
    private boolean eintragen(DnsZone zone, String name, String typ, String inhalt, String zweck) {
        // Foreign means any record under the name that is not own or has a different zweck. Then
        // nothing is written, and own records of this zweck are removed wherever they stand.
        boolean fremd = zone.getRecords().stream()
                .filter(r -> name.equals(canonical(r.getName())))
                .anyMatch(r -> !zweck.equals(r.getZweck()) || !"kastra".equals(r.getQuelle()));
        if (fremd) {
            return entferneZweck(zone, zweck);
        }
        // Own records of this zweck are found by zweck alone, whatever their name, so a record
        // under an old name counts too.
        List<DnsRecord> eigene = zone.getRecords().stream()
                .filter(r -> zweck.equals(r.getZweck()) && "kastra".equals(r.getQuelle()))
                .toList();
        // Built via record so the comparison sees the same normalised content. Nothing changes
        // only if there is exactly one own record, under this name, with equal type and content.
        DnsRecord soll = record(zone, name, typ, inhalt, 3600, zweck);
        // Steht schon so: nichts zu tun
        if (eigene.size() == 1 && name.equals(canonical(eigene.get(0).getName()))
                && gleicherInhalt(eigene.get(0), soll)) {
            return false;
        }
        // A disabled own record freezes the zweck; returning false matches setzeEinzeln, which
        // would also leave it untouched.
        if (eigene.stream().anyMatch(DnsRecord::isDisabled)) {
            return false;
        }
        setzeEinzeln(zone, name, typ, inhalt, zweck);
        return true;
    }

    /**
     * Type is compared ignoring case, content after ohnePunkt, e.g. "0 1 443 Mail.Example.org."
     * equals "0 1 443 mail.example.org".
     */
    private static boolean gleicherInhalt(DnsRecord a, DnsRecord b) {
        return a.getType().equalsIgnoreCase(b.getType())
                && ohnePunkt(a.getContent()).equals(ohnePunkt(b.getContent()));
    }

    private static String ohnePunkt(String inhalt) {
        // Trims, lower-cases in the ROOT locale, collapses whitespace runs to one space and drops
        // one trailing dot; null becomes "".
        String v = inhalt == null ? "" : inhalt.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
        return v.endsWith(".") ? v.substring(0, v.length() - 1) : v;
    }

    /** Der Server, der eine Maildomain annimmt: sein Mailhostname, sonst sein Hostname. */
    public static String mailHost(MailDomain md) {
        // Returns the name as stored, not canonical; null when there is no server or neither name
        // is set.
        Server s = md.getServer();
        if (s == null) {
            return null;
        }
        if (s.getMailHostname() != null && !s.getMailHostname().isBlank()) {
            return s.getMailHostname();
        }
        return s.getHostname() != null && !s.getHostname().isBlank() ? s.getHostname() : null;
    }

    /**
     * Ersetzt alle eigenen Einträge des Zwecks durch einen. Ist einer davon abgeschaltet,
     * bleibt alles unverändert.
     */
    private void setzeEinzeln(DnsZone zone, String name, String typ, String inhalt, String zweck) {
        // Matches on zweck and source only, not on the name, so when the target name changes the
        // single record moves there.
        List<DnsRecord> vorhanden = zone.getRecords().stream().filter(r -> zweck.equals(r.getZweck()))
                .filter(r -> "kastra".equals(r.getQuelle())).toList();
        if (vorhanden.stream().anyMatch(DnsRecord::isDisabled)) {
            return;
        }
        // Die TTL des bisherigen Eintrags bleibt erhalten.
        int ttl = vorhanden.isEmpty() ? 3600 : vorhanden.get(0).getTtl();
        // All old own records of the zweck are removed before one new record is added, so
        // duplicates collapse into one.
        zone.getRecords().removeAll(vorhanden);
        zone.getRecords().add(record(zone, name, typ, inhalt, ttl, zweck));
    }

    private boolean entferneZweck(DnsZone zone, String zweck) {
        // Returns true if anything was removed; manual and disabled records survive.
        return zone.getRecords().removeIf(r -> zweck.equals(r.getZweck())
                && "kastra".equals(r.getQuelle()) && !r.isDisabled());
    }

    /**
     * Einträge von Hand, die genau so auch im Soll-Zustand stünden. Sie bekommen dabei den
     * Zweck des passenden Soll-Eintrags.
     */
    public List<DnsRecord> uebernahmeKandidaten(DnsZone zone) {
        // The target state is rebuilt from the template and the current data; a manual record
        // equal to a target record by gleicherEintrag becomes a candidate.
        List<DnsRecord> soll = sollZustand(zone);
        List<DnsRecord> out = new java.util.ArrayList<>();
        for (DnsRecord ist : zone.getRecords()) {
            if (!"hand".equals(ist.getQuelle())) {
                continue;
            }
            for (DnsRecord s : soll) {
                if (gleicherEintrag(ist, s)) {
                    // The zweck is set on the record even when it is only listed and not taken
                    // over; only uebernehmen changes the source.
                    ist.setZweck(s.getZweck());
                    out.add(ist);
                    break;
                }
            }
        }
        return out;
    }

    @Transactional
    public int uebernehmen(DnsZone zone) {
        // null means no id filter, so every candidate is taken over.
        return uebernehmen(zone, null);
    }

    /**
     * Übernimmt passende Einträge von Hand in die Pflege von Kastra.
     *
     * @param nurDiese nur diese IDs übernehmen; {@code null} übernimmt alle Kandidaten
     * @return Anzahl übernommener Einträge
     */
    @Transactional
    public int uebernehmen(DnsZone zone, java.util.Set<Long> nurDiese) {
        List<DnsRecord> kandidaten = uebernahmeKandidaten(zone);
        int genommen = 0;
        for (DnsRecord r : kandidaten) {
            // Candidates whose id is not in nurDiese keep source hand, though uebernahmeKandidaten
            // has already set their zweck.
            if (nurDiese != null && !nurDiese.contains(r.getId())) {
                continue;
            }
            r.setQuelle("kastra");
            genommen++;
        }
        // Saves only when at least one record changed. No rollout follows, because the content of
        // the records is not touched here.
        if (genommen > 0) {
            zones.save(zone);
        }
        return genommen;
    }

    private List<DnsRecord> sollZustand(DnsZone zone) {
        Vhost eigner = zone.getVhost();
        // Without an owning vhost the zone name is used as the hostname and there is no web
        // server, so addressesOf gets null for web.
        String hostname = eigner != null ? eigner.getHostname() : zone.getName();
        Server dnsNode = dnsNode().orElse(null);
        Server web = eigner != null && eigner.getSubscription() != null
                ? eigner.getSubscription().getServer() : null;
        List<DnsRecord> soll = new java.util.ArrayList<>(template(
                zone, hostname,
                VhostService.addressesOf(web, dnsNode, true),
                VhostService.addressesOf(web, dnsNode, false)));
        // Adressen der Subdomains in dieser Zone; der Eigner steckt schon im Template.
        if (eigner != null) {
            // The owner is skipped because the template already covers its apex and www addresses.
            for (Vhost sub : zonenSuche.betroffene(zone)) {
                if (sub.getId().equals(eigner.getId())) {
                    continue;
                }
                Server subWeb = sub.getSubscription() == null ? null : sub.getSubscription().getServer();
                String name = canonical(sub.getHostname());
                for (String ip : VhostService.addressesOf(subWeb, dnsNode, true)) {
                    soll.add(record(zone, name, "A", ip, 3600, "web-a"));
                }
                for (String ip : VhostService.addressesOf(subWeb, dnsNode, false)) {
                    soll.add(record(zone, name, "AAAA", ip, 3600, "web-aaaa"));
                }
            }
        }
        // DKIM-Eintrag der aktiven Maildomain zur Zone
        mailDomains.findByName(trimDot(zone.getName()).toLowerCase(java.util.Locale.ROOT))
                .filter(MailDomain::isActive)
                .filter(md -> md.getDkimRecord() != null && !md.getDkimRecord().isBlank())
                .ifPresent(md -> soll.add(record(zone,
                        md.getDkimSelector() + "._domainkey." + canonical(md.getName()),
                        "TXT", txtStuecke(MailService.dkimWert(md.getDkimRecord())), 3600, "dkim")));
        // The records point to the zone but are not in its list; they only serve for comparison.
        return soll;
    }

    /**
     * Gleicher Name, gleicher Typ, gleicher Inhalt; bei TXT ohne Anführungszeichen verglichen.
     */
    static boolean gleicherEintrag(DnsRecord a, DnsRecord b) {
        // Names are compared canonical and types ignoring case. TXT content is compared without
        // quotes via Spf.ohneAnfuehrung; all other content must match exactly, so case or a
        // trailing dot makes records differ.
        if (!canonical(a.getName()).equals(canonical(b.getName()))
                || !a.getType().equalsIgnoreCase(b.getType())) {
            return false;
        }
        if ("TXT".equalsIgnoreCase(a.getType())) {
            return Spf.ohneAnfuehrung(a.getContent()).equals(Spf.ohneAnfuehrung(b.getContent()));
        }
        return a.getContent().equals(b.getContent());
    }

    /**
     * Gleicht die Web-Adressen aller Master-Zonen ab und rollt danach je Node einmal aus.
     *
     * @return Anzahl der geänderten Zonen
     */
    @Transactional
    public int syncWebAdressen(String reason) {
        // Collects the server ids of changed zones, so each node is rolled out once however many
        // of its zones changed.
        java.util.Set<Long> nodes = new LinkedHashSet<>();
        int betroffen = 0;
        for (DnsZone zone : zones.findAllMitRecords()) {
            // Only zones of kind Master are handled, compared ignoring case.
            if (!"Master".equalsIgnoreCase(zone.getKind())) {
                continue;
            }
            if (syncWebAdressen(zone, reason, nodes) > 0) {
                betroffen++;
            }
        }
        rolloutJeNode(nodes, reason);
        return betroffen;
    }

    /** Rollt je gesammeltem Node einmal aus. */
    private void rolloutJeNode(java.util.Set<Long> nodes, String reason) {
        for (Long serverId : nodes) {
            // The same call as in rollout, made once for each collected server id.
            apply.applyAsync(serverId, null, null, reason);
        }
    }

    /** Zieht die Adressen aller Zonen im Hintergrund nach, sobald die Anwendung steht. */
    @EventListener(ApplicationReadyEvent.class)
    @Async("nodeCommandExecutor")
    public void adressenAufraeumen() {
        try {
            // Goes through self so the call passes the Spring proxy and runs in the transaction of
            // syncWebAdressen; a direct call from here would not.
            int zonen = self.getObject().syncWebAdressen("Eine veröffentlichte Adresse je Node (Plan 028)");
            // Logs only when zones actually changed, so a start with nothing to do stays quiet.
            if (zonen > 0) {
                log.info("{} Zone(n) auf je einen A- und AAAA-Eintrag zurueckgefuehrt", zonen);
            }
        } catch (RuntimeException e) {
            // Ein Fehler beim Aufräumen darf den Start nicht stören, wird aber protokolliert.
            log.error("Die Adressen der Zonen liessen sich beim Start nicht nachziehen. "
                    + "Es gilt weiter der bisherige Stand.", e);
        }
    }

    /**
     * Gleicht die Web-Adressen einer Zone ab und rollt sie bei Änderung aus.
     *
     * @return Anzahl der geänderten Einträge
     */
    @Transactional
    public int syncWebAdressen(DnsZone zone, String reason) {
        // A null collector means a changed zone is rolled out straight away.
        return syncWebAdressen(zone, reason, null);
    }

    private int syncWebAdressen(DnsZone zone, String reason, java.util.Set<Long> nodes) {
        Vhost eigner = zone.getVhost();
        // Ohne Eigner-Vhost gibt es keine Web-Adressen abzugleichen.
        if (eigner == null) {
            return 0;
        }
        Server dnsNode = dnsNode().orElse(null);
        int geaendert = 0;
        // Every vhost in the zone, the owner included, has its A and AAAA records matched. With
        // anlegen false, only names that already have own records are touched.
        for (Vhost v : zonenSuche.betroffene(zone)) {
            Server web = v.getSubscription() == null ? null : v.getSubscription().getServer();
            List<String> v4 = VhostService.addressesOf(web, dnsNode, true);
            List<String> v6 = VhostService.addressesOf(web, dnsNode, false);
            geaendert += setzeAdressen(zone, canonical(v.getHostname()), v4, v6, false);
            // www is matched only for the owner, not for subdomains.
            if (v.getId().equals(eigner.getId())) {
                // Der www-Name gehört nur zum Eigner der Zone.
                geaendert += setzeAdressen(zone, "www." + canonical(v.getHostname()), v4, v6, false);
            }
        }
        if (geaendert > 0) {
            zones.save(zone);
            // Ohne Sammler sofort ausrollen, sonst den Node für den gemeinsamen Rollout merken.
            if (nodes == null) {
                rollout(zone, reason);
            } else if (zone.getServer() != null) {
                nodes.add(zone.getServer().getId());
            }
        }
        return geaendert;
    }

    /** Trägt die Adressen einer Subdomain in die Zone ein, in der sie liegt. */
    @Transactional
    public void subdomainEintragen(Vhost sub, List<String> ipv4, List<String> ipv6) {
        // zoneFuer gives null when no zone covers the subdomain, and then nothing happens.
        DnsZone zone = zoneFuer(sub);
        if (zone == null) {
            return;
        }
        // anlegen is true, so records are created even where the name had none.
        int geaendert = setzeAdressen(zone, canonical(sub.getHostname()), ipv4, ipv6, true);
        if (geaendert > 0) {
            zones.save(zone);
            rollout(zone, "Subdomain " + sub.getHostname() + " in die Zone " + zone.getName() + " eingetragen");
        }
    }

    /** Entfernt die eigenen Web-Adressen einer Subdomain aus ihrer Zone; Einträge von Hand bleiben. */
    @Transactional
    public void subdomainEntfernen(Vhost sub) {
        DnsZone zone = zoneFuer(sub);
        if (zone == null) {
            return;
        }
        String name = canonical(sub.getHostname());
        // Removes only own web-a and web-aaaa records under exactly this name; unlike
        // entferneZweck, disabled own records go too.
        boolean weg = zone.getRecords().removeIf(r -> "kastra".equals(r.getQuelle())
                && istWebZweck(r.getZweck()) && name.equals(canonical(r.getName())));
        if (weg) {
            zones.save(zone);
            rollout(zone, "Subdomain " + sub.getHostname() + " aus der Zone " + zone.getName() + " entfernt");
        }
    }

    /**
     * Gleicht A- und AAAA-Einträge eines Namens an die Adressen an. Mit {@code anlegen} entstehen
     * sie auch dort, wo noch keine eigenen stehen.
     *
     * @return Anzahl der geänderten Einträge
     */
    private int setzeAdressen(DnsZone zone, String name, List<String> ipv4, List<String> ipv6, boolean anlegen) {
        // Sum of both types' counts, e.g. one A replaced and no AAAA change gives 1.
        return setzeEinenZweck(zone, name, "A", "web-a", ipv4, anlegen)
                + setzeEinenZweck(zone, name, "AAAA", "web-aaaa", ipv6, anlegen);
    }

    private int setzeEinenZweck(DnsZone zone, String name, String typ, String zweck, List<String> adressen, boolean anlegen) {
        // Ist ein eigener Eintrag abgeschaltet, bleibt der Name unberührt.
        List<DnsRecord> vorhanden = new java.util.ArrayList<>();
        boolean abgeschaltet = false;
        // Collects the enabled own records of this zweck, name and type, and notes whether a
        // disabled one exists.
        for (DnsRecord r : zone.getRecords()) {
            if (zweck.equals(r.getZweck()) && "kastra".equals(r.getQuelle())
                    && name.equals(canonical(r.getName())) && typ.equalsIgnoreCase(r.getType())) {
                if (r.isDisabled()) {
                    abgeschaltet = true;
                    continue;
                }
                vorhanden.add(r);
            }
        }
        // A disabled own record leaves this name and type untouched. Without own records and
        // without anlegen nothing is created, so manual addresses stay as they are.
        if (abgeschaltet || (vorhanden.isEmpty() && !anlegen)) {
            return 0;
        }
        // Both lists are sorted before the comparison, so order does not count ([b, a] equals [a,
        // b]) but duplicates do.
        List<String> soll = adressen.stream().sorted().toList();
        List<String> ist = vorhanden.stream().map(DnsRecord::getContent).sorted().toList();
        if (soll.equals(ist)) {
            return 0;
        }
        zone.getRecords().removeAll(vorhanden);
        // Keeps the TTL of the first old record, otherwise 3600.
        int ttl = vorhanden.isEmpty() ? 3600 : vorhanden.get(0).getTtl();
        // An empty address list with existing own records removes them all and adds none.
        for (String ip : adressen) {
            zone.getRecords().add(record(zone, name, typ, ip, ttl, zweck));
        }
        // Reports the larger list size, e.g. two addresses replaced by one gives 2; callers only
        // sum it and test for > 0.
        return Math.max(soll.size(), ist.size());
    }

    /** Die Zone, in der der Vhost liegt, oder {@code null}. */
    private DnsZone zoneFuer(Vhost v) {
        return zonenSuche.zoneFuer(v).orElse(null);
    }

    private static boolean istWebZweck(String zweck) {
        return "web-a".equals(zweck) || "web-aaaa".equals(zweck);
    }

    /**
     * Gleicht die NS-Einträge am Apex aller vom eigenen DNS geführten Zonen an die aktuelle
     * nameservers()-Liste an. Rollt aus je DNS-Node. Gibt die Anzahl geänderter Zonen zurück.
     */
    @Transactional
    public int syncApexNs(String reason) {
        // An empty nameserver list means there is no target, so no zone loses its NS records.
        List<String> soll = nameservers();
        if (soll.isEmpty()) {
            return 0;
        }
        java.util.Set<Long> nodes = new java.util.LinkedHashSet<>();
        int geaendert = 0;
        for (DnsZone zone : zones.findAllMitRecords()) {
            // All kinds except Slave are handled, unlike syncWebAdressen, which takes Master only.
            if ("Slave".equalsIgnoreCase(zone.getKind())) {
                continue;
            }
            String apex = canonical(zone.getName());
            // The current apex NS targets, canonical and sorted, are compared as a list with the
            // target list; any difference in names or count rewrites all apex NS records.
            List<String> ist = zone.getRecords().stream()
                    .filter(r -> isApexNs(r, apex))
                    .map(r -> canonical(r.getContent()))
                    .sorted()
                    .toList();
            if (ist.equals(soll)) {
                continue;
            }
            // Every apex NS goes, manual ones included, and then one own record per nameserver is
            // added.
            zone.getRecords().removeIf(r -> isApexNs(r, apex));
            zone.getRecords().addAll(nsRecords(zone));
            zones.save(zone);
            if (zone.getServer() != null) {
                nodes.add(zone.getServer().getId());
            }
            geaendert++;
        }
        // Each node whose zones changed is rolled out once, after all zones are saved.
        rolloutJeNode(nodes, reason);
        return geaendert;
    }

    private static boolean isApexNs(DnsRecord r, String apex) {
        return "NS".equalsIgnoreCase(r.getType()) && apex.equals(canonical(r.getName()));
    }

    public void rollout(DnsZone zone, String reason) {
        // A zone without a server is never rolled out; otherwise its server id is passed to
        // applyAsync.
        if (zone.getServer() != null) {
            apply.applyAsync(zone.getServer().getId(), null, null, reason);
        }
    }

    public static DnsRecord record(DnsZone zone, String name, String type, String content, int ttl) {
        // Base record with no source or zweck. The name is resolved first, then the content: an @
        // target becomes the zone name and the target of name-valued types is made absolute.
        DnsRecord r = new DnsRecord();
        r.setZone(zone);
        // Name und Ziel werden absolut gespeichert, @ steht für den Zonennamen.
        r.setName(aufgeloesterName(zone, name));
        r.setType(type);
        // The order matters: @ is replaced before absolutesZiel, otherwise MX "10 @" would end up
        // as "10 @.".
        r.setContent(absolutesZiel(type, aufgeloesterInhalt(zone, type, content)));
        r.setTtl(ttl);
        return r;
    }

    /** Von Kastra geführter Record: quelle kastra + zweck, damit Folgeläufe ihn wiederfinden. */
    public static DnsRecord record(DnsZone zone, String name, String type, String content, int ttl, String zweck) {
        // Source kastra and the zweck are what setzeEinzeln, entferneZweck and the sync methods
        // search for.
        DnsRecord r = record(zone, name, type, content, ttl);
        r.setQuelle("kastra");
        r.setZweck(zweck);
        return r;
    }

    /** TXT muss in Anführungszeichen, lange Inhalte zudem in Stücke bis 255 Zeichen. */
    public static String txtStuecke(String inhalt) {
        // Null, empty or already quoted content comes back unchanged, so calling it twice does not
        // double the quotes.
        if (inhalt == null || inhalt.isEmpty() || inhalt.startsWith("\"")) {
            return inhalt;
        }
        if (inhalt.length() <= 255) {
            return "\"" + inhalt + "\"";
        }
        StringBuilder sb = new StringBuilder();
        // Example: 600 characters give three quoted pieces of 255, 255 and 90 characters,
        // separated by spaces.
        for (int i = 0; i < inhalt.length(); i += 255) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append('"').append(inhalt, i, Math.min(i + 255, inhalt.length())).append('"');
        }
        return sb.toString();
    }

    /** Typen, deren Inhalt auf einen Namen endet. */
    private static final Set<String> ZIEL_IST_NAME = Set.of("CNAME", "ALIAS", "NS", "PTR", "MX", "SRV");

    /** Macht den Namen absolut; {@code @} steht für den Zonennamen. */
    public static String aufgeloesterName(DnsZone zone, String name) {
        String value = name == null ? "" : name.trim();
        if (value.equals("@") && zone != null) {
            return canonical(zone.getName());
        }
        return canonical(value);
    }

    /** Ersetzt ein {@code @} als Ziel am Ende des Inhalts durch den Zonennamen. */
    public static String aufgeloesterInhalt(DnsZone zone, String type, String content) {
        // Only name-valued types are handled. The target is the part after the last whitespace,
        // e.g. MX "10 @" in zone example.org. becomes "10 example.org.".
        String value = content == null ? "" : content.trim();
        if (zone == null || value.isEmpty() || !zielIstName(type)) {
            return value;
        }
        int grenze = letzterTrenner(value);
        String ziel = value.substring(grenze + 1);
        if (!ziel.equals("@")) {
            return value;
        }
        return value.substring(0, grenze + 1) + canonical(zone.getName());
    }

    /** Macht den Zielnamen am Ende des Inhalts absolut, bei Typen, deren Ziel ein Name ist. */
    public static String absolutesZiel(String type, String content) {
        // Example: SRV "0 1 993 Mail.Example.org" becomes "0 1 993 mail.example.org."; a
        // single-token content such as a CNAME target is canonicalised whole, since letzterTrenner
        // returns -1.
        String value = content == null ? "" : content.trim();
        if (value.isEmpty() || !zielIstName(type)) {
            return value;
        }
        int grenze = letzterTrenner(value);
        String ziel = value.substring(grenze + 1);
        if (ziel.isEmpty()) {
            return value;
        }
        return value.substring(0, grenze + 1) + canonical(ziel);
    }

    private static boolean zielIstName(String type) {
        // The type is trimmed and upper-cased before the lookup, so "cname " counts as CNAME.
        return type != null && ZIEL_IST_NAME.contains(type.trim().toUpperCase());
    }

    private static int letzterTrenner(String value) {
        // Index of the last whitespace character, or -1, so substring(grenze + 1) is the whole
        // string when there is none.
        for (int i = value.length() - 1; i >= 0; i--) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static String trimDot(String name) {
        // Canonicalises first, so the result is also trimmed and lower-case: "Example.ORG." gives
        // "example.org".
        String value = canonical(name);
        return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }

    public static String canonical(String name) {
        // Lower-cases with the default locale. Null or blank input gives "" without a dot; any
        // other name gets a trailing dot only if it lacks one.
        String value = name == null ? "" : name.trim().toLowerCase();
        return value.isEmpty() || value.endsWith(".") ? value : value + ".";
    }
}
