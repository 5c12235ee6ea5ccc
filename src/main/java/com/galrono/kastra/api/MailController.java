/*
 * Serves the panel's mail settings at three levels: a node's mail server (spam thresholds, message
 * size, webmail PHP, on/off), a mail domain (mode, limits, spam lists, catch-all, DKIM) and the
 * accounts inside it (mailboxes, aliases, SMTP users). Writes follow one path: a require helper
 * loads the entity and checks the caller's scope, all input is validated before any setter runs,
 * then come the save, an audit record and a rollout of the node through apply.applyAsync.
 * Responses are LinkedHashMaps from the describe helpers, so keys keep their order and can be
 * extended. Where a synchronous node call must run outside a transaction, the transactional parts
 * are called through the self proxy.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailAlias;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SmtpUser;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.DnsBefundService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.MailBelegungService;
import com.galrono.kastra.provisioning.MailProfil;
import com.galrono.kastra.provisioning.MailRegelPruefung;
import com.galrono.kastra.provisioning.MailService;
import com.galrono.kastra.provisioning.MailStatistikService;
import com.galrono.kastra.provisioning.MailZertifikatAutomatik;
import com.galrono.kastra.provisioning.MailprogrammName;
import com.galrono.kastra.provisioning.MailserverName;
import com.galrono.kastra.provisioning.NodeRuntimes;
import com.galrono.kastra.provisioning.PostfachSelbstbedienung;
import com.galrono.kastra.provisioning.PostfachZweiFaktor;
import com.galrono.kastra.provisioning.SelbsteinrichtungZertifikate;
import com.galrono.kastra.provisioning.SpamAbsender;
import com.galrono.kastra.provisioning.WebmailNamen;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailAliasRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SmtpUserRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.MailPassword;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Mail domains, accounts, aliases, DKIM and mail-log for the panel frontend. */
@RestController
@RequestMapping("/api/v1/mail")
public class MailController {

    /**
     * Matches lowercase names only, so callers lowercase before matching. It needs one or more
     * labels of 1 to 63 letters, digits or inner hyphens, each followed by a dot, then an
     * alphabetic top-level label of 2 to 63 letters. "mail.example.com" matches; "localhost" (no
     * dot), "-x.com" and "example.c0m" do not.
     */
    private static final Pattern DOMAIN = Pattern.compile("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");
    /**
     * A local part is 1 to 64 characters from lowercase letters, digits and . _ % + -. It is used
     * for mailbox names, alias sources, SMTP usernames and the name part in pruefeAdresse and
     * pruefeAbsender. Uppercase input fails unless it was lowered first.
     */
    private static final Pattern LOCAL_PART = Pattern.compile("^[a-z0-9._%+-]{1,64}$");

    /**
     * Every lookup by id goes through one of the require helpers further down. That way the access
     * scope is checked before anything is returned or changed.
     */
    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final MailAliasRepository aliases;
    private final SmtpUserRepository smtpUsers;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    /**
     * Domain-level rules live in mailService: node choice (mailNodeFuer), the own-name check, DKIM
     * creation and rotation, DNS hints, and switching mail on or off through a vhost.
     */
    private final MailService mailService;
    private final DnsService dns;
    /**
     * Two ways to reach a node. applyAsync takes a node id and a reason text and is called after
     * saves. run sends a CommandType with string arguments and a fourth argument (120 or 90 here)
     * and returns a result whose payload bytes are read as UTF-8 JSON.
     */
    private final ApplyService apply;
    private final AuditService audit;
    /**
     * currentUser supplies the id (possibly null) and the name recorded in every audit entry.
     * scope gives the visibility filter for list and checks access to subscriptions and vhosts.
     */
    private final CurrentUser currentUser;
    private final AccessScope scope;
    // Selbstaufruf über den Proxy, damit die transaktionalen Teile getrennt von
    // den Aufrufen an den Node laufen.
    private final ObjectProvider<MailController> self;
    private final MailStatistikService mailStatistik;
    private final com.galrono.kastra.provisioning.MailZertifikatAutomatik zertifikatAutomatik;

    private final KastraProperties props;

    /**
     * This default ObjectMapper is created here, not injected. It is used only to parse node
     * payloads in call and ruf.
     */
    private final ObjectMapper json = new ObjectMapper();
    private final WebmailNamen webmailNamen;
    private final CertificateRepository certificates;
    private final PostfachSelbstbedienung selbstbedienung;
    private final PostfachZweiFaktor zweiFaktor;
    private final SelbsteinrichtungZertifikate selbsteinrichtung;
    private final DnsBefundService dnsBefunde;
    private final MailBelegungService mailBelegung;
    private final MailRegelPruefung regelPruefung;

    static final int NACHRICHT_MB_VORGABE = 50;
    static final int NACHRICHT_MB_HOECHSTENS = 100;
    private static final int MAX_ABSENDER = 50;

    /**
     * The beans come in by constructor injection. self arrives as an ObjectProvider, so the proxy
     * of this very bean is looked up only when used, not while the bean is still being created.
     */
    public MailController(MailDomainRepository domains, MailboxRepository mailboxes,
                          MailAliasRepository aliases, SmtpUserRepository smtpUsers,
                          SubscriptionRepository subscriptions, ServerRepository servers,
                          VhostRepository vhosts, MailService mailService,
                          DnsService dns, ApplyService apply, AuditService audit,
                          CurrentUser currentUser, AccessScope scope,
                          ObjectProvider<MailController> self,
                          MailStatistikService mailStatistik,
                          com.galrono.kastra.provisioning.MailZertifikatAutomatik zertifikatAutomatik,
                          KastraProperties props, WebmailNamen webmailNamen,
                          CertificateRepository certificates,
                          PostfachSelbstbedienung selbstbedienung,
                          PostfachZweiFaktor zweiFaktor,
                          SelbsteinrichtungZertifikate selbsteinrichtung,
                          DnsBefundService dnsBefunde,
                          MailBelegungService mailBelegung,
                          MailRegelPruefung regelPruefung) {
        this.self = self;
        this.regelPruefung = regelPruefung;
        this.dnsBefunde = dnsBefunde;
        this.mailBelegung = mailBelegung;
        this.selbsteinrichtung = selbsteinrichtung;
        this.selbstbedienung = selbstbedienung;
        this.zweiFaktor = zweiFaktor;
        this.webmailNamen = webmailNamen;
        this.certificates = certificates;
        this.mailStatistik = mailStatistik;
        this.zertifikatAutomatik = zertifikatAutomatik;
        this.props = props;
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.aliases = aliases;
        this.smtpUsers = smtpUsers;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.vhosts = vhosts;
        this.mailService = mailService;
        this.dns = dns;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    // ---- node level ------------------------------------------------------

    /** Mail status of one node — panel detail view. */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional(readOnly = true)
    @GetMapping("/nodes/{serverId}")
    public Map<String, Object> node(@PathVariable long serverId) {
        // Node-level reads are admin-only, and an unknown id gives NOT_FOUND. The same map is
        // returned by every node-level PUT, so the panel can refresh from the response.
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("hostname", server.getHostname());
        m.put("enabled", server.isMailEnabled());
        // A null or blank mail hostname means the mail server answers under the node's own
        // hostname. setNodeEnabled uses the same fallback when it compares names.
        m.put("mailHostname", server.getMailHostname() != null && !server.getMailHostname().isBlank()
            ? server.getMailHostname() : server.getHostname());
        // This is true only if the roles collection exists and contains the literal "mail". Null
        // roles give false rather than an exception.
        m.put("hasRole", server.getRoles() != null && server.getRoles().contains("mail"));
        // The list is loaded once and used twice: for the domain list and for the ceiling computed
        // by nachrichtObergrenzeMb.
        List<MailDomain> aufDemNode = domains.findByServerId(serverId);
        m.put("domains", aufDemNode.stream().map(MailController::describeDomain).toList());
        Map<String, Object> nachricht = new LinkedHashMap<>();
        nachricht.put("vorgabeMb", server.getMailNachrichtMaxMb());
        // vorgabeMb is the node default. obergrenzeMb is the largest limit any active domain
        // overrides it with: a default of 50 with active domains at 80 and 30 gives 80.
        nachricht.put("obergrenzeMb", nachrichtObergrenzeMb(server, aufDemNode));
        m.put("nachricht", nachricht);
        m.put("webmailPhpVersion", server.getWebmailPhpVersion());
        // Die auf dem Node installierten PHP-Fassungen.
        m.put("phpVersionen", NodeRuntimes.versionen(server, "RUNTIME_PHP"));
        Map<String, Object> spam = new LinkedHashMap<>();
        spam.put("greylist", server.getSpamGreylist());
        spam.put("junk", server.getSpamJunk());
        spam.put("reject", server.getSpamReject());
        m.put("spamfilter", spam);
        return m;
    }

    /**
     * All three values are optional in the JSON. A null threshold switches that stage off, except
     * junk, which setSpamfilter requires.
     */
    public record SpamfilterRequest(Double greylist, Double junk, Double reject) {}

    /** Die Punkteschwellen des Spamfilters des Nodes: ab wann vertagen, als Spam
     *  einsortieren, ablehnen. Ungültige Angaben lassen die Schwellen, wie sie waren. */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/nodes/{serverId}/spamfilter")
    public Map<String, Object> setSpamfilter(@PathVariable long serverId, @RequestBody SpamfilterRequest body) {
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // Each value is range-checked and rounded before the cross-checks, so the comparisons
        // below see rounded values. For example, junk 6.04 becomes 6.0, and a greylist of 6.0 is
        // then rejected.
        Double greylist = spamSchwelle(body.greylist(), "greylist");
        Double junk = spamSchwelle(body.junk(), "junk");
        Double reject = spamSchwelle(body.reject(), "reject");
        if (junk == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Ohne Schwelle für Spam gäbe es keinen Junk-Ordner. Die Schwellen bleiben, wie sie waren.")
                .hint("Üblich sind 6 Punkte.").field("junk", "Pflichtfeld");
        }
        // The thresholds must rise strictly: greylist below junk below reject. Greylist 4, junk 6
        // and reject 15 pass. Greylist 6 with junk 6 fails here, and reject 6 with junk 6 fails in
        // the next check.
        if (greylist != null && greylist >= junk) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Greylisting muss unter der Schwelle für Spam beginnen. Die Schwellen bleiben, wie sie waren.")
                .hint("Greylisting vertagt die Grenzfälle darunter; leer schaltet es ab.")
                .field("greylist", "kleiner als " + junk);
        }
        if (reject != null && reject <= junk) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Abgelehnt werden kann nur, was schon als Spam gilt. Die Schwellen bleiben, wie sie waren.")
                .hint("Die Ablehnung liegt über der Schwelle für Spam; leer lehnt nie ab.")
                .field("reject", "größer als " + junk);
        }
        // The setters run only after every check has passed, so a rejected request leaves all
        // three stored thresholds as they were.
        server.setSpamGreylist(greylist);
        server.setSpamJunk(junk);
        server.setSpamReject(reject);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_SPAMFILTER",
            "server", String.valueOf(serverId), "OK",
            "Greylisting " + (greylist == null ? "aus" : "ab " + greylist)
            + ", Spam ab " + junk + ", ablehnen " + (reject == null ? "nie" : "ab " + reject));
        // The node is rolled out with only a reason text. The response then re-reads the node
        // through node(), which sees the new values inside the same transaction.
        apply.applyAsync(serverId, null, null, "Schwellen des Spamfilters geändert");
        return node(serverId);
    }

    /** Eine Schwelle liegt über 0 bis 100 Punkte und wird auf eine Nachkommastelle
     *  gerundet; leer schaltet die Stufe ab. */
    private static Double spamSchwelle(Double wert, String feld) {
        // Null passes through unchanged and means this stage is off.
        if (wert == null) {
            return null;
        }
        // NaN is tested explicitly because every comparison with NaN is false, so it would
        // otherwise slip past both range checks.
        if (wert.isNaN() || wert <= 0 || wert > 100) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Eine Schwelle liegt zwischen 0 und 100 Punkten. Die Schwellen bleiben, wie sie waren.")
                .hint("Leer schaltet die Stufe ab.").field(feld, "über 0 bis 100");
        }
        // Math.round returns a long, and dividing by 10.0 gives back a double with one decimal.
        // 6.25 gives round(62.5) = 63, so 6.3; 5.04 gives 50, so 5.0.
        return Math.round(wert * 10) / 10.0;
    }

    /**
     * mb is an Integer, so a missing value can be told apart from a number and handled separately
     * by each endpoint.
     */
    public record NachrichtRequest(Integer mb) {}

    /** Die größte annehmbare Nachricht des Nodes, in MB. Jede Domain erbt sie,
     *  solange sie keine eigene setzt ({@link #setDomainNachrichtengroesse}). */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/nodes/{serverId}/nachrichtengroesse")
    public Map<String, Object> setNachrichtengroesse(@PathVariable long serverId,
                                                     @RequestBody NachrichtRequest body) {
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // Unlike a domain, the node cannot drop its limit. Null is refused, and the message quotes
        // the value that stays in force.
        if (body.mb() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Der Mailserver braucht eine Grenze für die größte Nachricht. Es gilt weiter "
                + server.getMailNachrichtMaxMb() + " MB.")
                .hint("Üblich sind 25 bis 50 MB.").field("mb", "Pflichtfeld");
        }
        // The old value is read for the audit text only after the 1 to 100 check has passed and
        // before the setter overwrites it.
        int mb = nachrichtMb(body.mb());
        int bisher = server.getMailNachrichtMaxMb();
        server.setMailNachrichtMaxMb(mb);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_NACHRICHTENGROESSE", "server", String.valueOf(serverId), "OK",
            "Größte Nachricht ohne eigene Grenze der Domain: " + bisher + " MB -> " + mb + " MB");
        apply.applyAsync(serverId, null, null, "Größte Nachricht auf " + mb + " MB gesetzt");
        return node(serverId);
    }

    /** Prüft eine Nachrichtengröße in ganzen Megabyte: 1 bis 100. */
    private static int nachrichtMb(int mb) {
        // The parameter is a primitive int, so callers unbox first. setNachrichtengroesse refuses
        // null before calling, and setDomainNachrichtengroesse only calls with non-null values.
        if (mb < 1 || mb > NACHRICHT_MB_HOECHSTENS) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Eine Nachricht darf zwischen 1 und 100 MB groß sein. Die Grenze bleibt, wie sie war.")
                .hint("Anhänge werden beim Versand um etwa ein Drittel größer: 50 MB fassen rund 36 MB an Anhängen.")
                .field("mb", "1 bis 100");
        }
        return mb;
    }

    /** Die größte Nachricht, die bei dieser Domain ankommt: die eigene Grenze,
     *  sonst die des Nodes, ohne Node 50 MB. */
    static int nachrichtMaxMb(MailDomain d) {
        // The fallback has three steps: the domain's own limit, else the node's, else 50 when the
        // domain has no node. A domain set to 20 on a node with 50 gives 20; a domain with null on
        // that node gives 50.
        return d.getNachrichtMaxMb() != null ? d.getNachrichtMaxMb()
            : d.getServer() == null ? NACHRICHT_MB_VORGABE : d.getServer().getMailNachrichtMaxMb();
    }

    /** Die größte Grenze auf dem Node: die Vorgabe des Nodes und die eigene Grenze
     *  jeder seiner aktiven Domains. */
    static int nachrichtObergrenzeMb(Server server, List<MailDomain> aufDemNode) {
        // The result starts from the node default and is raised by each active domain's override.
        // Inactive domains and domains without an override do not count, so the result is never
        // below the node default.
        int grenze = server.getMailNachrichtMaxMb();
        for (MailDomain d : aufDemNode) {
            if (d.isActive() && d.getNachrichtMaxMb() != null) {
                grenze = Math.max(grenze, d.getNachrichtMaxMb());
            }
        }
        return grenze;
    }

    public record WebmailRequest(String phpVersion) {}

    /** Setzt, unter welcher PHP-Fassung das Webmail des Nodes läuft. Leer bedeutet
     *  automatisch. Angenommen wird nur eine Fassung, die auf dem Node installiert ist. */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/nodes/{serverId}/webmail")
    public Map<String, Object> setWebmail(@PathVariable long serverId,
                                                  @RequestBody WebmailRequest body) {
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // Null and whitespace-only input both become the empty string. That means automatic and is
        // stored as null.
        String v = body.phpVersion() == null ? "" : body.phpVersion().trim();
        if (!v.isEmpty()) {
            // Only major.minor is accepted. "8.3" passes, while "8", "8.3.1" and "php8.3" fail
            // before the installed list is consulted.
            if (!v.matches("\\d+\\.\\d+")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Fassung muss als \"8.3\" angegeben werden. Das Webmail bleibt auf seiner bisherigen Fassung.")
                    .field("phpVersion", "z. B. 8.3");
            }
            // The value must match one of the node's installed PHP runtimes exactly, and the error
            // lists the versions that are available.
            List<String> vorhanden = NodeRuntimes.versionen(server, "RUNTIME_PHP");
            if (!vorhanden.contains(v)) {
                throw KastraException.of(ErrorCode.RUNTIME_NOT_INSTALLED,
                    "PHP " + v + " ist auf " + server.getHostname()
                    + " nicht installiert. Das Webmail bleibt auf seiner bisherigen Fassung.")
                    .hint("Spiele die Fassung unter Node › Laufzeiten ein oder wähle eine der vorhandenen: "
                        + String.join(", ", vorhanden) + ".");
            }
        }
        server.setWebmailPhpVersion(v.isEmpty() ? null : v);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_WEBMAIL_PHP",
            "server", String.valueOf(serverId), "OK",
            v.isEmpty() ? "PHP des Webmails: automatisch" : "PHP des Webmails: " + v);
        apply.applyAsync(serverId, null, null, v.isEmpty()
            ? "Webmail: PHP-Fassung automatisch" : "Webmail auf PHP " + v + " umgestellt");
        return node(serverId);
    }

    /**
     * enabled is a primitive boolean, so leaving it out of the JSON means false and switches mail
     * off.
     */
    public record NodeRequest(boolean enabled, String mailHostname) {}

    /** Switches mail on a node. Admin-only. A non-empty mail hostname is stored as
     *  the name of the node's mail server. */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/nodes/{serverId}/enabled")
    public Map<String, Object> setNodeEnabled(@PathVariable long serverId, @RequestBody NodeRequest body) {
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // An empty name keeps the current mail hostname; only a non-empty name is stored.
        String neu = body.mailHostname() == null ? "" : body.mailHostname().trim();
        // This is the name the mail server uses now, with the same hostname fallback as node().
        String bisher = server.getMailHostname() != null && !server.getMailHostname().isBlank()
            ? server.getMailHostname() : server.getHostname();
        // Ein neuer Name darf nicht der des Panels sein; der bisherige bleibt erlaubt.
        String panel = props.getWebauthn().getRpId();
        // Only a name that differs from the current one and equals the panel's WebAuthn
        // relying-party id is refused. All comparisons go through MailserverName.gleich.
        if (!neu.isEmpty() && !MailserverName.gleich(neu, bisher)
                && MailserverName.gleich(neu, panel)) {
            throw KastraException.of(ErrorCode.MAIL_NAME_WIE_PANEL,
                neu + " ist der Name des Panels. Der Mailserver meldet sich weiter als "
                + bisher + "; es wurde nichts gespeichert.")
                .hint("Wähle einen eigenen Namen, etwa " + MailserverName.vorschlag(panel) + ", "
                    + "und lass ihn öffentlich auf diesen Node zeigen. Panel und Mailserver "
                    + "legen ihr Zertifikat unter dem Namen ab, auf den es lautet — mit "
                    + "demselben Namen nähme jede Erneuerung des einen dem anderen seine "
                    + "weiteren Namen.")
                .field("mailHostname", "Nicht der Name des Panels");
        }
        // All checks run before any setter, so a refused name stores neither the name nor the
        // enabled flag.
        server.setMailEnabled(body.enabled());
        if (!neu.isEmpty()) {
            server.setMailHostname(neu);
        }
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            body.enabled() ? "MAIL_ENABLE" : "MAIL_DISABLE", "server", String.valueOf(serverId),
            "OK", server.getHostname());
        apply.applyAsync(serverId, null, null,
            body.enabled() ? "Mailserver aktiviert" : "Mailserver deaktiviert");
        // Nach dem Einschalten das Zertifikat des Mailservers anstoßen.
        if (body.enabled()) {
            // This runs only when enabling, after applyAsync has been called for the node.
            zertifikatAutomatik.nachEinschalten(serverId);
        }
        return node(serverId);
    }

    // ---- domains ---------------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping("/domains")
    public List<Map<String, Object>> list(@RequestParam(required = false) Long subscriptionId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        // The caller's view (admin flag, reseller id, customer id) goes to findSichtbar together
        // with the optional subscriptionId and a page built by VhostController.seite. Only that
        // page's content is described.
        AccessScope.Sicht sicht = scope.sicht();
        List<MailDomain> seite = domains.findSichtbar(subscriptionId, sicht.admin(),
                sicht.resellerId(), sicht.customerId(), VhostController.seite(page, size)).getContent();
        return lage(seite);
    }

    /** Beschreibt mehrere Maildomains mit je einer Abfrage für die DNS-Befunde und
     *  die wartenden Mails statt einer je Zeile. */
    private List<Map<String, Object>> lage(List<MailDomain> liste) {
        // There are two batched lookups for the whole page: DNS findings keyed by lowercased
        // domain name and waiting mail keyed by domain id. The loop must build its keys the same
        // way, hence toLowerCase on both sides.
        Map<String, DnsBefundService.MailDns> dnsLage = dnsBefunde.mailDns(
            liste.stream().map((MailDomain d) -> d.getName().toLowerCase()).toList());
        Map<Long, Integer> wartend = mailStatistik.wartendJeDomain(liste);
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDomain d : liste) {
            Map<String, Object> m = describeDomain(d);
            var dnsStand = dnsLage.get(d.getName().toLowerCase());
            // A domain missing from the DNS result counts as zero warnings and not checked. A
            // missing queue entry counts as zero waiting mails.
            m.put("dnsWarnungen", dnsStand == null ? 0 : dnsStand.warnungen());
            m.put("dnsGeprueft", dnsStand != null && dnsStand.geprueft());
            m.put("wartend", wartend.getOrDefault(d.getId(), 0));
            out.add(m);
        }
        return out;
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        MailDomain domain = require(id);
        // The detail view reuses lage for one domain, so it has the same DNS and queue fields as
        // the list. The map is a LinkedHashMap, so more keys can be added.
        Map<String, Object> m = lage(List.of(domain)).getFirst();
        // The child collections come sorted by local part, source and username from their
        // repository queries.
        m.put("mailboxes", mailboxes.findByMailDomainIdOrderByLocalPart(id).stream()
            .map(MailController::describeMailbox).toList());
        m.put("aliases", aliases.findByMailDomainIdOrderBySource(id).stream()
            .map(MailController::describeAlias).toList());
        m.put("smtpUsers", smtpUsers.findByMailDomainIdOrderByUsername(id).stream()
            .map(MailController::describeSmtpUser).toList());
        m.put("dnsHints", mailService.dnsHints(domain));
        m.put("webmail", webmailStand(domain));
        m.put("selbsteinrichtung", selbsteinrichtungStand(domain));
        m.put("mailHostname", mailHostname(domain));
        // This is null when the domain has no node; otherwise it is the SMTP name derived from
        // that node.
        m.put("mailserverName", domain.getServer() == null
            ? null : MailprogrammName.smtpName(domain.getServer()));
        return m;
    }

    /** Der Name des Mailservers dieser Domain. */
    private String mailHostname(MailDomain domain) {
        // The name is resolved from the certificates and the domain. mobileconfig treats a null or
        // blank result as having no mail server.
        return MailprogrammName.fuer(certificates, domain);
    }

    /** Das Mailkonfigurationsprofil für ein Postfach, auf den Namen des Mailservers
     *  der Domain ausgestellt. */
    @Transactional(readOnly = true)
    @GetMapping("/mailboxes/{mailboxId}/mobileconfig")
    public ResponseEntity<byte[]> mobileconfig(@PathVariable long mailboxId) {
        // requireMailbox checks access through the mailbox's subscription before anything about
        // the domain is read.
        Mailbox box = requireMailbox(mailboxId);
        MailDomain domain = box.getMailDomain();
        String server = mailHostname(domain);
        if (server == null || server.isBlank()) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                "Die Maildomain " + domain.getName() + " liegt auf keinem Node mit Mailserver. "
                + "Ein Profil hätte keinen Server; es wurde keines erzeugt.")
                .hint("Weise der Maildomain einen Node mit Mailserver zu.");
        }
        String adresse = box.getLocalPart() + "@" + domain.getName();
        // The profile is sent as a file download. Its name comes from MailProfil.dateiname, and
        // the body is the UTF-8 bytes of the generated profile text for this address and server
        // name.
        return ResponseEntity.ok()
            .header("Content-Disposition",
                "attachment; filename=\"" + MailProfil.dateiname(adresse) + "\"")
            .contentType(MediaType.parseMediaType("application/x-apple-aspen-config"))
            .body(MailProfil.mobileconfig(adresse, server).getBytes(StandardCharsets.UTF_8));
    }

    /** Der Stand des Webmails einer Domain: Name, wirksame Adresse und Zertifikat. */
    private Map<String, Object> webmailStand(MailDomain d) {
        Map<String, Object> m = new LinkedHashMap<>();
        // name is derived from the domain name alone. wirksam is the name actually in effect,
        // which may differ or be empty.
        String name = WebmailNamen.name(d.getName());
        // Der wirksame Name; leer, wenn keiner greift.
        String wirksam = webmailNamen.fuer(d);
        m.put("name", name);
        m.put("adresse", wirksam.isEmpty() ? null : "https://" + wirksam);
        // Belegt: Domain im Modus full und aktiv, aber ohne wirksamen Webmail-Namen.
        m.put("belegt", "full".equals(d.getMode()) && d.isActive() && wirksam.isEmpty());
        var cert = certificates.findByScopeAndMailDomainId("webmail", d.getId()).orElse(null);
        // A certificate counts as issued only if it has an expiry date and was either uploaded or
        // has a first SAN equal to the expected webmail name. A stored certificate for another
        // name yields null date and source but still passes its last error through.
        boolean ausgestellt = cert != null && cert.getNotAfter() != null
            && ("upload".equals(cert.getSource())
                || (cert.getSans().length > 0 && name.equals(cert.getSans()[0])));
        m.put("zertifikatBis", ausgestellt ? cert.getNotAfter() : null);
        m.put("zertifikatQuelle", ausgestellt ? cert.getSource() : null);
        m.put("zertifikatHinweis", cert == null ? null : cert.getLastError());
        return m;
    }

    /** Der Stand der Selbsteinrichtung einer Domain: ihre Namen und deren Zertifikat. */
    private Map<String, Object> selbsteinrichtungStand(MailDomain d) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> namen = selbsteinrichtung.namen(d);
        m.put("namen", namen);
        // The autoconfig certificate is looked up only when the domain has self-setup names. With
        // none, all certificate fields come out empty.
        var cert = namen.isEmpty() ? null
            : certificates.findByScopeAndMailDomainId("autoconfig", d.getId()).orElse(null);
        // Unlike webmailStand, the SANs are not compared with the names here. Any letsencrypt or
        // uploaded certificate with an expiry and at least one SAN counts, and its SANs are
        // reported as zertifikatFuer.
        boolean ausgestellt = cert != null && cert.getNotAfter() != null
            && ("letsencrypt".equals(cert.getSource()) || "upload".equals(cert.getSource()))
            && cert.getSans() != null && cert.getSans().length > 0;
        m.put("zertifikatFuer", ausgestellt ? List.of(cert.getSans()) : List.of());
        m.put("zertifikatBis", ausgestellt ? cert.getNotAfter() : null);
        m.put("zertifikatQuelle", ausgestellt ? cert.getSource() : null);
        m.put("zertifikatHinweis", cert == null ? null : cert.getLastError());
        return m;
    }

    /**
     * subscriptionId is a primitive long, so a missing value arrives as 0. mode, serverId and
     * rateLimitPerHour are optional.
     */
    public record DomainRequest(long subscriptionId, @NotBlank String name, String mode, Long serverId,
        Integer rateLimitPerHour) {}

    @Transactional
    @PostMapping("/domains")
    public Map<String, Object> create(@RequestBody DomainRequest body) {
        // The name is trimmed and lowercased first, so the duplicate check and the stored name use
        // the same form.
        String name = normalizeDomain(body.name());
        if (domains.findByName(name).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT, "Die Maildomain " + name + " gibt es bereits.");
        }
        // A missing or blank mode defaults to full. Anything other than full or send_only is
        // refused.
        String mode = body.mode() == null || body.mode().isBlank() ? "full" : body.mode().trim();
        if (!"full".equals(mode) && !"send_only".equals(mode)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Modus \"" + mode + "\" ist nicht bekannt.")
                .hint("Möglich sind full und send_only.");
        }
        Subscription sub = subscriptions.findById(body.subscriptionId()).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
        // Access to the target subscription is checked before the own-name rule and before the
        // node is chosen.
        scope.require(sub);
        mailService.requireEigenerName(name);
        // The node is picked by mailNodeFuer from the subscription and the optional serverId in
        // the request.
        Server node = mailService.mailNodeFuer(sub, body.serverId());

        MailDomain domain = new MailDomain();
        domain.setSubscription(sub);
        domain.setServer(node);
        domain.setName(name);
        domain.setMode(mode);
        // The vhost whose hostname equals the domain name is linked if one exists; otherwise the
        // domain has no vhost.
        vhosts.findByHostname(name).ifPresent(domain::setVhost);
        // A missing or negative limit leaves the entity's default unchanged instead of failing.
        if (body.rateLimitPerHour() != null && body.rateLimitPerHour() >= 0) {
            domain.setRateLimitPerHour(body.rateLimitPerHour());
        }
        // The domain is saved before DKIM and DNS so it has its id. Both later steps receive the
        // saved instance, not the unsaved one.
        domain = domains.save(domain);
        mailService.dkimSicherstellen(domain);
        // true creates the mail DNS records; delete calls the same method with false to remove
        // them.
        dns.mailEintraege(domain, true);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_CREATE",
            "mail_domain", String.valueOf(domain.getId()), "OK", name + " (" + mode + ")");
        rollout(domain, "Maildomain " + name + " angelegt");
        // The detail view comes from get, which re-checks access and adds mailboxes, aliases, SMTP
        // users and hints.
        return get(domain.getId());
    }

    public record ModeRequest(String mode) {}

    @Transactional
    @PutMapping("/domains/{id}/mode")
    public Map<String, Object> setMode(@PathVariable long id, @RequestBody ModeRequest body) {
        MailDomain domain = require(id);
        // Unlike create, a missing mode is not defaulted here. It becomes the empty string and is
        // refused.
        String mode = body.mode() == null ? "" : body.mode().trim();
        if (!"full".equals(mode) && !"send_only".equals(mode)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Modus \"" + mode + "\" ist nicht bekannt.")
                .hint("Möglich sind full und send_only.");
        }
        // send_only has no mailboxes — refuse instead of silently dropping accounts.
        if ("send_only".equals(mode) && !mailboxes.findByMailDomainIdOrderByLocalPart(id).isEmpty()) {
            // The check loads the domain's mailboxes and refuses if there is even one.
            throw KastraException.of(ErrorCode.CONFLICT, "Zu " + domain.getName()
                + " gibt es Postfächer. Der Modus send_only kennt keine; es wurde nichts geändert.")
                .hint("Entferne die Postfächer, bevor du auf send_only umstellst.");
        }
        domain.setMode(mode);
        domains.save(domain);
        // Die DNS-Einträge folgen dem neuen Modus.
        List<String> meldungen = dns.mailEintraege(domain, domain.isActive());
        // The messages returned by mailEintraege, which was called with the domain's active flag,
        // are appended to the audit text separated by spaces. With none, only the name and new
        // mode are recorded.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_MODE",
            "mail_domain", String.valueOf(id), "OK",
            domain.getName() + " -> " + mode
                + (meldungen.isEmpty() ? "" : "; " + String.join(" ", meldungen)));
        rollout(domain, "Modus von " + domain.getName() + " auf " + mode);
        return get(id);
    }

    public record RateLimitRequest(Integer proStunde) {}

    /** Versand-Grenze der Domain je Stunde. 0 oder leer heißt: keine Grenze. */
    @Transactional
    @PutMapping("/domains/{id}/rate-limit")
    public Map<String, Object> setRateLimit(@PathVariable long id, @RequestBody RateLimitRequest body) {
        MailDomain domain = require(id);
        // Null and 0 both mean no limit. A value of 500 stores 500 and is audited as 500/h.
        int wert = body.proStunde() == null ? 0 : body.proStunde();
        if (wert < 0 || wert > 1_000_000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Die Grenze liegt außerhalb des zulässigen Bereichs. Es wurde nichts geändert.")
                .hint("Zwischen 0 und 1.000.000 Mails je Stunde; 0 bedeutet keine Grenze.")
                .field("proStunde", "0 bis 1000000");
        }
        domain.setRateLimitPerHour(wert);
        domains.save(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_RATELIMIT",
            "mail_domain", String.valueOf(id), "OK",
            domain.getName() + " -> " + (wert == 0 ? "keine Grenze" : wert + "/h"));
        rollout(domain, "Versand-Grenze von " + domain.getName() + " geändert");
        return get(id);
    }

    /** Die größte annehmbare Nachricht an dieser Domain, in MB; leer nimmt die des
     *  Nodes wieder. */
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/domains/{id}/nachrichtengroesse")
    public Map<String, Object> setDomainNachrichtengroesse(@PathVariable long id,
                                                           @RequestBody NachrichtRequest body) {
        MailDomain domain = require(id);
        // Null clears the domain's own limit so it inherits again. Any other value goes through
        // the 1 to 100 MB check.
        Integer mb = body.mb() == null ? null : nachrichtMb(body.mb());
        domain.setNachrichtMaxMb(mb);
        domains.save(domain);
        // The audit text is built after the setter. With null, nachrichtMaxMb therefore already
        // falls through to the node's value, and the inherited size is what gets recorded.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_DOMAIN_NACHRICHTENGROESSE", "mail_domain", String.valueOf(id), "OK",
            domain.getName() + " -> " + (mb == null
                ? "Vorgabe des Mailservers (" + nachrichtMaxMb(domain) + " MB)"
                : mb + " MB"));
        rollout(domain, "Größte Nachricht von " + domain.getName() + " geändert");
        return get(id);
    }

    public record PasswortSelbstRequest(Boolean erlaubt) {}

    /** Freigabe des Selbstdienstes „Passwort vergessen" für die Postfächer der Domain. */
    @Transactional
    @PutMapping("/domains/{id}/passwort-selbst")
    public Map<String, Object> setPasswortSelbst(@PathVariable long id, @RequestBody PasswortSelbstRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Passwort vergessen setzt Postfächer voraus");
        // Only an explicit true enables the self-service; null or false turns it off. This change
        // is saved and audited, but no rollout follows.
        boolean erlaubt = Boolean.TRUE.equals(body.erlaubt());
        domain.setPasswortSelbst(erlaubt);
        domains.save(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_DOMAIN_PASSWORT_SELBST", "mail_domain", String.valueOf(id), "OK",
            domain.getName() + ": Passwort vergessen " + (erlaubt ? "an" : "aus"));
        return get(id);
    }

    public record AnmeldeHinweisRequest(Boolean an, Integer schwelle) {}

    /** Hinweis an die Inhaber bei Anmeldeversuchen, ab einer Schwelle von Versuchen.
     *  Fehlende Angaben lassen den bisherigen Wert stehen. */
    @Transactional
    @PutMapping("/domains/{id}/anmeldehinweis")
    public Map<String, Object> setAnmeldeHinweis(@PathVariable long id,
                                                 @RequestBody AnmeldeHinweisRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Der Hinweis an die Inhaber setzt Postfächer voraus");
        // The threshold is validated only when it is sent. 0 and 100001 are refused; 1 and 100000
        // pass.
        if (body.schwelle() != null && (body.schwelle() < 1 || body.schwelle() > 100_000)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Die Schwelle muss zwischen 1 und 100 000 Versuchen liegen. Es wurde nichts geändert.")
                .field("schwelle", "1 bis 100 000");
        }
        // Missing fields keep their stored values. For example, {an: null, schwelle: 20} keeps the
        // on/off state and sets the threshold to 20.
        boolean an = body.an() == null ? domain.isHinweisAnmeldeversuche() : body.an();
        int schwelle = body.schwelle() == null ? domain.getHinweisSchwelle() : body.schwelle();
        domain.setHinweisAnmeldeversuche(an);
        domain.setHinweisSchwelle(schwelle);
        domains.save(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_DOMAIN_ANMELDEHINWEIS", "mail_domain", String.valueOf(id), "OK",
            domain.getName() + ": Hinweis bei Anmeldeversuchen "
                + (an ? "an, ab " + schwelle : "aus"));
        return get(id);
    }

    public record ZweiFaktorRequest(String modus) {}

    /** Setzt den Modus des zweiten Faktors für die Postfächer der Domain. */
    @Transactional
    @PutMapping("/domains/{id}/zwei-faktor")
    public Map<String, Object> setZweiFaktor(@PathVariable long id, @RequestBody ZweiFaktorRequest body) {
        // Checking and storing the mode is left to PostfachZweiFaktor.modusSetzen. The response is
        // the detail view from get.
        zweiFaktor.modusSetzen(id, body.modus());
        return get(id);
    }

    public record CatchAllRequest(String target) {}

    @Transactional
    @PutMapping("/domains/{id}/catch-all")
    public Map<String, Object> setCatchAll(@PathVariable long id, @RequestBody CatchAllRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Ein Catch-All setzt Postfächer voraus");
        String roh = body.target() == null ? "" : body.target().trim();
        // Leer nimmt den Catch-All weg; sonst muss das Ziel eine gültige Adresse sein.
        String target = roh.isEmpty() ? null
            : pruefeAdresse(roh, "target");
        // A null target removes the catch-all. A non-null one is the trimmed, lowercased address
        // rebuilt by pruefeAdresse.
        domain.setCatchAllTarget(target);
        domains.save(domain);
        rollout(domain, "Catch-All von " + domain.getName() + " geändert");
        return get(id);
    }

    public record SpamRequest(Boolean imPosteingang, List<String> nie, List<String> immer) {}

    /** Regeln des Spamfilters der Domain: ob Spam im Posteingang bleibt, welche
     *  Absender nie und welche immer als Spam gelten. */
    @Transactional
    @PutMapping("/domains/{id}/spamfilter")
    public Map<String, Object> setDomainSpamfilter(@PathVariable long id, @RequestBody SpamRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Ein Spamfilter setzt Empfang voraus");
        // Both lists are normalised by SpamAbsender first, so the overlap check compares
        // normalised entries.
        List<String> nie = SpamAbsender.normalisiere(body.nie(), "nie");
        List<String> immer = SpamAbsender.normalisiere(body.immer(), "immer");
        // A sender on both lists is refused before anything is stored, and the first collision
        // found is named in the error.
        for (String a : nie) {
            if (immer.contains(a)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED, a + " steht auf beiden Listen. "
                    + "Der Spamfilter bleibt, wie er war.")
                    .hint("Ein Absender ist entweder nie oder immer Spam.").field("immer", a);
            }
        }
        // imPosteingang null counts as false, so spam goes to the junk folder unless true is sent.
        domain.setSpamImPosteingang(Boolean.TRUE.equals(body.imPosteingang()));
        domain.setSpamNie(nie.toArray(new String[0]));
        domain.setSpamImmer(immer.toArray(new String[0]));
        domains.save(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_SPAMFILTER",
            "mail_domain", String.valueOf(id), "OK", domain.getName() + ": "
            + (domain.isSpamImPosteingang() ? "Spam bleibt im Posteingang" : "Spam in den Junk-Ordner")
            + ", nie Spam " + nie.size() + ", immer Spam " + immer.size());
        rollout(domain, "Spamfilter von " + domain.getName() + " geändert");
        return get(id);
    }

    @Transactional
    @DeleteMapping("/domains/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        // The name and node are read first because the entity is deleted before the audit entry
        // and rollout use them.
        MailDomain domain = require(id);
        String name = domain.getName();
        Server node = domain.getServer();
        // DNS records are removed (false) while the domain row still exists, before it is deleted.
        dns.mailEintraege(domain, false);
        domains.delete(domain);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_DOMAIN_DELETE",
            "mail_domain", String.valueOf(id), "OK", name);
        // A domain without a node has nothing to roll out to.
        if (node != null) {
            apply.applyAsync(node.getId(), null, null, "Maildomain " + name + " entfernt");
        }
        return Map.of("status", "deleted", "id", id);
    }

    // ---- Mail über den Vhost ---------------------------------------------

    /** Der Mailstand der Domain eines Vhosts; ohne Maildomain nur Vhost und "aktiv" false. */
    @Transactional(readOnly = true)
    @GetMapping("/vhosts/{vhostId}")
    public Map<String, Object> fuerVhost(@PathVariable long vhostId) {
        Vhost v = vhostSichtbar(vhostId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        // The vhost and mail domain are matched by name, with the vhost hostname lowercased.
        MailDomain md = domains.findByName(v.getHostname().toLowerCase()).orElse(null);
        if (md == null) {
            m.put("aktiv", false);
            m.put("mailDomainId", null);
            return m;
        }
        // Den eigentlichen Zustand trägt get(id); der Vhost-seitige Name gewinnt.
        m.putAll(get(md.getId()));
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        m.put("mailDomainId", md.getId());
        m.put("aktiv", md.isActive());
        return m;
    }

    public record EinschaltenRequest(String mode, Long serverId) {}

    /** Schaltet die Mail-Funktion der Domain über ihren Vhost ein. */
    @Transactional
    @PostMapping("/vhosts/{vhostId}")
    public Map<String, Object> einschalten(@PathVariable long vhostId,
                                           @RequestBody(required = false) EinschaltenRequest body) {
        Vhost v = vhostSichtbar(vhostId);
        // The whole switch-on logic, including the mode and the node choice, lives in
        // MailService.einschalten. With no body, both are passed as null.
        MailService.Ergebnis e = mailService.einschalten(v,
            body == null ? null : body.mode(), body == null ? null : body.serverId());
        // The state is read again after the change, copied into a fresh map and extended with the
        // service's messages.
        Map<String, Object> m = new LinkedHashMap<>(fuerVhost(vhostId));
        m.put("meldungen", e.meldungen());
        return m;
    }

    /** Schaltet die Mail-Funktion der Domain über ihren Vhost ab. */
    @Transactional
    @DeleteMapping("/vhosts/{vhostId}")
    public Map<String, Object> ausschalten(@PathVariable long vhostId) {
        Vhost v = vhostSichtbar(vhostId);
        MailService.Ergebnis e = mailService.ausschalten(v);
        Map<String, Object> m = new LinkedHashMap<>(fuerVhost(vhostId));
        m.put("meldungen", e.meldungen());
        return m;
    }

    /** Den Vhost des Pfads anfassen darf nur, wer ihn im eigenen Zugriffsbereich hat. */
    private Vhost vhostSichtbar(long vhostId) {
        // An unknown vhost id gives NOT_FOUND before any access check.
        Vhost v = vhosts.findById(vhostId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        return v;
    }

    // ---- mailboxes -------------------------------------------------------

    public record MailboxRequest(@NotBlank String localPart, String password, Long quotaBytes,
        Boolean passwortWechseln) {}

    @Transactional
    @PostMapping("/domains/{id}/mailboxes")
    public Map<String, Object> createMailbox(@PathVariable long id, @RequestBody MailboxRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Postfächer gibt es nur im Modus full");
        // The name is lowercased before the duplicate check, so "Info" and "info" collide.
        String local = normalizeLocalPart(body.localPart());
        // The duplicate check loads all mailboxes of the domain and compares local parts in
        // memory.
        if (mailboxes.findByMailDomainIdOrderByLocalPart(id).stream()
            .anyMatch(m -> m.getLocalPart().equals(local))) {
            throw KastraException.of(ErrorCode.CONFLICT,
                "Das Postfach " + local + "@" + domain.getName() + " gibt es bereits.");
        }
        // At least ten chars as counted by String.length, which counts UTF-16 code units. A null
        // password is refused the same way.
        if (body.password() == null || body.password().length() < 10) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Passwort ist zu kurz. Es wurde nichts angelegt.")
                .hint("Mindestens zehn Zeichen.");
        }
        // Die Tarifgrenze erst, nachdem die Eingabe gestimmt hat.
        pruefeTarifgrenze(domain);
        Mailbox box = new Mailbox();
        box.setMailDomain(domain);
        box.setLocalPart(local);
        // Only the result of MailPassword.hash is set on the entity; the plain password is never
        // stored.
        box.setPasswordHash(MailPassword.hash(body.password()));
        box.setPasswortWechseln(Boolean.TRUE.equals(body.passwortWechseln()));
        // Without quotaBytes, the entity keeps its own default quota.
        if (body.quotaBytes() != null) {
            box.setQuotaBytes(pruefeQuota(body.quotaBytes()));
        }
        box = mailboxes.save(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_CREATE",
            "mail_domain", String.valueOf(id), "OK",
            local + "@" + domain.getName()
                + (box.isPasswortWechseln() ? ", Passwort vorläufig" : ""));
        rollout(domain, "Postfach " + local + "@" + domain.getName() + " angelegt");
        return describeMailbox(box);
    }

    /**
     * This record is shared by mailbox and SMTP-user password changes.
     */
    public record PasswordRequest(String password, Boolean passwortWechseln) {}

    @Transactional
    @PutMapping("/mailboxes/{mailboxId}/password")
    public Map<String, Object> setMailboxPassword(@PathVariable long mailboxId, @RequestBody PasswordRequest body) {
        Mailbox box = requireMailbox(mailboxId);
        // The same ten-character rule applies as at creation.
        if (body.password() == null || body.password().length() < 10) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Passwort ist zu kurz. Es wurde nichts geändert.")
                .hint("Mindestens zehn Zeichen.");
        }
        box.setPasswordHash(MailPassword.hash(body.password()));
        // Every password change sets passwortWechseln afresh. Unless true is sent, an earlier
        // temporary-password flag is cleared.
        box.setPasswortWechseln(Boolean.TRUE.equals(body.passwortWechseln()));
        mailboxes.save(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_PASSWORD",
            "mailbox", String.valueOf(mailboxId), "OK",
            box.getLocalPart() + "@" + box.getMailDomain().getName()
                + (box.isPasswortWechseln() ? ", vorläufig" : ""));
        rollout(box.getMailDomain(), "Passwort eines Postfachs geändert");
        return describeMailbox(box);
    }

    /** Setzt die Ersatzadresse eines Postfachs aus dem Panel. */
    public record ErsatzRequest(String ersatzAdresse) {}

    @PutMapping("/mailboxes/{mailboxId}/ersatzadresse")
    public Map<String, Object> setErsatzadresse(@PathVariable long mailboxId,
                                                @RequestBody ErsatzRequest body) {
        // Checking and storing are done by PostfachSelbstbedienung.ersatzImPanel. This method only
        // describes the mailbox that call returns.
        return describeMailbox(selbstbedienung.ersatzImPanel(mailboxId, body.ersatzAdresse()));
    }

    // ---- Sicherheit -------------------------------------------------------

    /** Der Sicherheitsstand des Postfachs: zweiter Faktor und App-Passwörter. */
    @GetMapping("/mailboxes/{mailboxId}/sicherheit")
    public Map<String, Object> sicherheit(@PathVariable long mailboxId) {
        // Both the content of the security view and the lookup of the mailbox are left to
        // PostfachZweiFaktor.
        return zweiFaktor.beschreibeImPanel(mailboxId);
    }

    /** Setzt den zweiten Faktor des Postfachs zurück. */
    @DeleteMapping("/mailboxes/{mailboxId}/zweiter-faktor")
    public Map<String, Object> zweiterFaktorZuruecksetzen(@PathVariable long mailboxId) {
        // After the reset, the current state is read back and returned.
        zweiFaktor.zuruecksetzenImPanel(mailboxId);
        return zweiFaktor.beschreibeImPanel(mailboxId);
    }

    /** Widerruft ein einzelnes App-Passwort des Postfachs. */
    @DeleteMapping("/mailboxes/{mailboxId}/app-passwoerter/{passwortId}")
    public Map<String, Object> appPasswortWiderrufen(@PathVariable long mailboxId,
                                                     @PathVariable long passwortId) {
        zweiFaktor.appPasswortWiderrufenImPanel(mailboxId, passwortId);
        return zweiFaktor.beschreibeImPanel(mailboxId);
    }

    public record QuotaRequest(Long quotaBytes) {}

    /** Setzt die Postfachgröße aus dem Panel; 0 nimmt die Grenze weg
     *  (s. {@link #pruefeQuota}). */
    @Transactional
    @PutMapping("/mailboxes/{mailboxId}/quota")
    public Map<String, Object> setMailboxQuota(@PathVariable long mailboxId, @RequestBody QuotaRequest body) {
        Mailbox box = requireMailbox(mailboxId);
        // Unlike creation, where a missing quota keeps the default, this endpoint requires a
        // value.
        if (body.quotaBytes() == null) {
            throw KastraException.of(ErrorCode.MAILBOX_QUOTA_INVALID,
                "Es wurde keine Größe angegeben. Es wurde nichts geändert.");
        }
        // The old value is kept for the audit text, which reads "1073741824 -> 0" when a 1 GiB
        // mailbox is made unlimited.
        long alt = box.getQuotaBytes();
        box.setQuotaBytes(pruefeQuota(body.quotaBytes()));
        mailboxes.save(box);
        String adresse = box.getLocalPart() + "@" + box.getMailDomain().getName();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_QUOTA",
            "mailbox", String.valueOf(mailboxId), "OK",
            adresse + ": " + alt + " -> " + box.getQuotaBytes());
        rollout(box.getMailDomain(), "Größe des Postfachs " + adresse + " geändert");
        return describeMailbox(box);
    }

    /**
     * Prüft eine Postfachgröße in Byte: 0 heißt unbegrenzt, sonst 1 MiB bis 1 TiB.
     */
    private static long pruefeQuota(long bytes) {
        // Negative values fail with the error code's default message.
        if (bytes < 0) {
            throw KastraException.of(ErrorCode.MAILBOX_QUOTA_INVALID)
                .hint("0 bedeutet unbegrenzt; darüber ist jede Größe bis 1 TiB möglich.");
        }
        // 1 TiB = 1024^4 = 1,099,511,627,776 bytes. The first factor is a long literal so the
        // product is computed in long and does not overflow int.
        long grenze = 1024L * 1024 * 1024 * 1024;
        if (bytes > grenze) {
            throw KastraException.of(ErrorCode.MAILBOX_QUOTA_INVALID,
                "Mehr als 1 TiB je Postfach nimmt Kastra nicht an. Es wurde nichts geändert.")
                .hint("Für solche Mengen ist ein Postfach der falsche Ort.");
        }
        // 1 MiB = 1,048,576 bytes, so anything from 1 to 1,048,575 fails while exactly 0 passes as
        // unlimited. Here 1024 * 1024 is int arithmetic, which fits.
        if (bytes > 0 && bytes < 1024 * 1024) {
            throw KastraException.of(ErrorCode.MAILBOX_QUOTA_INVALID,
                "Weniger als ein Megabyte ist kein brauchbares Postfach. Es wurde nichts geändert.")
                .hint("Nimm 0 für unbegrenzt.");
        }
        return bytes;
    }

    /**
     * Wirft, wenn der Tarif der Subscription keine weiteren Postfächer erlaubt;
     * eine Grenze von 0 oder weniger heißt unbegrenzt.
     */
    private void pruefeTarifgrenze(MailDomain domain) {
        Subscription sub = domain.getSubscription();
        Plan plan = sub == null ? null : sub.getPlan();
        // Without a plan, or with a limit of 0 or below, no count is made at all.
        if (plan == null || plan.getMaxMailboxes() <= 0) {
            return;
        }
        long vorhanden = 0;
        // Counts every mailbox across all domains of the subscription, with one repository query
        // per domain.
        for (MailDomain d : domains.findBySubscriptionId(sub.getId())) {
            vorhanden += mailboxes.findByMailDomainIdOrderByLocalPart(d.getId()).size();
        }
        // The new mailbox is not saved yet, hence >=. With a limit of 5, a count of 4 still passes
        // and a count of 5 is refused.
        if (vorhanden >= plan.getMaxMailboxes()) {
            throw KastraException.of(ErrorCode.MAILBOX_LIMIT_REACHED,
                "Der Tarif \"" + plan.getName() + "\" erlaubt höchstens "
                + plan.getMaxMailboxes() + " Postfächer. Es wurde keines angelegt.")
                .hint("Wechsle den Tarif oder lösche ein bestehendes Postfach.");
        }
    }

    /**
     * active is a primitive boolean, so leaving it out of the JSON switches the autoresponder off.
     */
    public record AutoresponderRequest(boolean active, String subject, String body) {}

    /**
     * Setzt die Abwesenheitsnachricht. Die Regeln des Postfachs werden vorher auf
     * dem Node geprüft, außerhalb einer Transaktion; gespeichert wird danach.
     */
    @PutMapping("/mailboxes/{mailboxId}/autoresponder")
    public Map<String, Object> setAutoresponder(@PathVariable long mailboxId,
                                                @RequestBody AutoresponderRequest body) {
        // The mailbox's current rules are read in a short read-only transaction through the self
        // proxy. The node check that follows then runs with no transaction open.
        RegelFrage frage = self.getObject().requireRegelFrage(mailboxId);
        // The stored Sieve script is checked together with the new autoresponder values. A present
        // result names what could not be checked; it is kept for the audit entry and the response
        // instead of stopping the save.
        String ungeprueft = regelPruefung.pruefen(frage.serverId(), frage.adresse(),
            frage.script(), body.active(), body.subject(), body.body()).orElse(null);
        // Saving goes through the proxy again so autoresponderSpeichern runs in its own
        // transaction.
        return self.getObject().autoresponderSpeichern(mailboxId, body, ungeprueft);
    }

    /** Speichert die Abwesenheitsnachricht in eigener Transaktion. */
    @Transactional
    public Map<String, Object> autoresponderSpeichern(long mailboxId, AutoresponderRequest body,
                                                      String ungeprueft) {
        // This method is public so the proxy can call it. The mailbox is loaded afresh with its
        // access check rather than reused from the earlier read-only transaction.
        Mailbox box = requireMailbox(mailboxId);
        box.setAutoresponderActive(body.active());
        box.setAutoresponderSubject(body.subject());
        box.setAutoresponderBody(body.body());
        mailboxes.save(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAILBOX_AUTORESPONDER", "mailbox", String.valueOf(mailboxId), "OK",
            box.getLocalPart() + "@" + box.getMailDomain().getName()
                + (body.active() ? " eingeschaltet" : " ausgeschaltet")
                + ungeprueftZusatz(ungeprueft));
        rollout(box.getMailDomain(), "Abwesenheitsnachricht geändert");
        return mitPruefung(describeMailbox(box), ungeprueft);
    }

    /** Was die Prüfung der Regeln vom Postfach braucht. */
    public record RegelFrage(Long serverId, String adresse, String script,
                             boolean abwesenheit, String betreff, String text) {}

    /** Liest, was zu prüfen ist. Hat die Domain keinen Node, wird einer gewählt. */
    @Transactional(readOnly = true)
    public RegelFrage requireRegelFrage(long mailboxId) {
        Mailbox box = requireMailbox(mailboxId);
        MailDomain domain = box.getMailDomain();
        Server server = domain.getServer();
        if (server == null) {
            // When the domain has no node, one is chosen from all servers, with the subscription's
            // server (or null) as the second argument. If none is found, serverId is null.
            server = MailService.mailNodeWaehlen(servers.findAll(),
                domain.getSubscription() == null ? null : domain.getSubscription().getServer())
                .orElse(null);
        }
        // The record carries plain values only: the full address, the stored script and the stored
        // autoresponder fields, so no entity leaves the read-only transaction.
        return new RegelFrage(server == null ? null : server.getId(),
            box.getLocalPart() + "@" + domain.getName(),
            box.getSieveScript(), box.isAutoresponderActive(),
            box.getAutoresponderSubject(), box.getAutoresponderBody());
    }

    private static String ungeprueftZusatz(String ungeprueft) {
        // This is empty when everything was checked, so audit texts only grow when something could
        // not be.
        return ungeprueft == null ? "" : ", ungeprüft: " + ungeprueft;
    }

    /** Vermerkt in der Antwort, was nicht geprüft werden konnte. */
    private static Map<String, Object> mitPruefung(Map<String, Object> antwort, String ungeprueft) {
        // The key regelnUngeprueft is present only when there is something to report.
        if (ungeprueft != null) {
            antwort.put("regelnUngeprueft", ungeprueft);
        }
        return antwort;
    }

    public record SieveRequest(String script) {}

    /** Sets the Sieve rules of one mailbox; empty removes them. Rolls out to the node. */
    @PutMapping("/mailboxes/{mailboxId}/sieve")
    public Map<String, Object> setSieve(@PathVariable long mailboxId, @RequestBody SieveRequest body) {
        // The mailbox is loaded and access checked before the script is looked at, so an unknown
        // id fails with NOT_FOUND first.
        RegelFrage frage = self.getObject().requireRegelFrage(mailboxId);
        // Null and whitespace-only scripts become empty. An empty script is later stored as null,
        // which removes the rules.
        String script = body.script() == null ? "" : body.script().strip();
        // The limit counts chars after strip: 64000 passes and 64001 fails.
        if (script.length() > 64000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Regelwerk ist zu groß. Es wurde nichts geändert.")
                .hint("Höchstens 64.000 Zeichen.");
        }
        // Der Marker gehört den generierten Dateien.
        if (script.contains("MANAGED BY KASTRA")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Das Regelwerk enthält den Marker generierter Dateien. Es wurde nichts geändert.")
                .hint("Der Marker wird beim Ausrollen selbst gesetzt und darf im eigenen Teil nicht vorkommen.");
        }
        // The new script is checked together with the stored autoresponder, the reverse of
        // setAutoresponder. The node thus sees the combination that will be in force.
        String ungeprueft = regelPruefung.pruefen(frage.serverId(), frage.adresse(),
            script, frage.abwesenheit(), frage.betreff(), frage.text()).orElse(null);
        return self.getObject().sieveSpeichern(mailboxId, script, ungeprueft);
    }

    @Transactional
    public Map<String, Object> sieveSpeichern(long mailboxId, String script, String ungeprueft) {
        Mailbox box = requireMailbox(mailboxId);
        // An empty script is stored as null. The audit then says it was cleared; otherwise it
        // records the script's line count.
        box.setSieveScript(script.isEmpty() ? null : script);
        mailboxes.save(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_SIEVE",
            "mailbox", String.valueOf(mailboxId), "OK",
            box.getLocalPart() + "@" + box.getMailDomain().getName()
                + (script.isEmpty() ? " geleert" : " mit " + script.lines().count() + " Zeilen")
                + ungeprueftZusatz(ungeprueft));
        rollout(box.getMailDomain(), "Sieve-Regeln geändert");
        return mitPruefung(describeMailbox(box), ungeprueft);
    }

    @Transactional
    @DeleteMapping("/mailboxes/{mailboxId}")
    public Map<String, Object> deleteMailbox(@PathVariable long mailboxId) {
        Mailbox box = requireMailbox(mailboxId);
        MailDomain domain = box.getMailDomain();
        String address = box.getLocalPart() + "@" + domain.getName();
        // Only the database row is removed; the response note states that the stored mail stays on
        // the node.
        mailboxes.delete(box);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_DELETE",
            "mailbox", String.valueOf(mailboxId), "OK", address);
        rollout(domain, "Postfach " + address + " entfernt");
        return Map.of("status", "deleted", "id", mailboxId,
            "note", "Die Mail im Postfach bleibt auf dem Node liegen.");
    }

    // ---- aliases / forwards ----------------------------------------------

    public record AliasRequest(@NotBlank String source, List<String> ziele, Boolean aktiv) {}

    @Transactional
    @PostMapping("/domains/{id}/aliases")
    public Map<String, Object> createAlias(@PathVariable long id, @RequestBody AliasRequest body) {
        MailDomain domain = require(id);
        requireFullMode(domain, "Weiterleitungen gibt es nur im Modus full");
        // Accepts "name" or "name@thisdomain" and returns only the local part, which is what gets
        // stored as the source.
        String quelle = pruefeQuelle(body.source(), domain);
        // The destinations are checked by MailService.pruefeZiele, which returns the single string
        // stored on the alias.
        String ziele = MailService.pruefeZiele(body.ziele());
        MailAlias alias = new MailAlias();
        alias.setMailDomain(domain);
        alias.setSource(quelle);
        alias.setDestination(ziele);
        // A new alias is active unless aktiv is explicitly false.
        alias.setActive(body.aktiv() == null || body.aktiv());
        alias = aliases.save(alias);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ALIAS_CREATE",
            "mail_domain", String.valueOf(id), "OK", quelle + "@" + domain.getName() + " -> " + ziele);
        rollout(domain, "Weiterleitung " + alias.getSource() + " angelegt");
        return describeAlias(alias);
    }

    /** Change the destinations and/or the active flag of an existing alias. */
    @Transactional
    @PutMapping("/aliases/{aliasId}")
    public Map<String, Object> updateAlias(@PathVariable long aliasId, @RequestBody AliasRequest body) {
        MailAlias alias = requireAlias(aliasId);
        MailDomain domain = alias.getMailDomain();
        // The state before the change, with " (aus)" for an inactive alias, is captured for the
        // audit line before anything is modified.
        String vorher = alias.getDestination() + (alias.isActive() ? "" : " (aus)");
        // This is a partial update. Null or empty ziele keeps the destinations and null aktiv
        // keeps the flag; the source is never changed here.
        if (body.ziele() != null && !body.ziele().isEmpty()) {
            alias.setDestination(MailService.pruefeZiele(body.ziele()));
        }
        if (body.aktiv() != null) {
            alias.setActive(body.aktiv());
        }
        aliases.save(alias);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ALIAS_UPDATE",
            "mail_alias", String.valueOf(aliasId), "OK",
            alias.getSource() + ": " + vorher + " -> "
                + alias.getDestination() + (alias.isActive() ? "" : " (aus)"));
        rollout(domain, "Weiterleitung " + alias.getSource() + " geändert");
        return describeAlias(alias);
    }

    /** Remove an alias. */
    @Transactional
    @DeleteMapping("/aliases/{aliasId}")
    public Map<String, Object> deleteAlias(@PathVariable long aliasId) {
        MailAlias alias = requireAlias(aliasId);
        MailDomain domain = alias.getMailDomain();
        String beschreibung = alias.getSource() + " -> " + alias.getDestination();
        aliases.delete(alias);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAIL_ALIAS_DELETE",
            "mail_alias", String.valueOf(aliasId), "OK", beschreibung);
        rollout(domain, "Weiterleitung entfernt");
        return Map.of("status", "deleted", "id", aliasId);
    }

    private MailAlias requireAlias(long aliasId) {
        MailAlias alias = aliases.findById(aliasId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diese Weiterleitung gibt es nicht."));
        MailDomain domain = alias.getMailDomain();
        // Access is decided by the subscription of the alias's domain. A missing domain passes
        // null to scope.require.
        scope.require(domain == null ? null : domain.getSubscription());
        return alias;
    }

    // ---- outbound SMTP users (multi-user relay) --------------------------

    /** Ein Versandzugang der Domain, ohne Postfach. */
    public record SmtpUserRequest(@NotBlank String username, String password,
        List<String> allowedSenders) {}

    @Transactional
    @PostMapping("/domains/{id}/smtp-users")
    public Map<String, Object> createSmtpUser(@PathVariable long id, @RequestBody SmtpUserRequest body) {
        MailDomain domain = require(id);
        // accept "billing" or "billing@acme.example" — both end up as the full login
        String roh = body.username() == null ? "" : body.username().trim().toLowerCase();
        int at = roh.indexOf('@');
        String local = at < 0 ? roh : roh.substring(0, at);
        if (at >= 0 && !roh.substring(at + 1).equals(domain.getName())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Ein Versandzugang gehört zu " + domain.getName() + ". Es wurde nichts angelegt.")
                .hint("Trage den Namen ohne fremde Domain ein.").field("username", roh);
        }
        String username = normalizeLocalPart(local) + "@" + domain.getName();
        if (smtpUsers.findByUsername(username).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT, "Den Versandzugang " + username + " gibt es bereits.");
        }
        if (body.password() == null || body.password().length() < 10) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Passwort ist zu kurz. Es wurde nichts angelegt.")
                .hint("Mindestens zehn Zeichen.");
        }
        SmtpUser user = new SmtpUser();
        user.setMailDomain(domain);
        user.setUsername(username);
        user.setPasswordHash(MailPassword.hash(body.password()));
        // Allowed senders are checked, lowercased and de-duplicated by pruefeAbsender before being
        // stored as an array. There is no full-mode check, so send_only domains can have SMTP
        // users.
        user.setAllowedSenders(pruefeAbsender(body.allowedSenders(), domain).toArray(String[]::new));
        user = smtpUsers.save(user);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_CREATE",
            "mail_domain", String.valueOf(id), "OK", username);
        rollout(domain, "Versandzugang " + username + " angelegt");
        return describeSmtpUser(user);
    }

    @Transactional
    @PutMapping("/smtp-users/{userId}/password")
    public Map<String, Object> setSmtpUserPassword(@PathVariable long userId, @RequestBody PasswordRequest body) {
        SmtpUser user = requireSmtpUser(userId);
        // The same ten-character rule applies. The passwortWechseln field of the shared
        // PasswordRequest is not read for SMTP users.
        if (body.password() == null || body.password().length() < 10) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Passwort ist zu kurz. Es wurde nichts geändert.")
                .hint("Mindestens zehn Zeichen.");
        }
        user.setPasswordHash(MailPassword.hash(body.password()));
        smtpUsers.save(user);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_PASSWORD",
            "smtp_user", String.valueOf(userId), "OK", user.getUsername());
        rollout(user.getMailDomain(), "Passwort eines Versandzugangs geändert");
        return describeSmtpUser(user);
    }

    @Transactional
    @DeleteMapping("/smtp-users/{userId}")
    public Map<String, Object> deleteSmtpUser(@PathVariable long userId) {
        SmtpUser user = requireSmtpUser(userId);
        MailDomain domain = user.getMailDomain();
        String username = user.getUsername();
        smtpUsers.delete(user);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SMTP_USER_DELETE",
            "smtp_user", String.valueOf(userId), "OK", username);
        rollout(domain, "Versandzugang " + username + " entfernt");
        return Map.of("status", "deleted", "id", userId);
    }

    private SmtpUser requireSmtpUser(long userId) {
        SmtpUser user = smtpUsers.findById(userId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diesen Versandzugang gibt es nicht."));
        MailDomain domain = user.getMailDomain();
        // Access follows the subscription of the user's domain, as for aliases.
        scope.require(domain == null ? null : domain.getSubscription());
        return user;
    }

    // ---- DKIM ------------------------------------------------------------

    /** Erneuert den DKIM-Schlüssel der Domain. */
    @Transactional
    @PostMapping("/domains/{id}/dkim/rotate")
    public Map<String, Object> rotateDkim(@PathVariable long id) {
        MailDomain domain = require(id);
        // Key rotation and the response map are produced entirely by MailService.rotateDkim.
        return mailService.rotateDkim(domain);
    }

    // ---- Speicherbelegung je Postfach --------------------------------------

    /** Misst die Belegung der Postfächer des Nodes nach; liefert die Zahl der Postfächer. */
    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/nodes/{serverId}/belegung")
    public Map<String, Object> belegungMessen(@PathVariable long serverId) {
        // The measured mailbox count is returned under the key postfaecher.
        return Map.of("postfaecher", mailBelegung.messen(serverId));
    }

    // ---- mail log (node queue + per-domain log) --------------------------

    @PreAuthorize("hasRole('ADMIN')")
    @Transactional(readOnly = true)
    @GetMapping("/nodes/{serverId}/queue")
    public List<Map<String, Object>> queue(@PathVariable long serverId) {
        // This is a synchronous node call with no arguments. An empty payload becomes "{}", which
        // has no elements, so the list is then empty.
        JsonNode node = call(serverId, CommandType.COMMAND_MAIL_QUEUE, Map.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode e : node) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Missing fields fall back to Jackson's path defaults: empty text, 0 for size and
            // false for held.
            m.put("id", e.path("id").asText());
            m.put("size", e.path("size").asLong());
            m.put("arrivedAt", e.path("arrivedAt").asText());
            m.put("sender", e.path("sender").asText());
            List<String> recipients = new ArrayList<>();
            e.path("recipients").forEach(r -> recipients.add(r.asText()));
            m.put("recipients", recipients);
            m.put("reason", e.path("reason").asText());
            m.put("held", e.path("held").asBoolean(false));
            out.add(m);
        }
        return out;
    }

    /** Eine Aktion auf der Warteschlange des Nodes: hold, release, delete oder flush. */
    public record QueueActionRequest(String action, String id, List<String> ids, Boolean alle) {}

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/nodes/{serverId}/queue/action")
    public Map<String, Object> queueAction(@PathVariable long serverId,
                                           @RequestBody QueueActionRequest body) {
        // The action is trimmed but case-sensitive: "flush" passes and "Flush" does not.
        String action = body.action() == null ? "" : body.action().trim();
        if (!List.of("hold", "release", "delete", "flush").contains(action)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Die Aktion \"" + action + "\" ist nicht bekannt. Es wurde nichts geändert.")
                .hint("Möglich sind hold, release, delete und flush.");
        }
        boolean alle = Boolean.TRUE.equals(body.alle());
        String einzeln = body.id() == null ? "" : body.id().trim();
        // flush ohne Auswahl (oder mit "ALL") wirkt auf die ganze Warteschlange.
        boolean alleErzwingen = "flush".equals(action) && !alle
            && (einzeln.isEmpty() || "ALL".equals(einzeln))
            && (body.ids() == null || body.ids().isEmpty());
        // For a flush with no selection (no id or the literal ALL, no ids, alle not set), nothing
        // is validated and an empty id list is sent. Every other case goes through auswahlPruefen,
        // which turns id, ids and alle into the queue ids.
        List<String> kennungen = alleErzwingen
            ? List.of()
            : MailStatistikService.auswahlPruefen(einzeln, body.ids(), alle);
        // The ids are joined with commas, and alle is sent as the text true or false.
        JsonNode antwort = call(serverId, CommandType.COMMAND_MAIL_QUEUE_ACTION,
            Map.of("action", action, "ids", String.join(",", kennungen),
                   "alle", String.valueOf(alle)));
        Map<String, Object> ergebnis = MailStatistikService.aktionsErgebnis(action, antwort);
        // The audit action is built from the action, such as MAIL_QUEUE_FLUSH. A flush without a
        // selection is recorded as acting on all.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_QUEUE_" + action.toUpperCase(), "server", String.valueOf(serverId), "OK",
            MailStatistikService.auditDetail("Node " + serverId, alle || alleErzwingen, ergebnis));
        // The statistics service is notified only after the node has answered and the audit record
        // is written.
        mailStatistik.nachAktion(serverId);
        return ergebnis;
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{id}/log")
    public List<Map<String, Object>> domainLog(@PathVariable long id,
                                               @RequestParam(defaultValue = "300") int lines,
                                               @RequestParam(required = false) String filter) {
        MailDomain domain = require(id);
        // Without an assigned node, the log is read from the node that mailNodeFuer picks for the
        // subscription.
        Server server = domain.getServer() != null ? domain.getServer()
            : mailService.mailNodeFuer(domain.getSubscription(), null);
        // lines is clamped to 10..5000: 3 becomes 10, 9000 becomes 5000, and the default 300
        // stays. A missing filter is sent as empty text.
        JsonNode node = call(server.getId(), CommandType.COMMAND_MAIL_LOG,
            Map.of("domain", domain.getName(),
                "lines", String.valueOf(Math.min(Math.max(lines, 10), 5000)),
                "filter", filter == null ? "" : filter));
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode e : node) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Entries without a severity are reported as SEVERITY_INFO.
            m.put("severity", e.path("severity").asText("SEVERITY_INFO"));
            m.put("text", e.path("text").asText());
            out.add(m);
        }
        return out;
    }

    // ---- Mailstatistik ------------------------------------------------------

    /** Die Statistik einer Domain über heute, 7 und 30 Tage; zone: die Zeitzone des Aufrufers. */
    @GetMapping("/domains/{id}/statistik")
    public Map<String, Object> statistik(@PathVariable long id, @RequestParam(required = false) ZoneId zone) {
        return aufgefrischt(nodeDerDomain(id), () -> mailStatistik.fuerDomain(id, zone(zone)));
    }

    /** Die Sendungen einer Domain, gefiltert und in Seiten. */
    @GetMapping("/domains/{id}/sendungen")
    public Map<String, Object> sendungen(@PathVariable long id, @RequestParam(required = false) String zeitraum,
                                         @RequestParam(required = false) String status,
                                         @RequestParam(required = false) String richtung,
                                         @RequestParam(required = false) String adresse,
                                         @RequestParam(defaultValue = "false") boolean wartend,
                                         @RequestParam(defaultValue = "0") int seite,
                                         @RequestParam(defaultValue = "50") int groesse,
                                         @RequestParam(required = false) ZoneId zone) {
        var filter = new MailStatistikService.SendungsFilter(zeitraum, status, richtung, adresse, wartend, seite, groesse);
        return aufgefrischt(nodeDerDomain(id), () -> mailStatistik.sendungenDerDomain(id, filter, zone(zone)));
    }

    /** Die Statistik eines Nodes; die Domains mit den meisten gescheiterten Sendungen zuerst. */
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}/statistik")
    public Map<String, Object> nodeStatistik(@PathVariable long serverId, @RequestParam(required = false) ZoneId zone) {
        return aufgefrischt(serverId, () -> mailStatistik.fuerNode(serverId, zone(zone)));
    }

    /** Die Sendungen eines Nodes; domain: die ID einer Maildomain oder "ohne". */
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}/sendungen")
    public Map<String, Object> nodeSendungen(@PathVariable long serverId, @RequestParam(required = false) String domain,
                                             @RequestParam(required = false) String zeitraum,
                                             @RequestParam(required = false) String status,
                                             @RequestParam(required = false) String richtung,
                                             @RequestParam(required = false) String adresse,
                                             @RequestParam(defaultValue = "false") boolean wartend,
                                             @RequestParam(defaultValue = "0") int seite,
                                             @RequestParam(defaultValue = "50") int groesse,
                                             @RequestParam(required = false) ZoneId zone) {
        var filter = new MailStatistikService.SendungsFilter(zeitraum, status, richtung, adresse, wartend, seite, groesse);
        return aufgefrischt(serverId, () -> mailStatistik.sendungenDesNodes(serverId, domain, filter, zone(zone)));
    }

    /** Ohne Angabe gilt die Zeitzone des Panels. */
    private static ZoneId zone(ZoneId zone) {
        return zone == null ? ZoneId.systemDefault() : zone;
    }

    /** Der Node einer Domain, nach der Prüfung des Zugriffs; null ohne Node. */
    private Long nodeDerDomain(long id) {
        MailDomain domain = require(id);
        return domain.getServer() == null ? null : domain.getServer().getId();
    }

    /**
     * Liest den Stand des Nodes neu (außerhalb einer Transaktion) und baut dann die Ansicht. Scheitert
     * das Lesen, zeigt sie den letzten Stand und sagt es mit MAIL_STATISTIK_FAILED.
     */
    private Map<String, Object> aufgefrischt(Long serverId, Supplier<Map<String, Object>> ansicht) {
        RuntimeException fehler = null;
        try {
            if (serverId != null) mailStatistik.aktualisieren(serverId);
        } catch (RuntimeException e) {
            fehler = e;
        }
        Map<String, Object> m = new LinkedHashMap<>(ansicht.get());
        if (fehler != null) {
            m.put("code", ErrorCode.MAIL_STATISTIK_FAILED.name());
            m.put("fehler", ErrorCode.MAIL_STATISTIK_FAILED.defaultMessage());
            m.put("detail", fehler.getMessage());
        }
        return m;
    }

    // ---- helpers ---------------------------------------------------------

    private JsonNode call(long serverId, CommandType type, Map<String, String> args) {
        // Runs the command on the node with 120 as the fourth argument of apply.run and decodes
        // the payload bytes as UTF-8.
        String payload = apply.run(serverId, type, args, 120).getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is parsed as "{}", so callers always get a JsonNode. Jackson's
            // parse errors are IOExceptions, so unreadable text raises INTERNAL_ERROR with the raw
            // payload as detail.
            return json.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                .detail(payload);
        }
    }

    private MailDomain require(long id) {
        MailDomain domain = domains.findById(id).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // Every domain endpoint passes through here. An unknown id gives NOT_FOUND, and then
        // access is checked on the domain's subscription.
        scope.require(domain.getSubscription());
        return domain;
    }

    private Mailbox requireMailbox(long id) {
        Mailbox box = mailboxes.findById(id).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
        scope.require(box.getMailDomain() == null ? null : box.getMailDomain().getSubscription());
        return box;
    }

    private static void requireFullMode(MailDomain domain, String what) {
        // This guard runs before any change that needs receiving mail or mailboxes. The caller's
        // text forms the start of the error message.
        if (domain.isSendOnly()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                what + ". " + domain.getName() + " läuft im Modus send_only; es wurde nichts geändert.")
                .hint("Stelle die Domain auf den Modus full um.");
        }
    }

    /** Rolls the configuration out to the domain's node, if it has one. */
    private void rollout(MailDomain domain, String reason) {
        // A domain without a node is saved, but nothing is rolled out for it.
        if (domain.getServer() != null) {
            apply.applyAsync(domain.getServer().getId(), null, null, reason);
        }
    }

    private static String normalizeDomain(String name) {
        // Null becomes empty and then fails the pattern, so the error quotes an empty name.
        String value = name == null ? "" : name.trim().toLowerCase();
        if (!DOMAIN.matcher(value).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "\"" + value + "\" ist kein gültiger Domainname.")
                .hint("Erwartet wird ein Name wie example.com.");
        }
        return value;
    }

    private static String normalizeLocalPart(String local) {
        // Same scheme as normalizeDomain: trim, lowercase, then match LOCAL_PART or fail.
        String value = local == null ? "" : local.trim().toLowerCase();
        if (!LOCAL_PART.matcher(value).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "\"" + value + "\" ist kein gültiger Postfachname.")
                .hint("Erlaubt sind Buchstaben, Ziffern, Punkt, Unterstrich, Prozent, Plus und Minus.");
        }
        return value;
    }

    /** Liest "name@example.com" in einem Zug — alles andere lehnt es ab. */
    private static String pruefeAdresse(String roh, String feld) {
        String v = roh == null ? "" : roh.trim().toLowerCase();
        int at = v.indexOf('@');
        if (at <= 0 || at != v.lastIndexOf('@')) {
            throw adressFehler(v, feld);
        }
        String local = v.substring(0, at);
        String dom = v.substring(at + 1);
        if (!LOCAL_PART.matcher(local).matches() || !DOMAIN.matcher(dom).matches()) {
            throw adressFehler(v, feld);
        }
        return local + "@" + dom;
    }

    private static KastraException adressFehler(String v, String feld) {
        // The error quotes the normalised input and marks the given field with it.
        return KastraException.of(ErrorCode.VALIDATION_FAILED,
            "\"" + v + "\" ist keine gültige Adresse. Es wurde nichts geändert.")
            .hint("Erwartet wird name@example.com.").field(feld, v);
    }

    /** Akzeptiert "name" oder "name@domain" auf dieser Domain. */
    private static String pruefeQuelle(String roh, MailDomain domain) {
        String v = roh == null ? "" : roh.trim().toLowerCase();
        int at = v.indexOf('@');
        String local = at < 0 ? v : v.substring(0, at);
        if (at >= 0 && !v.substring(at + 1).equals(domain.getName())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Eine Weiterleitung kann nur eine Adresse von " + domain.getName()
                + " umleiten. Es wurde nichts geändert.")
                .hint("Trage den Namen vor dem @ ein, ohne fremde Domain.").field("source", v);
        }
        if (!LOCAL_PART.matcher(local).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "\"" + v + "\" ist kein gültiger Postfachname. Es wurde nichts geändert.")
                .hint("Erlaubt sind Buchstaben, Ziffern, Punkt, Unterstrich, Prozent, Plus und Minus.")
                .field("source", v);
        }
        // Only the local part is returned; callers add the domain themselves.
        return local;
    }

    /** Erlaubte Absender eines Versandzugangs: "name@domain" oder "@domain", nur die
     *  eigene Domain, ohne Doppelte und höchstens 50. */
    private static List<String> pruefeAbsender(List<String> roh, MailDomain domain) {
        List<String> out = new ArrayList<>();
        // A null list counts as empty, and null or blank entries are skipped.
        for (String s : roh == null ? List.<String>of() : roh) {
            String v = s == null ? "" : s.trim().toLowerCase();
            if (v.isEmpty()) {
                continue;
            }
            // The "@domain" form must name exactly this domain.
            if (v.startsWith("@")) {
                if (!v.substring(1).equals(domain.getName())) {
                    throw absenderFehler(v, domain);
                }
            } else {
                int at = v.indexOf('@');
                if (at <= 0 || !v.substring(at + 1).equals(domain.getName())
                    || !LOCAL_PART.matcher(v.substring(0, at)).matches()) {
                    throw absenderFehler(v, domain);
                }
            }
            // Duplicates are dropped, keeping first-seen order.
            if (!out.contains(v)) {
                out.add(v);
            }
        }
        // The limit applies after de-duplication. 60 entries that collapse to 50 distinct ones
        // pass; 51 distinct ones fail.
        if (out.size() > MAX_ABSENDER) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Mehr als 50 erlaubte Absender. Es wurde nichts geändert.");
        }
        return out;
    }

    private static KastraException absenderFehler(String v, MailDomain domain) {
        // The message names the rejected sender and this domain. The hint shows both accepted
        // forms for the domain.
        return KastraException.of(ErrorCode.VALIDATION_FAILED,
            "\"" + v + "\" gehört nicht zu " + domain.getName()
            + ". Ein Versandzugang darf nur unter der eigenen Domain senden.")
            .hint("Erlaubt sind name@" + domain.getName() + " oder @" + domain.getName() + ".")
            .field("allowedSenders", v);
    }

    private static Map<String, Object> describeDomain(MailDomain d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("name", d.getName());
        m.put("mode", d.getMode());
        m.put("active", d.isActive());
        m.put("catchAllTarget", d.getCatchAllTarget());
        m.put("dkimSelector", d.getDkimSelector());
        m.put("dkimPublicKey", d.getDkimPublicKey());
        // The stored DKIM record is passed through MailService.dkimWert before being exposed.
        m.put("dkimRecord", MailService.dkimWert(d.getDkimRecord()));
        // Versand-Grenze je Stunde (0 = keine Grenze).
        m.put("rateLimitPerHour", d.getRateLimitPerHour());
        // Die größte Nachricht, die bei dieser Domain ankommt — die eigene, oder
        // die des Nodes, wenn dort keine steht.
        m.put("nachrichtMaxMb", d.getNachrichtMaxMb());
        m.put("nachrichtMaxMbWirksam", nachrichtMaxMb(d));
        // Regeln des Spamfilters über die eigenen Postfächer.
        m.put("spamImPosteingang", d.isSpamImPosteingang());
        // Null arrays become empty lists, so the JSON always has arrays for both spam lists.
        m.put("spamNie", d.getSpamNie() == null ? List.of() : List.of(d.getSpamNie()));
        m.put("spamImmer", d.getSpamImmer() == null ? List.of() : List.of(d.getSpamImmer()));
        // Selbstdienst für vergessene Postfachpasswörter.
        m.put("passwortSelbst", d.isPasswortSelbst());
        // Modus des zweiten Faktors.
        m.put("zweiFaktor", d.getZweiFaktor());
        // Hinweis an die Inhaber bei Anmeldeversuchen.
        m.put("hinweisAnmeldeversuche", d.isHinweisAnmeldeversuche());
        m.put("hinweisSchwelle", d.getHinweisSchwelle());
        // The subscription is dereferenced without a null check, unlike the server two lines
        // below.
        m.put("subscriptionId", d.getSubscription().getId());
        m.put("serverId", d.getServer() == null ? null : d.getServer().getId());
        m.put("serverHostname", d.getServer() == null ? null : d.getServer().getHostname());
        m.put("createdAt", d.getCreatedAt());
        return m;
    }

    /**
     * Only the fields listed here are exposed; the password hash never appears in the map.
     */
    private static Map<String, Object> describeMailbox(Mailbox b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.getId());
        m.put("localPart", b.getLocalPart());
        m.put("quotaBytes", b.getQuotaBytes());
        m.put("belegtBytes", b.getBelegtBytes());
        m.put("active", b.isActive());
        m.put("autoresponderActive", b.isAutoresponderActive());
        m.put("autoresponderSubject", b.getAutoresponderSubject());
        m.put("autoresponderBody", b.getAutoresponderBody());
        m.put("sieveScript", b.getSieveScript());
        m.put("ersatzAdresse", b.getErsatzAdresse());
        // Only whether the fallback address was confirmed is exposed, derived from a non-null
        // confirmation timestamp.
        m.put("ersatzBestaetigt", b.getErsatzBestaetigtAm() != null);
        m.put("zweiterFaktor", PostfachZweiFaktor.zustand(b));
        m.put("passwortWechseln", b.isPasswortWechseln());
        return m;
    }

    private static Map<String, Object> describeAlias(MailAlias a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("source", a.getSource());
        m.put("destination", a.getDestination());
        m.put("active", a.isActive());
        return m;
    }

    /**
     * Exposes only the username, active flag and allowed senders; the password hash is left out.
     */
    private static Map<String, Object> describeSmtpUser(SmtpUser u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("username", u.getUsername());
        m.put("active", u.isActive());
        m.put("allowedSenders", u.getAllowedSenders());
        return m;
    }

    // ---- Ruf der Adressen -------------------------------------------------

    /** Name und IP-Adressen des Nodes für die Prüfung auf Sperrlisten. */
    public record RufAuftrag(String hostname, List<String> adressen) {}

    /** Liest Name und Adressen des Nodes in eigener Transaktion. */
    @Transactional(readOnly = true)
    public RufAuftrag rufVorbereiten(long serverId) {
        // This runs in its own read-only transaction through the self proxy, so the node call in
        // ruf happens after that transaction has ended.
        Server server = servers.findById(serverId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        List<String> adressen = new ArrayList<>();
        // IPv4 addresses come first, then IPv6, in one list. If none are known, the check is
        // refused before the node is asked.
        adressen.addAll(List.of(server.getIpv4()));
        adressen.addAll(List.of(server.getIpv6()));
        if (adressen.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Für den Node " + server.getHostname() + " ist keine IP-Adresse bekannt.")
                .hint("Die Adressen kommen mit der Anmeldung des Agents; warte den nächsten Heartbeat ab.");
        }
        return new RufAuftrag(server.getHostname(), adressen);
    }

    /**
     * Prüft die Adressen des Nodes auf Sperrlisten; die Antwort des Nodes geht
     * unverändert zurück. Der Aufruf an den Node läuft außerhalb einer Transaktion.
     */
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}/ruf")
    public Map<String, Object> ruf(@PathVariable long serverId) {
        RufAuftrag auftrag = self.getObject().rufVorbereiten(serverId);
        // The addresses are sent comma-joined together with the hostname, with 90 as the fourth
        // argument of apply.run.
        String payload = apply.run(serverId, CommandType.COMMAND_MAIL_REPUTATION,
            Map.of("hostname", auftrag.hostname(), "addresses", String.join(",", auftrag.adressen())),
            90).getPayload().toString(StandardCharsets.UTF_8);
        try {
            // A blank payload becomes an empty map; otherwise the node's JSON object is returned
            // as a map without reshaping. Any parse failure becomes INTERNAL_ERROR carrying the
            // raw payload.
            return json.readValue(payload.isBlank() ? "{}" : payload,
                new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                .detail(payload);
        }
    }
}
