/*
 * Serves the DNS REST endpoints for zones, their records, per-domain DNS views and stored DNS
 * check results. Every zone request first resolves the zone through DnsService.requireVisible or
 * checks a vhost with AccessScope, so callers only reach zones and domains in their scope. Write
 * operations follow one order: change the entities, save through the repositories, write an audit
 * entry, then call DnsService.rollout so the DNS node receives the new state. Record lists are
 * checked as a whole by validate before anything is stored, and the diff endpoint runs the same
 * checks without saving. Responses are ordered maps built by describeZone and describeRecord
 * rather than entity objects.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DnsBefund;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.DnsBefundService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.WebmailNamen;
import com.galrono.kastra.provisioning.ZonenSuche;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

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

@RestController
@RequestMapping("/api/v1/dns")
public class DnsController {

    /**
     * Kept as a LinkedHashSet so the hint for an unsupported type lists the allowed types in this
     * fixed order.
     */
    private static final Set<String> TYPES =
        new LinkedHashSet<>(List.of("A", "AAAA", "CNAME", "MX", "TXT", "SRV", "CAA", "NS", "PTR", "ALIAS"));
    /**
     * Zone names: an optional leading "*." wildcard, one or more labels of up to 63 lowercase
     * letters, digits, underscores or hyphens that neither start nor end with a hyphen, then a
     * purely alphabetic top-level label of 2 to 63 letters and an optional trailing dot; uppercase
     * input does not match.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
        "^(\\*\\.)?([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?\\.)+[a-z]{2,63}\\.?$");
    /**
     * Targets of name-valued records: same label rules as HOSTNAME but no wildcard, and the last
     * label may also be a punycode label starting with xn--.
     */
    private static final Pattern ZIELNAME = Pattern.compile(
        "^([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?\\.)+([a-z]{2,63}|xn--[a-z0-9-]{2,59})\\.?$");

    private final DnsZoneRepository zones;
    private final DnsBefundService befundService;
    private final DnsRecordRepository records;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final VhostAliasRepository vhostAliases;
    private final DnsService service;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final ZonenSuche zonenSuche;
    private final WebmailNamen webmailNamen;

    public DnsController(DnsZoneRepository zones, DnsRecordRepository records, SubscriptionRepository subscriptions,
                         ServerRepository servers, VhostRepository vhosts, VhostAliasRepository vhostAliases,
                         DnsService service, AuditService audit, CurrentUser currentUser, AccessScope scope,
                         DnsBefundService befundService, ZonenSuche zonenSuche, WebmailNamen webmailNamen) {
        this.zonenSuche = zonenSuche;
        this.webmailNamen = webmailNamen;
        this.zones = zones;
        this.records = records;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.vhosts = vhosts;
        this.vhostAliases = vhostAliases;
        this.service = service;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.befundService = befundService;
    }

    @Transactional(readOnly = true)
    @GetMapping("/zones")
    public List<Map<String, Object>> list(@RequestParam(required = false) Long subscriptionId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        // The scope decides whether the query is unrestricted (admin) or limited to the caller's
        // reseller or customer; an explicit subscriptionId narrows it further.
        AccessScope.Sicht sicht = scope.sicht();
        return zones.findSichtbar(subscriptionId, sicht.admin(), sicht.resellerId(),
                sicht.customerId(), VhostController.seite(page, size)).getContent().stream()
            .map(DnsController::describeZone).toList();
    }

    @Transactional(readOnly = true)
    @GetMapping("/zones/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        // Access is checked here, so the record and foreign-domain lookups below run only for
        // visible zones.
        DnsZone zone = service.requireVisible(id);
        Map<String, Object> m = describeZone(zone);
        // Records come sorted by name and then type, which keeps the listing stable between calls.
        m.put("records", records.findByZoneIdOrderByNameAscTypeAsc(id)
            .stream().map(DnsController::describeRecord).toList());
        m.put("fremdeDomains", fremdeDomains(zone));
        return m;
    }

    /**
     * Lists the vhosts that ZonenSuche.fremde reports for this zone, each with its hostname and
     * the name of its subscription, so the UI can show domains of other subscriptions that live in
     * this zone.
     */
    private List<Map<String, Object>> fremdeDomains(DnsZone zone) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Vhost f : zonenSuche.fremde(zone)) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("hostname", f.getHostname());
            e.put("subscription", f.getSubscription().getName());
            out.add(e);
        }
        return out;
    }

    /**
     * serverId, kind and masters are only honoured for callers who see everything; for everyone
     * else create picks the dns node, uses kind Master and ignores masters.
     */
    public record ZoneRequest(@NotBlank String name, Long subscriptionId, Long serverId,
                              String kind, List<String> masters) {}

    /** Darf dieses Konto zu dieser Domain eine Zone anlegen? */
    private void requireEigeneZone(String name) {
        // Accounts with full visibility may create zones for any name, even without a matching
        // domain.
        if (scope.seesEverything()) {
            return;
        }
        // Strips one trailing dot, so "example.com." is looked up as "example.com", the form
        // vhosts and aliases use.
        String ohnePunkt = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        // A zone counts as the caller's own when a vhost with that hostname is visible to them;
        // failing that, an alias with that name whose vhost is visible; if neither exists the
        // answer is false.
        boolean eigen = vhosts.findByHostname(ohnePunkt)
            .map(scope::maySee)
            .orElseGet(() -> vhostAliases.findByName(ohnePunkt)
                .map(a -> scope.maySee(a.getVhost())).orElse(false));
        if (!eigen) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Die Domain " + ohnePunkt + " gehört nicht zu diesem Konto. Es wurde keine Zone angelegt.")
                .hint("Lege zuerst die Domain an; die Zone folgt danach.");
        }
    }

    @Transactional
    @PostMapping("/zones")
    public Map<String, Object> create(@RequestBody ZoneRequest body) {
        // The name is canonicalised before the format check, the ownership check and the duplicate
        // lookup, so all three see the same spelling.
        String name = DnsService.canonical(body.name());
        requireHostname(name);
        requireEigeneZone(name);

        if (zones.findByName(name).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT, "Die Zone " + name + " gibt es bereits.")
                .hint("Bearbeite die vorhandene Zone.");
        }

        boolean admin = scope.seesEverything();
        // An admin may pin a specific server and gets NOT_FOUND if its id is unknown; otherwise
        // the node with the dns role is used, and its absence fails with NO_SERVER_ASSIGNED.
        Server node = admin && body.serverId() != null
            ? servers.findById(body.serverId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."))
            : service.dnsNode()
                .orElseThrow(() -> KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                        "Es gibt keinen Node mit der Rolle dns.")
                    .hint("Gib einem Node die Rolle dns und richte PowerDNS mit packaging/install-powerdns.sh ein."));

        DnsZone zone = new DnsZone();
        zone.setName(name);
        // A blank or missing kind falls back to Master, and so does any kind sent by a non-admin.
        zone.setKind(admin && body.kind() != null && !body.kind().isBlank() ? body.kind().trim() : "Master");
        zone.setServer(node);
        if (body.subscriptionId() != null) {
            Subscription sub = subscriptions.findById(body.subscriptionId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
            // Even when the zone name belongs to the caller, the chosen subscription must also be
            // in their scope.
            scope.require(sub);
            zone.setSubscription(sub);
        }
        if (admin && body.masters() != null) {
            zone.setMasters(body.masters().toArray(String[]::new));
        }

        // The zone is saved before the NS records are added and saved again afterwards; the audit
        // entry below uses the id from this save.
        zone = zones.save(zone);

        // Slave zones (compared case-insensitively) get no NS records here, because their content
        // comes from the masters.
        if (!"Slave".equalsIgnoreCase(zone.getKind())) {
            zone.getRecords().addAll(service.nsRecords(zone));
            zone = zones.save(zone);
        }

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DNS_ZONE_CREATE", "dns_zone", String.valueOf(zone.getId()), "OK", name);
        // Rollout happens last, after the zone and its NS records are saved and audited.
        service.rollout(zone, "Zone " + name + " angelegt");
        return describeZone(zone);
    }

    @Transactional
    @DeleteMapping("/zones/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        // Name and server are read before the delete so the audit entry and the rollout can still
        // use them.
        DnsZone zone = service.requireVisible(id);
        String name = zone.getName();
        Server node = zone.getServer();

        zones.delete(zone);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DNS_ZONE_DELETE", "dns_zone", String.valueOf(id), "OK", name);

        if (node != null) {
            // Puts the node captured before the delete back on the zone object, so the rollout
            // goes to the node that held the zone; a zone without a node is deleted in the
            // database only.
            zone.setServer(node);
            service.rollout(zone, "Zone " + name + " entfernt");
        }
        return Map.of("status", "deleted", "id", id);
    }

    public record DnssecRequest(boolean enabled) {}

    @Transactional
    @PutMapping("/zones/{id}/dnssec")
    public Map<String, Object> dnssec(@PathVariable long id,
                                      @RequestBody DnssecRequest body) {
        DnsZone zone = service.requireVisible(id);
        // Only the flag is stored here; the rollout call below passes the changed zone to
        // DnsService.
        zone.setDnssecEnabled(body.enabled());
        zones.save(zone);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            body.enabled() ? "DNS_DNSSEC_ENABLE" : "DNS_DNSSEC_DISABLE",
            "dns_zone", String.valueOf(id), "OK", zone.getName());
        service.rollout(zone, "DNSSEC für " + zone.getName()
            + (body.enabled() ? " eingeschaltet" : " ausgeschaltet"));
        return describeZone(zone);
    }

    /**
     * Die DNS-Daten zu EINER Domain. Findet sich keine Zone, sagt die
     * Antwort, woran das liegen kann.
     */
    @Transactional(readOnly = true)
    @GetMapping("/domains/{vhostId}")
    public Map<String, Object> fuerDomain(@PathVariable long vhostId) {
        // Resolves the domain first and checks scope on the vhost itself, not on a zone, because
        // the zone may belong to another subscription.
        Vhost v = vhosts.findById(vhostId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        // The zone may be missing; eigner still gets called and yields the vhost whose zone this
        // is, which for an ordinary domain is the domain itself.
        DnsZone zone = zonenSuche.zoneFuer(v).orElse(null);
        Vhost haupt = zonenSuche.eigner(v, zone);
        // True only for a top-level vhost (no parent) whose zone owner is a different vhost, for
        // example shop.example.com created as its own domain while example.com holds the zone.
        boolean herausgeloest = v.getParent() == null && !haupt.getId().equals(v.getId());

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        m.put("subdomain", v.getParent() != null);

        /// Liegt die Domain in der Zone einer anderen Hauptdomain? Dann
        /// nennt die Antwort diese Hauptdomain mit.
        m.put("herausgeloest", herausgeloest);
        m.put("hauptVhostId", haupt.getId());
        m.put("hauptHostname", haupt.getHostname());
        // Tells the client whether it may open the owning domain; the owner can belong to another
        // subscription.
        m.put("hauptSichtbar", scope.maySee(haupt));

        // Without a zone the answer carries only the domain fields, zoneId null and the
        // explanatory hint.
        if (zone == null) {
            m.put("zoneId", null);
            m.put("hinweis", "Zu dieser Domain gibt es in Kastra keine Zone. Entweder liegt der DNS "
                + "bei einem anderen Anbieter, oder es ist kein Node mit der Rolle dns eingerichtet.");
            return m;
        }

        /// Bei einer fremden Zone sieht der Nutzer deren Einträge nicht,
        /// nur welche Zone es ist.
        if (herausgeloest && !scope.maySee(zone.getSubscription())) {
            m.put("zoneId", zone.getId());
            m.put("name", zone.getName());
            return m;
        }

        /// get() überschreibt einige Schlüssel mit Zonendaten; die
        /// Angaben zur Domain werden danach wieder gesetzt.
        m.putAll(get(zone.getId()));
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        m.put("subdomain", v.getParent() != null);
        m.put("herausgeloest", herausgeloest);
        m.put("hauptVhostId", haupt.getId());
        m.put("hauptHostname", haupt.getHostname());
        m.put("hauptSichtbar", scope.maySee(haupt));
        m.put("zoneId", zone.getId());
        return m;
    }

    /** Der zuletzt gespeicherte DNS-Befund zu dieser Domain samt Subdomains. */
    @Transactional(readOnly = true)
    @GetMapping("/domains/{vhostId}/befund")
    public Map<String, Object> befund(@PathVariable long vhostId) {
        // Returns only what is already stored; no new check is run for this GET.
        Vhost v = vhosts.findById(vhostId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        return befundAntwort(v);
    }

    /// Nochmal prüfen, auf Knopfdruck.
    @PostMapping("/domains/{vhostId}/befund")
    public Map<String, Object> befundPruefen(@PathVariable long vhostId) {
        Vhost v = vhosts.findById(vhostId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        // Runs the check for the domain and its subdomains first, so the response below already
        // contains the fresh results.
        befundService.pruefeSamtSubdomains(vhostId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DNS_BEFUND_PRUEFEN", "vhost", String.valueOf(vhostId), "OK", v.getHostname());
        return befundAntwort(v);
    }

    /**
     * Builds the response from the stored results of the domain and its subdomains and counts the
     * entries that DnsBefund.istWarnung flags.
     */
    private Map<String, Object> befundAntwort(Vhost v) {
        List<DnsBefund> liste =
            befundService.fuerSamtSubdomains(v.getId());
        List<Map<String, Object>> eintraege = new ArrayList<>();
        int warnungen = 0;
        for (var b : liste) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("zweck", b.getZweck());
            m.put("name", b.getName());
            m.put("soll", b.getSoll());
            m.put("ist", b.getIst());
            m.put("stand", b.getStand());
            m.put("geprueft", b.getGeprueft());
            eintraege.add(m);
            if (b.istWarnung()) {
                warnungen++;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        m.put("eintraege", eintraege);
        m.put("warnungen", warnungen);
        // The top-level check time is the geprueft value of the first entry in the order
        // fuerSamtSubdomains returns them, and null when nothing has been checked yet.
        m.put("geprueft", liste.isEmpty() ? null : liste.get(0).getGeprueft());
        return m;
    }

    /** Welche Eintraege der Zone Kastra in seine Pflege uebernehmen koennte. */
    @Transactional(readOnly = true)
    @GetMapping("/zones/{id}/uebernahme-vorschau")
    public Map<String, Object> uebernahmeVorschau(@PathVariable long id) {
        DnsZone zone = service.requireVisible(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("zone", zone.getName());
        // Lists the candidates in the same shape as the zone's record listing, so the client can
        // offer them for selection before calling uebernehmen.
        m.put("eintraege", service.uebernahmeKandidaten(zone).stream()
            .map(DnsController::describeRecord).toList());
        return m;
    }

    /**
     * A null or empty list means every candidate, not none.
     */
    public record UebernahmeRequest(List<Long> ids) {}

    /**
     * Nimmt Eintraege in die Pflege durch Kastra auf. Ohne ids gelten
     * alle Kandidaten, sonst nur die genannten.
     */
    @Transactional
    @PostMapping("/zones/{id}/uebernehmen")
    public Map<String, Object> uebernehmen(@PathVariable long id,
                                           @RequestBody(required = false) UebernahmeRequest body) {
        DnsZone zone = service.requireVisible(id);
        // A missing body, a null list and an empty list all become null, which the service takes
        // as all candidates; duplicate ids collapse in the set.
        Set<Long> nurDiese = body == null || body.ids() == null || body.ids().isEmpty()
            ? null : new LinkedHashSet<>(body.ids());
        int anzahl = service.uebernehmen(zone, nurDiese);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DNS_RECORDS_UEBERNAHME", "dns_zone", String.valueOf(id), "OK",
            zone.getName() + ": " + anzahl + " Einträge werden jetzt von Kastra gepflegt");
        // Answers with the full zone view so the client sees the new source of each record.
        return get(id);
    }

    /**
     * id links an entry to a stored record; ttl defaults to 3600 and disabled to false in
     * validate.
     */
    public record RecordRequest(Long id, @NotBlank String name, @NotBlank String type,
                                @NotBlank String content, Integer ttl, Boolean disabled) {}

    /**
     * Die Eintragsliste wird als Ganzes gespeichert. Eintraege mit
     * bekannter id werden fortgeschrieben, geaenderte gelten danach als
     * von Hand gepflegt; was in der Liste fehlt, faellt weg.
     */
    @Transactional
    @PutMapping("/zones/{id}/records")
    public Map<String, Object> replace(@PathVariable long id,
                                       @RequestBody List<RecordRequest> body) {
        DnsZone zone = service.requireVisible(id);
        // Either every entry passes validation or an exception stops the request before any record
        // is touched.
        List<DnsRecord> wanted = validate(zone, body);
        pruefeWebmailName(zone, body, wanted);

        // validate returns exactly one record per request entry in the same order, so index i in
        // wanted and in eingang refers to the same entry.
        List<RecordRequest> eingang = body == null ? List.of() : body;
        // Keyed by record id; entries are removed as they are matched, so what is left at the end
        // are records the new list no longer contains.
        Map<Long, DnsRecord> bekannt = new LinkedHashMap<>();
        for (DnsRecord r : zone.getRecords()) {
            bekannt.put(r.getId(), r);
        }
        List<DnsRecord> neuzugang = new ArrayList<>();
        for (int i = 0; i < wanted.size(); i++) {
            DnsRecord neu = wanted.get(i);
            Long kennung = i < eingang.size() ? eingang.get(i).id() : null;
            // An unknown id, a missing id, or an id already used by an earlier entry in the same
            // list finds nothing and adds a new record.
            DnsRecord alt = kennung == null ? null : bekannt.remove(kennung);
            if (alt == null) {
                neuzugang.add(neu);
            } else {
                // Only name, type, content and TTL count as changes, and the name is compared
                // case-insensitively; toggling disabled alone keeps the record's current source.
                if (!unveraendert(alt, neu)) {
                    // A record that differs from the stored one is now hand-maintained.
                    alt.setQuelle("hand");
                }
                alt.setName(neu.getName());
                alt.setType(neu.getType());
                alt.setContent(neu.getContent());
                alt.setTtl(neu.getTtl());
                alt.setDisabled(neu.isDisabled());
            }
        }
        // Was jetzt noch in bekannt steht, kam in der Liste nicht mehr vor.
        zone.getRecords().removeIf(vorhanden -> bekannt.containsKey(vorhanden.getId()));
        // New records are attached only after the removal, so removeIf never sees them.
        zone.getRecords().addAll(neuzugang);
        zones.save(zone);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DNS_RECORDS_REPLACE", "dns_zone", String.valueOf(id), "OK",
            zone.getName() + ": " + wanted.size() + " Einträge");
        // The audit entry counts the submitted records, not the number that actually changed.
        service.rollout(zone, "Einträge der Zone " + zone.getName() + " geändert");
        return get(id);
    }

    /**
     * Was wuerde sich mit diesen Eintraegen aendern? Dieselbe Pruefung
     * wie beim Speichern; gespeichert wird hier nichts.
     */
    @Transactional(readOnly = true)
    @PostMapping("/zones/{id}/records/diff")
    public Map<String, Object> diff(@PathVariable long id,
                                    @RequestBody List<RecordRequest> body) {
        DnsZone zone = service.requireVisible(id);
        List<DnsRecord> wanted = validate(zone, body);
        pruefeWebmailName(zone, body, wanted);

        // The current state is read from the repository, not from the zone's collection.
        Map<String, String> before = new LinkedHashMap<>();
        for (DnsRecord r : records.findByZoneIdOrderByNameAscTypeAsc(id)) {
            // Because the key holds name, type and content, a record whose content changes shows
            // up as one removed and one added line; "changed" only catches TTL or disabled
            // changes.
            before.put(key(r), line(r));
        }
        Map<String, String> after = new LinkedHashMap<>();
        for (DnsRecord r : wanted) {
            after.put(key(r), line(r));
        }

        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        for (var entry : after.entrySet()) {
            String old = before.get(entry.getKey());
            if (old == null) {
                added.add(entry.getValue());
            } else if (!old.equals(entry.getValue())) {
                changed.add(old + "  ->  " + entry.getValue());
            }
        }
        for (var entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                removed.add(entry.getValue());
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("zone", zone.getName());
        m.put("added", added);
        m.put("removed", removed);
        m.put("changed", changed);
        // Everything before that was neither removed nor changed counts as unchanged; for example
        // 5 records before with 1 removed and 1 changed gives 3.
        m.put("unchanged", before.size() - removed.size() - changed.size());
        return m;
    }

    /**
     * When WebmailNamen reports an owner for this zone's webmail name, every submitted record
     * under that name is run through pruefeFrei unless it repeats a stored record unchanged.
     */
    private void pruefeWebmailName(DnsZone zone, List<RecordRequest> body,
                                   List<DnsRecord> wanted) {
        // Both this name and each record name are canonicalised, so a trailing dot or letter case
        // does not hide a record under the webmail name.
        String webmail = DnsService.canonical(WebmailNamen.name(zone.getName()));
        if (webmailNamen.inhaber(webmail).isEmpty()) {
            return;
        }
        Map<Long, DnsRecord> bekannt = new LinkedHashMap<>();
        for (DnsRecord r : zone.getRecords()) {
            bekannt.put(r.getId(), r);
        }
        List<RecordRequest> eingang = body == null ? List.of() : body;
        for (int i = 0; i < wanted.size(); i++) {
            DnsRecord neu = wanted.get(i);
            if (!webmail.equals(DnsService.canonical(neu.getName()))) {
                continue;
            }
            // Ein unveraenderter Eintrag unter dem Webmail-Namen wird
            // nicht erneut geprueft.
            Long kennung = i < eingang.size() ? eingang.get(i).id() : null;
            // Uses the same positional pairing of request entry and validated record as replace.
            DnsRecord alt = kennung == null ? null : bekannt.get(kennung);
            // Name, type (case-insensitive) and content must all match the stored record; a
            // changed TTL alone still counts as unchanged.
            boolean wieBisher = alt != null
                && DnsService.canonical(alt.getName()).equals(webmail)
                && alt.getType().equalsIgnoreCase(neu.getType())
                && alt.getContent().equals(neu.getContent());
            if (!wieBisher) {
                // The message passed in tells the user that nothing was saved, since this runs
                // before replace touches any record.
                webmailNamen.pruefeFrei(webmail, "Es wurde nichts gespeichert.");
            }
        }
    }

    /**
     * TTL is compared as a plain int; the disabled flag is left out on purpose of this comparison,
     * so it never marks a record as hand-maintained.
     */
    private static boolean unveraendert(DnsRecord alt, DnsRecord neu) {
        return alt.getName().equalsIgnoreCase(neu.getName())
            && alt.getType().equalsIgnoreCase(neu.getType())
            && alt.getContent().equals(neu.getContent())
            && alt.getTtl() == neu.getTtl();
    }

    /**
     * Turns the request into unsaved DnsRecord objects for the zone and stops at the first bad
     * entry; a null body yields an empty list, which replace would treat as removing every record.
     */
    private List<DnsRecord> validate(DnsZone zone, List<RecordRequest> body) {
        List<DnsRecord> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Set<String> zeilen = new LinkedHashSet<>();
        for (RecordRequest r : body == null ? List.<RecordRequest>of() : body) {
            // The type is trimmed and upper-cased, so " cname" is accepted as CNAME; a null type
            // becomes "" and fails the check below.
            String type = r.type() == null ? "" : r.type().trim().toUpperCase();
            if (!TYPES.contains(type)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Eintragstyp \"" + type + "\" wird nicht unterstützt.")
                    .hint("Möglich sind: " + String.join(", ", TYPES));
            }
            // aufgeloesterName in DnsService turns the entered name into a full name in the zone,
            // which is then required to equal the zone name or end with a dot followed by it.
            String name = DnsService.aufgeloesterName(zone, r.name());
            if (!name.equals(zone.getName()) && !name.endsWith("." + zone.getName())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Der Eintrag " + name + " gehört nicht zur Zone " + zone.getName() + ".")
                    .hint("Jeder Eintrag muss auf den Zonennamen enden.");
            }
            // A missing TTL becomes 3600; the allowed range is 60 seconds to 604800 seconds, one
            // week.
            int ttl = r.ttl() == null ? 3600 : r.ttl();
            if (ttl < 60 || ttl > 604800) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Die TTL " + ttl + " liegt außerhalb des erlaubten Bereichs.")
                    .hint("Erlaubt sind 60 bis 604800 Sekunden.");
            }
            /// Kurz geschriebene Ziele werden zu absoluten Namen ergänzt.
            String content = DnsService.absolutesZiel(type,
                DnsService.aufgeloesterInhalt(zone, type, r.content()));
            if (content.isEmpty()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Der Eintrag " + name + " (" + type + ") hat keinen Inhalt.");
            }
            requireContent(name, type, content);
            // By operator precedence this is (CNAME and any earlier record at this name) or (an
            // earlier CNAME at this name), so the conflict is caught whichever comes first; two
            // CNAMEs at one name also fail.
            if ("CNAME".equals(type) && seen.stream().anyMatch(k -> k.startsWith(name + "|"))
                    || seen.contains(name + "|CNAME")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Zu " + name + " gibt es einen CNAME und daneben weitere Einträge."
                            + " Das ist nicht zulässig.")
                    .hint("Ein CNAME muss allein stehen.");
            }

            /// Dieselbe Zeile zweimal wird abgelehnt.
            if (!zeilen.add(name + "|" + type + "|" + content)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Zu " + name + " (" + type + ") steht \"" + content + "\" zweimal."
                            + " Es wurde nichts gespeichert.")
                    .hint("Entferne die doppelte Zeile. Mehrere Adressen unter demselben Namen"
                        + " sind erlaubt, dieselbe zweimal nicht.");
            }

            // Recorded only after all checks, so a rejected entry never affects later checks.
            seen.add(name + "|" + type);
            DnsRecord record = DnsService.record(zone, name, type, content, ttl);
            // A null disabled flag counts as false.
            record.setDisabled(Boolean.TRUE.equals(r.disabled()));
            out.add(record);
        }
        return out;
    }

    /**
     * Prueft die Form des Inhalts fuer Typen mit einem Namen als Ziel,
     * damit der Fehler den betroffenen Eintrag nennt.
     */
    private static void requireContent(String name, String type, String content) {
        switch (type) {
            // Single-name types must consist of the target name alone.
            case "CNAME", "ALIAS", "NS", "PTR" -> requireTarget(name, type, content);
            case "MX" -> {
                // MX content must be exactly two whitespace-separated parts, for example "10
                // mail.example.com.": a preference of 0 to 65535 and a target name.
                String[] teile = content.split("\\s+");
                if (teile.length != 2 || !isNumber(teile[0], 65535)) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der MX-Eintrag zu " + name + " braucht eine Vorrangzahl vor dem Ziel.")
                        .hint("Erwartet wird zum Beispiel \"10 " + zielTeil(content) + "\";"
                            + " der Mailserver mit der kleinsten Zahl wird zuerst gefragt.")
                        .detail(content);
                }
                requireTarget(name, type, teile[1]);
            }
            case "SRV" -> {
                String[] teile = content.split("\\s+");
                // SRV content must be priority, weight and port, each 0 to 65535, followed by the
                // target; "0 1 443 mail.example.com." splits into exactly those four parts.
                if (teile.length != 4 || !isNumber(teile[0], 65535)
                        || !isNumber(teile[1], 65535) || !isNumber(teile[2], 65535)) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der SRV-Eintrag zu " + name + " hat nicht die erwartete Form.")
                        .hint("Erwartet werden Vorrang, Gewicht, Port und Ziel, zum Beispiel"
                            + " \"0 1 443 mail.example.com.\".")
                        .detail(content);
                }
                requireTarget(name, type, teile[3]);
            }
            default -> {
                // Die übrigen Typen werden hier nicht weiter geprüft.
            }
        }
    }

    private static void requireTarget(String name, String type, String target) {
        // The whole target must match, including the optional trailing dot, so an IP address or a
        // name with a space is rejected.
        if (!ZIELNAME.matcher(target).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das Ziel \"" + target + "\" des " + type + "-Eintrags zu " + name
                        + " ist kein gültiger Name.")
                .hint("Erwartet wird ein Name wie mail.example.com;"
                    + " der Punkt am Ende kommt von selbst dazu.");
        }
    }

    /**
     * Returns the text after the last space, or the whole content when it has no space.
     */
    private static String zielTeil(String content) {
        int space = content.lastIndexOf(' ');
        return space < 0 ? content : content.substring(space + 1);
    }

    /**
     * Accepts only 1 to 5 digits, which keeps parseInt from overflowing; "65535" passes for max
     * 65535, "65536" fails the bound and "123456" fails the length check.
     */
    private static boolean isNumber(String value, int max) {
        if (value.isEmpty() || value.length() > 5) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return Integer.parseInt(value) <= max;
    }

    /**
     * Used on zone names in create; record names are checked against the zone name in validate
     * instead.
     */
    private static void requireHostname(String name) {
        if (!HOSTNAME.matcher(name).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "\"" + name + "\" ist kein gültiger Zonenname.")
                .hint("Erwartet wird ein Name wie example.com.");
        }
    }

    /**
     * Identity for the diff; TTL and disabled are left out so those changes show up as "changed"
     * rather than add and remove.
     */
    private static String key(DnsRecord r) {
        return r.getName() + "|" + r.getType() + "|" + r.getContent();
    }

    private static String line(DnsRecord r) {
        return String.format("%s %d IN %s %s%s", r.getName(), r.getTtl(), r.getType(),
            r.getContent(), r.isDisabled() ? "   (aus)" : "");
    }

    /**
     * Every optional relation is mapped to null rather than left out, so clients always find the
     * same keys.
     */
    private static Map<String, Object> describeZone(DnsZone z) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", z.getId());
        m.put("name", z.getName());
        m.put("kind", z.getKind());
        m.put("dnssecEnabled", z.isDnssecEnabled());
        m.put("masters", z.getMasters());
        m.put("serverId", z.getServer() == null ? null : z.getServer().getId());
        m.put("serverHostname", z.getServer() == null ? null : z.getServer().getHostname());
        m.put("subscriptionId", z.getSubscription() == null ? null : z.getSubscription().getId());
        m.put("vhostId", z.getVhost() == null ? null : z.getVhost().getId());
        m.put("vhostHostname", z.getVhost() == null ? null : z.getVhost().getHostname());
        m.put("createdAt", z.getCreatedAt());
        return m;
    }

    /**
     * quelle and zweck tell the client where a record came from and what it is for; replace sets
     * quelle to "hand" for edited records.
     */
    private static Map<String, Object> describeRecord(DnsRecord r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("name", r.getName());
        m.put("type", r.getType());
        m.put("content", r.getContent());
        m.put("ttl", r.getTtl());
        m.put("disabled", r.isDisabled());
        m.put("quelle", r.getQuelle());
        m.put("zweck", r.getZweck());
        return m;
    }
}
