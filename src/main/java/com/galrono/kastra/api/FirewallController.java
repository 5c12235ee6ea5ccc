/*
 * Exposes a node's firewall state over REST to administrators and lets them change it. Each change
 * loads or creates a Server, FirewallSource or FirewallRule, saves it, writes an audit record and
 * then calls apply.applyAsync for the node; most change methods then return the view built by get.
 * Address entries share one repository and are told apart by the kind strings admin, blocked and
 * whitelist. Guards compare the caller's own address against the admin entries so that enabling,
 * restricting or deleting cannot cut that caller off. banAutomatically lengthens bans from a
 * 30-day ban history, and effectiveRules builds a rule table that is only for display.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.bericht.GeoOrtung;
import com.galrono.kastra.bericht.SicherheitEreignisse;
import com.galrono.kastra.domain.FirewallBanLog;
import com.galrono.kastra.domain.FirewallRule;
import com.galrono.kastra.domain.FirewallSource;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.RemoteDbAccess;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.FirewallBanLogRepository;
import com.galrono.kastra.repo.FirewallRuleRepository;
import com.galrono.kastra.repo.FirewallSourceRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.ClientAdresse;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*
 * Firewall eines Nodes: Verwaltungsfreigaben, Sperren, Nie-sperren-Liste und frei angelegte Port-Freigaben.
 * Jede Aenderung wird zuerst gespeichert und danach asynchron auf den Node angewendet.
 */
@RestController
@RequestMapping("/api/v1/firewall/nodes/{serverId}")
@PreAuthorize("hasRole('ADMIN')")
public class FirewallController {

    /**
     * Address entries in sources use the kinds admin, blocked and whitelist; this controller
     * writes only admin and blocked entries and only reads whitelist entries.
     */
    private final ServerRepository servers;
    private final FirewallSourceRepository sources;
    private final FirewallRuleRepository rules;
    private final FirewallBanLogRepository banLog;
    private final DbInstanceRepository databases;
    private final DbUserRepository dbUsers;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final GeoOrtung geo;
    private final SicherheitEreignisse sicherheit;

    public FirewallController(ServerRepository servers, FirewallSourceRepository sources,
                              FirewallRuleRepository rules, FirewallBanLogRepository banLog,
                              DbInstanceRepository databases, DbUserRepository dbUsers,
                              ApplyService apply, AuditService audit, CurrentUser currentUser, GeoOrtung geo,
                              SicherheitEreignisse sicherheit) {
        this.geo = geo;
        this.sicherheit = sicherheit;
        this.servers = servers;
        this.sources = sources;
        this.rules = rules;
        this.banLog = banLog;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // --- Lesen -----------------------------------------------------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> get(@PathVariable long serverId) {
        // require throws NOT_FOUND before any list is queried, so an unknown node never yields a
        // partly filled map.
        Server server = require(serverId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("hostname", server.getHostname());
        m.put("enabled", server.isFirewallEnabled());
        m.put("restrictManagement", server.isFirewallRestrictManagement());
        m.put("roles", server.getRoles());
        m.put("admin", sources.findByServerIdAndKind(serverId, "admin").stream()
                .map(FirewallController::describeSource).toList());
        // Nur die gesperrten Adressen bekommen das Land dazu.
        List<Map<String, Object>> gesperrt = new ArrayList<>(sources
                .findByServerIdAndKind(serverId, "blocked").stream()
                .map(FirewallController::describeSource).toList());
        // The blocked list is copied into a mutable ArrayList because it is passed to
        // geo.landEintragen with the key address; the admin and allow lists stay as returned by
        // toList().
        geo.landEintragen(gesperrt, "address");
        m.put("blocked", gesperrt);
        m.put("allow", sources.findByServerIdAndKind(serverId, "whitelist").stream()
                .map(FirewallController::describeSource).toList());
        // These are the stored manual rules as saved; the effective entry below turns them into
        // display rows alongside the fixed and derived ones.
        m.put("rules", rules.findByServerId(serverId).stream().map(FirewallController::describeRule).toList());
        // Derived effective policy for display: baseline, roles, remote database access and the manual rules.
        m.put("effective", effectiveRules(server));
        return m;
    }

    // --- Freigabe ein/aus und Verwaltung nur auf Adressen ----------------------------------------------------

    public record EnabledRequest(boolean enabled) {}

    @Transactional
    @PutMapping("/enabled")
    public Map<String, Object> setEnabled(@PathVariable long serverId, @RequestBody EnabledRequest body,
                                          HttpServletRequest request) {
        Server server = require(serverId);
        // The lock-out check runs only when switching on while management is restricted. Turning
        // the firewall off, or on without the restriction, cannot cut off the caller. The check
        // throws before setFirewallEnabled, so a refusal changes nothing.
        if (body.enabled() && server.isFirewallRestrictManagement()) {
            requireOwnAddressAllowed(serverId, clientAddress(request));
        }
        server.setFirewallEnabled(body.enabled());
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                body.enabled() ? "FIREWALL_ENABLE" : "FIREWALL_DISABLE", "server", String.valueOf(serverId), "OK",
                server.getHostname());
        // Calling get directly runs it inside this method's read-write transaction, because Spring
        // applies @Transactional through a proxy that a call on this bypasses. The response
        // therefore shows the state just saved.
        apply.applyAsync(serverId, null, null, body.enabled() ? "Firewall aktiviert" : "Firewall deaktiviert");
        return get(serverId);
    }

    public record RestrictRequest(boolean restrict) {}

    @Transactional
    @PutMapping("/restrict")
    public Map<String, Object> setRestrict(@PathVariable long serverId, @RequestBody RestrictRequest body,
                                           HttpServletRequest request) {
        Server server = require(serverId);
        // Only turning the restriction on is checked, and this happens whether or not the firewall
        // is enabled. Lifting the restriction widens access and needs no check.
        if (body.restrict()) {
            requireOwnAddressAllowed(serverId, clientAddress(request));
        }
        server.setFirewallRestrictManagement(body.restrict());
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                body.restrict() ? "FIREWALL_RESTRICT_ON" : "FIREWALL_RESTRICT_OFF", "server", String.valueOf(serverId),
                "OK", server.getHostname());
        apply.applyAsync(serverId, null, null,
                body.restrict() ? "Verwaltung auf Adressen begrenzt" : "Verwaltung wieder von überall erreichbar");
        return get(serverId);
    }

    // --- Verwaltungsfreigaben --------------------------------------------------------------------------------

    public record SourceRequest(String address, String comment, Integer minutes) {}

    /**
     * Adding an admin entry only widens access, so unlike the delete path it needs no lock-out
     * check.
     */
    @Transactional
    @PostMapping("/admin")
    public Map<String, Object> addAdmin(@PathVariable long serverId, @RequestBody SourceRequest body) {
        return addSource(serverId, "admin", body);
    }

    // --- Sperrung von Hand -----------------------------------------------------------------------------------

    @Transactional
    @PostMapping("/blocked")
    public Map<String, Object> block(@PathVariable long serverId, @RequestBody SourceRequest body,
                                     HttpServletRequest request) {
        // Die eigene Adresse wird nie gesperrt: die Regel wuerde sonst den eigenen Zugriff kappen.
        String own = clientAddress(request);
        String ziel = normalize(body.address());
        if (own != null && (own.equals(ziel) || IpAdressen.deckt(ziel, own))) {
            throw KastraException.of(ErrorCode.FIREWALL_WOULD_LOCK_OUT,
                    "Die Adresse " + own + " ist die deines eigenen Zugriffs. Die Regel wurde nicht übernommen.")
                    .hint("Sperre die Adresse von einem anderen Zugang aus.");
        }
        // The security event is recorded only after addSource returns, so an invalid address or
        // unknown node records no event. The event carries body.minutes() as sent, which may be
        // null.
        Map<String, Object> out = addSource(serverId, "blocked", body);
        // Von Hand gesperrt: zusaetzlich als Sicherheitsereignis eintragen.
        sicherheit.eintragen(serverId, List.of(new SicherheitEreignisse.Ereignis(
                Instant.now(), "firewall", "sonstiges", "von Hand", normalize(body.address()),
                "", "node", "", 1L, "gesperrt",
                body.minutes(), body.comment() == null ? "" : body.comment())));
        return out;
    }

    // --- Automatische Sperrung -------------------------------------------------------------------------------

    /**
     * Sperrt eine Adresse automatisch. Hat keine Route; wird aus dem Programm heraus aufgerufen.
     */
    @PreAuthorize("permitAll()")
    @Transactional
    public FirewallSource banAutomatically(long serverId, String address, String origin, String triggerName,
                                           String logLine) {
        // The address is normalized and validated first, so an invalid address throws
        // VALIDATION_FAILED before anything is read or saved.
        String normalized = normalize(address);
        requireAddress(normalized);
        // Die Nie-sperren-Liste gilt auch fuer die automatische Sperrung.
        if (isAllowlisted(serverId, normalized)) {
            // An allowlisted address yields null instead of an exception, so callers must handle a
            // null result.
            return null;
        }
        // Feste Staffel 4 h / 1 d / 1 Wo / dauerhaft, gezaehlt ueber 30 Tage.
        int violations = (int) banLog.countRecent(serverId, normalized,
                Instant.now().minus(30, ChronoUnit.DAYS)) + 1;
        Integer minutes = banMinutes(violations);

        // An existing blocked row for this address is reused, so there is one blocked row per node
        // and address. Every field is overwritten and the expiry restarts from now. The comment is
        // replaced by the trigger name.
        FirewallSource source = sources.findByServerIdAndKindAndAddress(serverId, "blocked", normalized)
                .orElseGet(FirewallSource::new);
        source.setServerId(serverId);
        source.setKind("blocked");
        source.setAddress(normalized);
        source.setOrigin(origin);
        source.setTriggerName(triggerName);
        source.setLogLine(logLine);
        source.setViolations(violations);
        source.setComment(triggerName);
        // minutes * 60L uses long arithmetic. A null duration stores a null expiry, which this
        // controller treats as permanent.
        source.setExpiresAt(minutes == null ? null : Instant.now().plusSeconds(minutes * 60L));
        source = sources.save(source);

        // A log row is appended for every automatic ban, even when the source row was only
        // updated. These rows drive the next escalation.
        FirewallBanLog entry = new FirewallBanLog();
        entry.setServerId(serverId);
        entry.setAddress(normalized);
        entry.setOrigin(origin);
        entry.setTriggerName(triggerName);
        entry.setMinutes(minutes);
        banLog.save(entry);

        // A null user id and the name "system" are used because the call does not come from a user
        // request.
        audit.record(null, "system", "FIREWALL_AUTOBLOCK", "server", String.valueOf(serverId), "OK",
                normalized + " (" + triggerName + ", " + banLabel(minutes) + ")");
        apply.applyAsync(serverId, null, null, "Automatische Sperre " + normalized);
        return source;
    }

    /** Die Sperrdauer nach der wievielten Verletzung. Null heisst: dauerhaft. */
    static Integer banMinutes(int violations) {
        // A count of 1 gives 240 minutes, 2 gives 1440 and 3 gives 10080. The default covers 4 and
        // above, and also 0 or negative values, and means permanent.
        return switch (violations) {
            case 1 -> 4 * 60;
            case 2 -> 24 * 60;
            case 3 -> 7 * 24 * 60;
            default -> null;
        };
    }

    /**
     * Worked values: 240 % 1440 is not 0, so the label is "4 Stunden"; 1440 gives "1 Tage" and
     * 10080 gives "7 Tage". Minutes that are not whole hours are cut down by integer division, so
     * 90 gives "1 Stunden".
     */
    private static String banLabel(Integer minutes) {
        if (minutes == null) return "dauerhaft";
        if (minutes % 1440 == 0) return (minutes / 1440) + " Tage";
        return (minutes / 60) + " Stunden";
    }

    /** Steht die Adresse auf der Nie-sperren-Liste? */
    private boolean isAllowlisted(long serverId, String address) {
        // Scans every whitelist entry of the node and returns true as soon as IpAdressen.deckt
        // holds for the entry's address and the candidate. An empty whitelist gives false.
        return sources.findByServerIdAndKind(serverId, "whitelist").stream()
                .anyMatch(s -> IpAdressen.deckt(s.getAddress(), address));
    }

    // --- Sperre verlaengern ----------------------------------------------------------------------------------

    public record ExtendRequest(Integer minutes, Boolean permanent) {}

    /**
     * Setzt eine Sperre auf dauerhaft oder laesst sie nach der angegebenen Dauer ab jetzt ablaufen.
     */
    @Transactional
    @PutMapping("/blocked/{id}")
    public Map<String, Object> extendBlock(@PathVariable long serverId, @PathVariable long id,
                                           @RequestBody ExtendRequest body) {
        // The filter requires both the same node and kind blocked. An id from another node, or one
        // pointing at an admin or whitelist entry, gets the same NOT_FOUND.
        FirewallSource source = sources.findById(id)
                .filter(x -> x.getServerId() == serverId && "blocked".equals(x.getKind()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Sperre gehört nicht zu dem Node."));
        // permanent wins over minutes. If neither permanent nor a positive minutes value is given,
        // the expiry stays as it was, but save, audit and apply still run. Example: minutes 60
        // sets the expiry to now plus 3600 seconds.
        if (Boolean.TRUE.equals(body.permanent())) {
            source.setExpiresAt(null);
        } else if (body.minutes() != null && body.minutes() > 0) {
            source.setExpiresAt(Instant.now().plusSeconds(body.minutes() * 60L));
        }
        source = sources.save(source);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FIREWALL_BLOCK_EXTEND",
                "server", String.valueOf(serverId), "OK", source.getAddress());
        apply.applyAsync(serverId, null, null, "Sperre " + source.getAddress() + " geändert");
        return describeSource(source);
    }

    @Transactional
    @DeleteMapping("/sources/{id}")
    public Map<String, Object> removeSource(@PathVariable long serverId, @PathVariable long id,
                                            HttpServletRequest request) {
        // An entry of any kind can be deleted here, as long as it belongs to this node.
        FirewallSource source = sources.findById(id)
                .filter(s -> s.getServerId() == serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieser Eintrag gehört nicht zu dem Node."));
        // The node lookup comes after the entry lookup; besides checking existence, it supplies
        // isFirewallEnabled for the guard.
        Server server = require(serverId);
        // Admin-Freigabe darf nur raus, wenn man danach noch erreichbar ist (sonst sperrt der eigene Entzug).
        if ("admin".equals(source.getKind()) && server.isFirewallEnabled()) {
            String own = clientAddress(request);
            List<FirewallSource> remaining = sources.findByServerIdAndKind(serverId, "admin").stream()
                    .filter(s -> !s.getId().equals(id)).toList();
            if (own != null && remaining.stream().noneMatch(s -> IpAdressen.deckt(s.getAddress(), own))) {
                throw KastraException.of(ErrorCode.FIREWALL_WOULD_LOCK_OUT,
                        "Ohne diesen Eintrag wäre deine Adresse " + own + " nicht mehr freigegeben. Es wurde nichts geändert.")
                        .hint("Trage zuerst eine andere Adresse ein, über die du erreichbar bleibst.");
            }
        }
        // Unlike the other change methods, this returns only a status map, not the refreshed view
        // from get.
        sources.delete(source);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FIREWALL_SOURCE_DELETE", "server",
                String.valueOf(serverId), "OK", source.getKind() + " " + source.getAddress());
        apply.applyAsync(serverId, null, null, "Firewall-Eintrag entfernt");
        return Map.of("status", "deleted", "id", id);
    }

    // --- Manuelle Freigabe von Ports -------------------------------------------------------------------------

    public record RuleRequest(String protocol, int port, List<String> sources, String comment, Long subscriptionId) {}

    @Transactional
    @PostMapping("/rules")
    public Map<String, Object> addRule(@PathVariable long serverId, @RequestBody RuleRequest body) {
        require(serverId);
        // The protocol must match exactly one of the lowercase strings, so "TCP" is refused.
        // Nothing has been saved at this point.
        if (!List.of("tcp", "udp").contains(body.protocol())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Protokoll muss tcp oder udp sein. Es wurde nichts angelegt.");
        }
        // The port must lie in the inclusive range 1 to 65535; 0 and 65536 are refused.
        if (body.port() < 1 || body.port() > 65535) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Port muss zwischen 1 und 65535 liegen. Es wurde nichts angelegt.");
        }
        FirewallRule rule = new FirewallRule();
        rule.setServerId(serverId);
        rule.setProtocol(body.protocol());
        rule.setPort(body.port());
        rule.setComment(body.comment());
        rule.setSubscriptionId(body.subscriptionId());
        // null sources leave the rule's sources unset, and an empty list gives an empty array.
        // effectiveRules shows both as "überall". Each source is trimmed, and peek runs
        // requireAddress on each one as toArray consumes the stream, so the first invalid source
        // throws before the rule is saved.
        if (body.sources() != null) {
            // Quellen normalisieren und jede einzeln pruefen.
            rule.setSources(body.sources().stream()
                    .map(FirewallController::normalize)
                    .peek(FirewallController::requireAddress)
                    .toArray(String[]::new));
        }
        rule = rules.save(rule);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FIREWALL_RULE_CREATE", "server",
                String.valueOf(serverId), "OK", body.protocol() + "/" + body.port());
        apply.applyAsync(serverId, null, null, "Freigabe " + body.protocol() + "/" + body.port() + " angelegt");
        return describeRule(rule);
    }

    @Transactional
    @DeleteMapping("/rules/{id}")
    public Map<String, Object> removeRule(@PathVariable long serverId, @PathVariable long id) {
        // The same ownership filter as for sources: a rule id from another node gives NOT_FOUND.
        FirewallRule rule = rules.findById(id)
                .filter(r -> r.getServerId() == serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Regel gehört nicht zu dem Node."));
        rules.delete(rule);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FIREWALL_RULE_DELETE", "server",
                String.valueOf(serverId), "OK", rule.getProtocol() + "/" + rule.getPort());
        apply.applyAsync(serverId, null, null, "Freigabe entfernt");
        return Map.of("status", "deleted", "id", id);
    }

    // --- Live-Zustand vom Node -------------------------------------------------------------------------------

    /** Fragt den Node direkt ab und gibt dessen Antwort als Text zurueck. */
    @GetMapping("/current")
    public String current(@PathVariable long serverId) {
        // require runs first, then apply.run is called synchronously with COMMAND_NFT_APPLY and an
        // empty argument map. The reply payload's bytes are decoded as UTF-8 and returned
        // unchanged. The method carries no @Transactional.
        require(serverId);
        return apply.run(serverId, CommandType.COMMAND_NFT_APPLY, Map.of(), 60)
                .getPayload().toString(StandardCharsets.UTF_8);
    }

    // --- Helfer ----------------------------------------------------------------------------------------------

    /**
     * Baut die effektive Regelmenge fuer die Anzeige: Grundregeln, Rollen, Remote-Datenbankzugriff,
     * die frei angelegten Regeln und die Verwaltungszugaenge.
     */
    private List<Map<String, Object>> effectiveRules(Server server) {
        // Rows are added in a fixed order: baseline, roles, database port, manual rules,
        // management and finally the catch-all drop. The view reads in this order.
        List<Map<String, Object>> out = new ArrayList<>();
        // A null role set becomes an empty set, so the contains checks below never meet null.
        Set<String> roles = server.getRoles() == null ? Set.of() : server.getRoles();

        // Grundregeln.
        out.add(rule("alle", "-", "eingehend", "bestehende Verbindungen", "erlauben", "grundregel", null, null));
        // The baseline rows are fixed text that does not depend on the server. Their id is null
        // because they are not stored entities.
        out.add(rule("alle", "-", "eingehend", "ungültige Pakete", "verwerfen", "grundregel", null, null));
        out.add(rule("alle", "-", "eingehend", "loopback", "erlauben", "grundregel", null, null));
        out.add(rule("alle", "-", "eingehend", "Nie-sperren-Liste", "erlauben", "grundregel",
                "Adressen, die nie gesperrt werden", null));
        out.add(rule("alle", "-", "eingehend", "Blockliste", "verwerfen", "grundregel",
                "gesperrte Adressen", null));
        out.add(rule("icmp", "-", "eingehend", "überall", "erlauben", "grundregel",
                "Ping und Fehlermeldungen", null));

        // Freigaben je Rolle.
        if (roles.contains("web")) {
            out.add(rule("tcp", "80, 443", "eingehend", "überall", "erlauben", "rolle", "web", null));
        }
        if (roles.contains("mail")) {
            out.add(rule("tcp", "25, 465, 587, 143, 993, 110, 995", "eingehend", "überall", "erlauben", "rolle", "mail", null));
        }
        if (roles.contains("dns")) {
            out.add(rule("tcp", "53", "eingehend", "überall", "erlauben", "rolle", "dns", null));
            out.add(rule("udp", "53", "eingehend", "überall", "erlauben", "rolle", "dns", null));
        }

        // Der MariaDB-Port steht nur da, wenn es Hosts mit Remote-Zugriff gibt.
        SortedSet<String> dbHosts = RemoteDbAccess.hosts(databases, dbUsers, server.getId());
        if (!dbHosts.isEmpty()) {
            out.add(rule("tcp", String.valueOf(3306), "eingehend",
                    String.join(", ", dbHosts), "erlauben", "dienst", "Remote-Zugriff auf MariaDB", null));
        }

        // Frei angelegte Regeln.
        for (FirewallRule r : rules.findByServerId(server.getId())) {
            // A rule without sources, null or empty, is shown as open to "überall"; otherwise its
            // sources are joined with ", ".
            String quelle = (r.getSources() == null || r.getSources().length == 0) ? "überall"
                    : String.join(", ", r.getSources());
            // A non-null subscriptionId marks the row's origin as subscription, and the id column
            // then holds that subscription id instead of the rule id, so readers must check origin
            // to know which kind of id they have. Disabled rules stay listed with the effect
            // "deaktiviert".
            boolean ausSubscription = r.getSubscriptionId() != null;
            out.add(rule(r.getProtocol(), String.valueOf(r.getPort()), "eingehend", quelle,
                    r.isEnabled() ? "erlauben" : "deaktiviert",
                    ausSubscription ? "subscription" : "manuell",
                    r.getComment(), ausSubscription ? r.getSubscriptionId() : r.getId()));
        }

        // Verwaltung: offen wie bisher, oder auf die freigegebenen Adressen begrenzt (SSH + Panel).
        if (server.isFirewallRestrictManagement()) {
            // The admin addresses are joined with ", " through reduce. With no admin entries,
            // reduce is empty and the placeholder text is shown instead.
            String quelle = sources.findByServerIdAndKind(server.getId(), "admin").stream()
                    .map(FirewallSource::getAddress).reduce((a, b) -> a + ", " + b).orElse("(keine Adresse freigegeben)");
            out.add(rule("tcp", "22, 8443", "eingehend", quelle, "erlauben", "verwaltung",
                    "SSH und Panel auf Adressen begrenzt", null));
        } else {
            // The rate text here is fixed display text built in this method. It is not read from
            // the node.
            out.add(rule("tcp", "22, 8443", "eingehend", "überall", "drosseln: 10 neue Verbindungen je Minute und Adresse",
                    "verwaltung", "SSH und Panel offen, Schutz über automatische Sperren", null));
        }

        // Eingehend allgemein: verwerfen.
        out.add(rule("alle", "-", "eingehend", "überall", "verwerfen", "grundregel", "alles, was keine Regel erlaubt", null));
        // The catch-all drop row is appended last, so it is always the final row of the view.
        return out;
    }

    /**
     * A LinkedHashMap keeps the key order stable in the output and, unlike Map.of, accepts the
     * null originRef and id values that the baseline rows pass.
     */
    private static Map<String, Object> rule(String protocol, String port, String direction, String source,
                                            String effect, String origin, String originRef, Long id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("protocol", protocol);
        m.put("port", port);
        m.put("direction", direction);
        m.put("source", source);
        m.put("effect", effect);
        m.put("origin", origin);
        m.put("originRef", originRef);
        m.put("id", id);
        return m;
    }

    /** Gemeinsame Anlage fuer Verwaltungsfreigabe und von-Hand-Sperrung. */
    private Map<String, Object> addSource(long serverId, String kind, SourceRequest body) {
        // require runs before validation, so an unknown node gives NOT_FOUND even when the address
        // is also invalid.
        require(serverId);
        String address = normalize(body.address());
        requireAddress(address);

        // The entry is updated in place by node, kind and address. Adding the same address again
        // updates its comment and expiry instead of adding a duplicate. The same address can still
        // exist once as admin and once as blocked.
        FirewallSource source = sources.findByServerIdAndKindAndAddress(serverId, kind, address)
                .orElseGet(FirewallSource::new);
        source.setServerId(serverId);
        source.setKind(kind);
        source.setAddress(address);
        source.setComment(body.comment());
        // Ohne positive Dauer laeuft der Eintrag nicht ab.
        source.setExpiresAt(body.minutes() == null || body.minutes() <= 0 ? null
                : Instant.now().plusSeconds(body.minutes() * 60L));
        // The instance returned by save is kept, so the response carries the stored id. Example
        // for the expiry above: minutes 90 sets it to now plus 5400 seconds.
        source = sources.save(source);

        // The kind chooses between the two audit actions; any kind other than admin is recorded as
        // FIREWALL_BLOCK.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "admin".equals(kind) ? "FIREWALL_ADMIN_ADD" : "FIREWALL_BLOCK", "server",
                String.valueOf(serverId), "OK", address);
        apply.applyAsync(serverId, null, null,
                ("admin".equals(kind) ? "Verwaltungsfreigabe " : "Sperre ") + address);
        return describeSource(source);
    }

    /**
     * Vor dem Einschalten: ist die eigene Adresse fuer die Verwaltung freigegeben? Sonst sperrt sich der Admin
     * selbst aus.
     */
    private void requireOwnAddressAllowed(long serverId, String own) {
        if (own == null) {
            return; // Ohne bekannte Adresse laesst sich nichts pruefen.
        }
        List<FirewallSource> admin = sources.findByServerIdAndKind(serverId, "admin");
        // An empty admin list gets its own message. noneMatch on an empty list would also refuse,
        // but with a less exact message.
        if (admin.isEmpty()) {
            throw KastraException.of(ErrorCode.FIREWALL_WOULD_LOCK_OUT,
                    "Es ist keine Adresse für die Verwaltung freigegeben. Die Firewall wurde nicht eingeschaltet.")
                    .hint("Gib zuerst deine eigene Adresse " + own + " frei.");
        }
        if (admin.stream().noneMatch(s -> IpAdressen.deckt(s.getAddress(), own))) {
            throw KastraException.of(ErrorCode.FIREWALL_WOULD_LOCK_OUT,
                    "Deine Adresse " + own + " ist nicht freigegeben. Die Firewall wurde nicht eingeschaltet.")
                    .hint("Trage " + own + " unter den Verwaltungsfreigaben ein.");
        }
    }

    /**
     * null becomes an empty string, so the equality checks and requireAddress never receive null.
     */
    private static String normalize(String address) {
        return address == null ? "" : address.trim();
    }

    /**
     * Eine eingetragene Adresse muss gueltig sein, optional mit Praefixlaenge.
     */
    private static void requireAddress(String address) {
        // The message repeats the text as it was entered, after trimming, so the user can see what
        // was refused.
        if (!IpAdressen.gueltigMitPraefix(address)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "\"" + address + "\" ist keine gültige Adresse. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird eine IPv4- oder IPv6-Adresse, optional mit Präfixlänge, zum Beispiel 192.168.2.0/24.");
        }
    }

    /** Die Adresse, von der die Anfrage kommt. */
    private static String clientAddress(HttpServletRequest request) {
        // Callers treat a null result as an unknown address and then skip their lock-out checks.
        return ClientAdresse.von(request);
    }

    /**
     * Every endpoint that takes a serverId reaches this NOT_FOUND for an unknown node, either
     * directly or through addSource.
     */
    private Server require(long id) {
        return servers.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /**
     * Uses a LinkedHashMap because origin, trigger, logLine, violations and expiresAt may be null.
     * A blocked entry first created by banAutomatically and later re-added by hand keeps these
     * fields, since addSource does not overwrite them.
     */
    private static Map<String, Object> describeSource(FirewallSource s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("kind", s.getKind());
        m.put("address", s.getAddress());
        m.put("comment", s.getComment());
        m.put("origin", s.getOrigin());
        m.put("trigger", s.getTriggerName());
        m.put("logLine", s.getLogLine());
        m.put("violations", s.getViolations());
        m.put("expiresAt", s.getExpiresAt());
        m.put("createdAt", s.getCreatedAt());
        return m;
    }

    /**
     * The sources array is placed in the map as stored, so a rule saved without sources shows
     * whatever getSources returns for it.
     */
    private static Map<String, Object> describeRule(FirewallRule r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("protocol", r.getProtocol());
        m.put("port", r.getPort());
        m.put("sources", r.getSources());
        m.put("comment", r.getComment());
        m.put("enabled", r.isEnabled());
        m.put("subscriptionId", r.getSubscriptionId());
        return m;
    }
}
