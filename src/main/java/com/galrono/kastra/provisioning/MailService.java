/*
 * Enables and disables mail for a vhost's domain and keeps the related state in line: the
 * MailDomain record, its mail node, the DKIM key, the mail records in the DNS zone and the rollout
 * to the node. einschalten and ausschalten check the access scope, persist the MailDomain, let
 * DnsService edit the zone, record an audit entry and finally trigger an asynchronous rollout. The
 * user-facing messages collected along the way are returned in Ergebnis. DKIM keys are created on
 * the node through ruf, which runs an agent command synchronously and parses its JSON answer.
 * Static helpers choose a mail node, reduce DKIM records to plain TXT values and validate
 * forwarding targets; dnsHints lists the records a zone needs.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Maildomains: ein Vhost und das zugehörige Postfachpaket.
 *
 * <p>Beim Einschalten bekommt die Maildomain einen Mail-Node, ein DKIM-Schlüssel wird
 * erzeugt, und die Mail-Einträge der DNS-Zone werden gepflegt.
 *
 * <p>Im Modus {@code send_only} wird nur der Versand eingerichtet; der Empfang und damit
 * der MX bleiben beim bisherigen Anbieter.
 */
@Service
public class MailService {

    /**
     * The mapper is shared by all calls of ruf and is only used to read trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MailDomainRepository domains;
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final VhostAliasRepository vhostAliases;
    private final ApplyService apply;
    private final DnsService dns;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /** Maildomains verwalten heißt Domains verwalten — dieselbe Kundengrenze. */
    private final AccessScope scope;

    /** Höchstzahl der Ziele einer Weiterleitung. */
    private static final int MAX_ZIELE = 20;

    public MailService(MailDomainRepository domains,
                       ServerRepository servers,
                       VhostRepository vhosts,
                       VhostAliasRepository vhostAliases,
                       ApplyService apply,
                       DnsService dns,
                       AuditService audit,
                       CurrentUser currentUser,
                       AccessScope scope) {
        this.domains = domains;
        this.servers = servers;
        this.vhosts = vhosts;
        this.vhostAliases = vhostAliases;
        this.apply = apply;
        this.dns = dns;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    /**
     * Das Ergebnis eines Ein-/Ausschaltens, samt Meldungen.
     */
    public record Ergebnis(MailDomain domain, List<String> meldungen) {}

    /** Die Maildomain eines Vhosts, falls es eine gibt. */
    @Transactional(readOnly = true)
    public Optional<MailDomain> fuerVhost(Vhost v) {
        // Maildomains are looked up by the lowercased hostname, the same key that einschalten
        // stores as the name.
        return domains.findByName(v.getHostname().toLowerCase());
    }

    /**
     * Schaltet Mail für eine Domain ein.
     *
     * @param modus {@code full} (Empfang und Versand) oder {@code send_only}
     *              (der Empfang bleibt beim bisherigen Anbieter)
     */
    @Transactional
    public Ergebnis einschalten(Vhost v, String modus, Long serverId) {
        scope.require(v);
        String name = v.getHostname().toLowerCase();
        // A null or blank mode defaults to full. The value is only trimmed, not lowercased, so
        // "Full" or "SEND_ONLY" is rejected below.
        String mode = (modus == null || modus.isBlank()) ? "full" : modus.trim();
        if (!"full".equals(mode) && !"send_only".equals(mode)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Modus \"" + mode + "\" ist nicht bekannt.")
                    .hint("Möglich sind full (Empfang und Versand) und send_only "
                            + "(nur Versand, der Empfang bleibt beim bisherigen Anbieter).");
        }

        // An unsaved MailDomain stands for "none yet", and its null id is what marks it as new on
        // the next line.
        MailDomain md = domains.findByName(name).orElseGet(MailDomain::new);
        boolean neu = md.getId() == null;
        // An existing maildomain without a subscription also counts as foreign, so it is refused
        // instead of being adopted.
        if (!neu && (md.getSubscription() == null
                || !md.getSubscription().getId().equals(v.getSubscription().getId()))) {
            // Eine Maildomain, die zu einer anderen Subscription gehört, wird nicht
            // stillschweigend mitgenommen.
            throw KastraException.of(ErrorCode.CONFLICT,
                            "Die Maildomain " + name + " gehört zu einer anderen Subscription. "
                                    + "Es wurde nichts geändert.")
                    .hint("Ein Administrator muss die verwaiste Maildomain zuerst entfernen.");
        }
        if (neu) {
            md.setName(name);
            md.setSubscription(v.getSubscription());
        }
        md.setVhost(v);
        md.setMode(mode);
        md.setActive(true);
        // A node is chosen only once. Re-enabling keeps the existing node and ignores serverId.
        if (md.getServer() == null) {
            md.setServer(mailNodeFuer(v.getSubscription(), serverId));
        }
        // The record is saved before the DKIM and DNS steps so that it has an id for their audit
        // entries.
        md = domains.save(md);

        List<String> meldungen = new ArrayList<>();
        // A DKIM failure only adds a message and never stops the enabling.
        meldungen.addAll(dkimSicherstellen(md));
        // Die Mail-Einträge der Zone pflegen.
        meldungen.addAll(dns.mailEintraege(md, true));
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                neu ? "MAIL_DOMAIN_CREATE" : "MAIL_DOMAIN_ENABLE", "mail_domain",
                String.valueOf(md.getId()), "OK", name + " (" + mode + ")");
        // The rollout runs last and asynchronously, after the record, the zone and the audit entry
        // are in place.
        rollout(md, "Mail für " + name + " eingeschaltet");
        return new Ergebnis(md, meldungen);
    }

    /** Schaltet Mail ab. Die Postfächer und ihre Inhalte bleiben erhalten. */
    @Transactional
    public Ergebnis ausschalten(Vhost v) {
        scope.require(v);
        MailDomain md = domains.findByName(v.getHostname().toLowerCase())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Für diese Domain ist Mail nicht eingeschaltet."));
        // Über die Maildomain ein zweites Mal zu prüfen lohnt: Die Maildomain könnte einer
        // anderen Subscription gehören als der gerade aufgelöste Vhost.
        scope.require(md.getSubscription());
        // Zuerst die Zone berichtigen, dann erst der Node.
        List<String> meldungen = new ArrayList<>(dns.mailEintraege(md, false));
        // Only the active flag changes. The node, mode and DKIM fields stay on the record, so a
        // later einschalten reuses them.
        md.setActive(false);
        domains.save(md);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_DOMAIN_DISABLE", "mail_domain", String.valueOf(md.getId()), "OK", md.getName());
        rollout(md, "Mail für " + md.getName() + " ausgeschaltet");
        meldungen.add("Die Postfächer und ihre Inhalte bleiben erhalten.");
        return new Ergebnis(md, meldungen);
    }

    /**
     * Erzeugt einen DKIM-Schlüssel auf dem Node — wenn noch keiner existiert.
     *
     * <p>Scheitert das, wird es zur Meldung statt zur Ausnahme.
     */
    @Transactional
    public List<String> dkimSicherstellen(MailDomain md) {
        // A non-blank stored record means a key already exists, so the call does nothing and
        // returns no messages.
        if (md.getDkimRecord() != null && !md.getDkimRecord().isBlank()) return List.of();
        if (md.getServer() == null) {
            return List.of("Ohne Mail-Node entsteht kein DKIM-Schlüssel.");
        }
        try {
            // The node is asked for a key under this domain's own selector. Any KastraException
            // from the agent is caught below and turned into a message.
            JsonNode key = ruf(md.getServer().getId(), CommandType.COMMAND_DKIM_ROTATE,
                    Map.of("domain", md.getName(), "selector", md.getDkimSelector()));
            // Missing JSON fields read as empty strings. A reply without these fields therefore
            // stores blank values, and a later call tries again because the record is blank.
            md.setDkimPrivateKey(key.path("privateKey").asText());
            md.setDkimPublicKey(key.path("publicKey").asText());
            md.setDkimRecord(dkimWert(key.path("record").asText()));
            domains.save(md);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "DKIM_CREATE", "mail_domain", String.valueOf(md.getId()), "OK", md.getName());
            return List.of("Ein DKIM-Schlüssel wurde erzeugt.");
        } catch (KastraException e) {
            return List.of("Der DKIM-Schlüssel konnte nicht erzeugt werden: " + e.getMessage()
                    + " Er lässt sich unter Mail nachtragen.");
        }
    }

    /**
     * Erneuert den DKIM-Schlüssel. Bei einer aktiven Maildomain wird der neue Eintrag
     * gleich in die Zone geschrieben.
     */
    @Transactional
    public Map<String, Object> rotateDkim(MailDomain domain) {
        if (domain.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // Unlike in dkimSicherstellen, a failure here propagates as an exception before anything
        // is saved.
        JsonNode key = ruf(domain.getServer().getId(), CommandType.COMMAND_DKIM_ROTATE,
                Map.of("domain", domain.getName(), "selector", domain.getDkimSelector()));
        domain.setDkimPrivateKey(key.path("privateKey").asText());
        domain.setDkimPublicKey(key.path("publicKey").asText());
        domain.setDkimRecord(dkimWert(key.path("record").asText()));
        domains.save(domain);
        // Bei einer Domain im Mailbetrieb den neuen Eintrag sofort in die Zone tun.
        boolean zoneGepflegt = domain.isActive() && dns.dkimEintragen(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DKIM_ROTATE", "mail_domain", String.valueOf(domain.getId()), "OK",
                domain.getName());
        rollout(domain, "DKIM-Schlüssel für " + domain.getName() + " erneuert");

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("selector", domain.getDkimSelector());
        m.put("publicKey", domain.getDkimPublicKey());
        m.put("record", domain.getDkimRecord());
        // This is the full record name; for example, selector "s1" and domain "beispiel.de" give
        // "s1._domainkey.beispiel.de".
        m.put("recordName", domain.getDkimSelector() + "._domainkey." + domain.getName());
        m.put("zoneGepflegt", zoneGepflegt);
        return m;
    }

    /**
     * Der Mail-Node für eine Subscription.
     *
     * <p>Einen Node ausdrücklich wählen darf nur, wer alles sieht; sonst entscheidet
     * {@link #mailNodeWaehlen}.
     */
    public Server mailNodeFuer(Subscription sub, Long serverId) {
        // An explicit serverId from a user who does not see everything is ignored rather than
        // rejected.
        if (serverId != null && scope.seesEverything()) {
            return servers.findById(serverId)
                    .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        }
        // Falls back to the automatic choice among all servers. If sub is null, only the lowest-id
        // rule applies.
        return mailNodeWaehlen(servers.findAll(), sub == null ? null : sub.getServer())
                .orElseThrow(() -> KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                                "Es gibt keinen Node mit der Rolle mail.")
                        .hint("Gib einem Node die Rolle mail und richte den Mailserver "
                                + "mit packaging/install-mail.sh ein."));
    }

    /**
     * Bei wem seine Postfächer liegen.
     *
     * <p>Der Node der Subscription, sobald er die Rolle mail hat — sonst der Node mit der
     * kleinsten Id, der sie hat.
     */
    public static Optional<Server> mailNodeWaehlen(List<Server> nodes, Server nodeDerSubscription) {
        // The subscription's own node wins when it has the mail role, even if other mail nodes
        // have lower ids.
        if (nodeDerSubscription != null && hatMailRolle(nodeDerSubscription)) {
            return Optional.of(nodeDerSubscription);
        }
        // For example, if the subscription's node lacks the role and nodes 7 and 3 have it, node 3
        // is chosen. Nodes without an id sort last, and with no mail node at all the result is
        // empty.
        return nodes.stream().filter(MailService::hatMailRolle)
                .min(Comparator.comparing(Server::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    }

    private static boolean hatMailRolle(Server s) {
        // Null roles count as having no mail role.
        return s.getRoles() != null && s.getRoles().contains("mail");
    }

    /**
     * Ein Benutzer darf nur eine Maildomain für eine seiner Domains oder ihrer Aliase anlegen.
     *
     * <p>Wer alles sieht, darf immer.
     */
    public void requireEigenerName(String name) {
        if (scope.seesEverything()) return;
        // If a vhost with this hostname exists, its visibility alone decides, even when it is not
        // visible. Aliases are only consulted when no vhost has the name.
        boolean eigen = vhosts.findByHostname(name).map(scope::maySee)
                .orElseGet(() -> vhostAliases.findByName(name)
                        .map(a -> scope.maySee(a.getVhost())).orElse(false));
        if (!eigen) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Die Domain " + name + " gehört nicht zu diesem Konto. "
                                    + "Es wurde keine Maildomain angelegt.")
                    .hint("Lege zuerst die Domain an; die Maildomain folgt danach.");
        }
    }

    // --- DNS-Zone --------------------------------------------------------------------------

    /**
     * Was im DNS stehen muss, damit die Maildomain zustellt.
     *
     * <p>Im Modus {@code full} zeigt der MX auf diesen Node, und der SPF-Eintrag erlaubt nur
     * ihm den Versand. Im Modus {@code send_only} ändert sich nur der SPF-Eintrag (um den eigenen
     * Versandserver zu erlauben); der bestehende MX bleibt unangetastet.
     */
    public List<Map<String, String>> dnsHints(MailDomain domain) {
        List<Map<String, String>> out = new ArrayList<>();
        String host = domain.getServer() == null ? "mail.example" : DnsService.mailHost(domain);

        // send_only leaves the MX untouched and only suggests adding this node to the existing SPF
        // record.
        if (domain.isSendOnly()) {
            out.add(hint("MX", "@", "unverändert lassen",
                    "Im Modus send_only bleibt der Empfang beim bisherigen Anbieter. "
                            + "Ein MX auf " + host + " würde ihn umleiten."));
            out.add(hint("TXT", "@", "v=spf1 a:" + host + " include:… ~all",
                    "Den eigenen Versandserver zusätzlich aufnehmen, den bisherigen "
                            + "include nicht entfernen. Das Mechanismus-Wort ist a: und "
                            + "nicht include: — include erwartet eine Domain, die selbst "
                            + "SPF veröffentlicht, und das tut der Hostname des Mailservers "
                            + "in aller Regel nicht."));
        } else {
            out.add(hint("MX", "@", "10 " + host, "Der Empfang läuft über diesen Node."));
            out.add(hint("TXT", "@", "v=spf1 a:" + host + " ~all",
                    "Nur der eigene Mailserver darf versenden. Liegt die Zone bei Kastra, "
                            + "ist das schon eingetragen — ein vorhandener Eintrag wird dabei "
                            + "erweitert und nie ersetzt."));

            // Die Namen für Webmail und die Selbstkonfiguration der Mailprogramme zeigen auf
            // den Mail-Hostnamen des Nodes, sonst auf seinen Hostnamen.
            Server s = domain.getServer();
            // Falls back to the node's general hostname when no mail hostname is set.
            String mailHost = s == null ? host
                    : s.getMailHostname() != null && !s.getMailHostname().isBlank()
                      ? s.getMailHostname() : s.getHostname();
            out.add(hint("CNAME", "webmail", mailHost,
                    "Das Webmail dieser Domain unter eigenem Namen. Das Zertifikat holt "
                            + "Kastra, sobald der Name auf den Mailserver zeigt."));
            out.add(hint("CNAME", "autoconfig", mailHost,
                    "Damit Thunderbird die Einstellungen für IMAP und den Versand selbst findet."));
            out.add(hint("CNAME", "autodiscover", mailHost,
                    "Dasselbe für Outlook. Das Zertifikat für beide Namen holt Kastra, "
                            + "sobald sie auf den Mailserver zeigen."));
            out.add(hint("SRV", "_autodiscover._tcp", "0 1 443 " + mailHost,
                    "Für Outlook, wenn es autodiscover nicht direkt erreicht."));
            // RFC 6186: wie ein Mailprogramm diesen Server findet.
            out.add(hint("SRV", "_imaps._tcp", "0 1 993 " + mailHost,
                    "IMAP für Mailprogramme, die nach RFC 6186 suchen."));
            out.add(hint("SRV", "_submissions._tcp", "0 1 465 " + mailHost,
                    "Versand über SSL/TLS für dieselben Mailprogramme."));
            out.add(hint("SRV", "_submission._tcp", "0 1 587 " + mailHost,
                    "Versand über STARTTLS für dieselben Mailprogramme."));
        }
        // The DKIM record is listed in both modes, but only once a key exists.
        if (domain.getDkimRecord() != null && !domain.getDkimRecord().isBlank()) {
            // Stored records are already plain values, with no quotes, no parenthesis and no
            // leading name and TXT. dkimWert returns such a value unchanged, so applying it again
            // changes nothing.
            out.add(hint("TXT", domain.getDkimSelector() + "._domainkey",
                    dkimWert(domain.getDkimRecord()),
                    "Eigener Selector, damit sich der Versand nicht mit einem fremden "
                            + "Selector beißt."));
        }
        // DMARC is suggested in both modes, with reports going to the domain's own postmaster.
        out.add(hint("TXT", "_dmarc",
                "v=DMARC1; p=quarantine; rua=mailto:postmaster@" + domain.getName(),
                "Berichte über fehlgeschlagene Prüfungen."));
        return out;
    }

    /**
     * LinkedHashMap keeps the insertion order type, name, value, why when the map is iterated.
     */
    private static Map<String, String> hint(String type, String name, String value, String why) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("name", name);
        m.put("value", value);
        m.put("why", why);
        return m;
    }

    /**
     * Zieht aus dem DKIM-Eintrag des Agenten den reinen TXT-Wert: die Inhalte aller
     * Anführungszeichen zusammengesetzt, ohne Klammern, Namen und Typ.
     */
    public static String dkimWert(String roh) {
        // Null in gives null out, and an empty string comes back empty.
        if (roh == null) return null;
        String wert = roh.trim();
        // Example: in s1._domainkey IN TXT ( "v=DKIM1; k=rsa; " "p=ABC" ) the parenthesis comes
        // before the first quote, so reading starts after it. The quoted pieces are then joined to
        // "v=DKIM1; k=rsa; p=ABC".
        int klammer = wert.indexOf('(');
        int gans = wert.indexOf('"');
        // Steht eine öffnende Klammer vor dem ersten Anführungszeichen, erst dahinter weiterlesen.
        if (klammer >= 0 && (gans < 0 || klammer < gans)) {
            wert = wert.substring(klammer + 1);
            gans = wert.indexOf('"');
        }
        // Without quotes, a leading "name [IN] TXT " and any trailing spaces, parentheses and
        // semicolons are stripped. For example, "s1._domainkey IN TXT v=DKIM1; p=ABC;" gives
        // "v=DKIM1; p=ABC".
        if (gans < 0) {
            return wert.replaceFirst("^\\S+\\s+(IN\\s+)?TXT\\s+", "")
                    .replaceAll("[\\s);]+$", "").trim();
        }
        // Nur was in Anführungszeichen steht, gehört zum Wert.
        StringBuilder sb = new StringBuilder();
        boolean drin = false;
        for (int i = 0; i < wert.length(); i++) {
            char c = wert.charAt(i);
            // Each quote toggles between inside and outside. Text between the quoted strings, such
            // as spaces or the closing parenthesis, is dropped.
            if (c == '"') drin = !drin;
            else if (drin) sb.append(c);
        }
        return sb.toString().trim();
    }

    // --- Weiterleitungen -------------------------------------------------------------------

    /** Eine Zieladresse: lokaler Teil, @ und eine Domain aus Kleinbuchstaben, Ziffern und Bindestrichen. */
    private static final Pattern ADRESSE = Pattern.compile(
            "^[^@\\s,;]+@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$");

    /**
     * Macht aus den Zieleingaben eine kommagetrennte Liste: an Komma oder Semikolon geteilt,
     * kleingeschrieben, ohne doppelte Ziele.
     *
     * <p>Hart abweisend statt still reparierend: ungültige Ziele, gar kein Ziel oder mehr als
     * {@link #MAX_ZIELE} Ziele werden abgelehnt.
     */
    public static String pruefeZiele(List<String> ziele) {
        // The list keeps the order in which targets were first seen while dropping duplicates.
        List<String> sauber = new ArrayList<>();
        for (String z : (ziele == null ? List.<String>of() : ziele)) {
            // A null entry counts as empty. Several targets in one entry are split at commas and
            // semicolons.
            for (String teil : (z == null ? "" : z).split("[,;]")) {
                String wert = teil.trim().toLowerCase();
                if (wert.isEmpty()) continue;
                // Validation runs on the lowercased value and stops at the first bad target. The
                // domain needs at least one dot, so "name@localhost" is refused.
                if (!ADRESSE.matcher(wert).matches()) {
                    throw KastraException.of(ErrorCode.MAIL_ALIAS_ZIEL_UNGUELTIG)
                            .detail(wert)
                            .hint("Erwartet wird eine Adresse wie name@example.com.");
                }
                if (!sauber.contains(wert)) sauber.add(wert);
            }
        }
        if (sauber.isEmpty()) {
            throw KastraException.of(ErrorCode.MAIL_ALIAS_ZIEL_UNGUELTIG, "Eine Weiterleitung ohne Ziel ist keine. Es wurde nichts gespeichert.")
                    .hint("Trage mindestens eine Adresse ein.");
        }
        // The limit applies after duplicates are removed, so 21 entries with one duplicate pass as
        // 20.
        if (sauber.size() > MAX_ZIELE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Eine Weiterleitung nimmt höchstens " + MAX_ZIELE + " Ziele. Es wurde nichts gespeichert.")
                    .hint("Für größere Verteiler ist eine Mailingliste der richtige Weg.");
        }
        return String.join(",", sauber);
    }

    // --- intern ----------------------------------------------------------------------------

    /** Stößt das Ausrollen auf dem Mail-Node an, falls die Maildomain einen hat. */
    private void rollout(MailDomain md, String grund) {
        // Without a node there is nothing to roll out, so the call is skipped without a message.
        if (md.getServer() != null) {
            apply.applyAsync(md.getServer().getId(), null, null, grund);
        }
    }

    private JsonNode ruf(long serverId, CommandType type, Map<String, String> args) {
        // Runs the command synchronously with 120 as the time limit, the same argument that
        // MailRegelPruefung passes in seconds. Agent errors propagate as KastraException.
        String payload = apply.run(serverId, type, args, 120)
                .getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is read as an empty object, so callers get missing fields instead
            // of a parse error.
            return JSON.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // The unreadable payload is kept as the error's detail.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
    }
}
