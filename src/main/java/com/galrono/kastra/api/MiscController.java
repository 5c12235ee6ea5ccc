/*
 * REST endpoints under /api/v1 for customers, plans, branding, node capabilities, the audit log
 * and its retention, log cleanup and drift events. Read endpoints narrow their results through
 * AccessScope, so callers who do not see everything only get rows tied to their own view; most
 * write endpoints require the ADMIN role and, after a successful change, record an entry through
 * AuditService. A plan update first takes a snapshot of the old limits, then validates and applies
 * the request, saves, and finally copies the new limits to matching subscriptions and triggers an
 * asynchronous apply on each affected node. Responses are assembled as ordered maps rather than
 * returned as entities.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.auslastung.AuslastungService;
import com.galrono.kastra.auslastung.Befund;
import com.galrono.kastra.config.Betrieb;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.AuditLog;
import com.galrono.kastra.domain.Branding;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.DriftEvent;
import com.galrono.kastra.domain.Organization;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Setting;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.ProtokollAufraeumService;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.AuditLogRepository;
import com.galrono.kastra.repo.BrandingRepository;
import com.galrono.kastra.repo.CustomerRepository;
import com.galrono.kastra.repo.DriftEventRepository;
import com.galrono.kastra.repo.OrganizationRepository;
import com.galrono.kastra.repo.PlanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SettingRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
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

/** Diverse Endpunkte: Kunden, Tarife, Branding, Audit-Log, Drift. */
@RestController
@RequestMapping("/api/v1")
public class MiscController {

    /**
     * All collaborators arrive through the constructor and are never reassigned; the controller
     * itself holds no mutable state between requests.
     */
    private final CustomerRepository customers;
    private final PlanRepository plans;
    private final OrganizationRepository organizations;
    private final BrandingRepository brandings;
    private final AuditLogRepository auditLogs;
    private final DriftEventRepository drifts;
    private final CurrentUser currentUser;
    private final Betrieb betrieb;
    private final AuditService audit;
    private final SettingRepository settings;
    private final ProtokollAufraeumService protokollAufraeumen;
    private final AccessScope scope;
    private final AppUserRepository users;
    private final SubscriptionRepository subscriptions;
    private final ApplyService apply;
    private final ServerRepository servers;
    private final AuslastungService auslastung;

    public MiscController(CustomerRepository customers, PlanRepository plans,
                          OrganizationRepository organizations, BrandingRepository brandings,
                          AuditLogRepository auditLogs, DriftEventRepository drifts,
                          CurrentUser currentUser, Betrieb betrieb, AuditService audit,
                          SettingRepository settings, ProtokollAufraeumService protokollAufraeumen,
                          AccessScope scope, AppUserRepository users, SubscriptionRepository subscriptions,
                          ApplyService apply, ServerRepository servers, AuslastungService auslastung) {
        this.customers = customers;
        this.plans = plans;
        this.organizations = organizations;
        this.brandings = brandings;
        this.auditLogs = auditLogs;
        this.drifts = drifts;
        this.currentUser = currentUser;
        this.betrieb = betrieb;
        this.audit = audit;
        this.settings = settings;
        this.protokollAufraeumen = protokollAufraeumen;
        this.scope = scope;
        this.users = users;
        this.subscriptions = subscriptions;
        this.apply = apply;
        this.servers = servers;
        this.auslastung = auslastung;
    }

    /**
     * The read-only transaction spans the mapping below, so each customer's organization and
     * reseller user are read inside the same transaction as the page query.
     */
    @Transactional(readOnly = true)
    @GetMapping("/customers")
    public List<Map<String, Object>> listCustomers(@RequestParam(defaultValue = "0") int page,
                                                   @RequestParam(defaultValue = "500") int size) {
        // Nur die Kunden, die in der Sicht des Aufrufers liegen.
        var sicht = scope.sicht();
        // The caller's view (admin flag, reseller id, customer id) is passed to the query, and
        // page and size are turned into a page request by VhostController.seite; only the page
        // content is returned, not totals.
        return customers
                .findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId(), VhostController.seite(page, size))
                .getContent().stream()
                .map(c -> {
                    // A LinkedHashMap keeps the key order stable in the JSON output and, unlike
                    // Map.of, accepts null values such as a missing email or company.
                    Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("id", c.getId());
                    m.put("name", c.getName());
                    m.put("email", c.getEmail());
                    m.put("company", c.getCompany());
                    m.put("organizationId", c.getOrganization().getId());
                    // Customers without a reseller are reported with resellerUserId null rather
                    // than leaving the key out.
                    m.put("resellerUserId",
                            c.getResellerUser() == null ? null : c.getResellerUser().getId());
                    return m;
                })
                .toList();
    }

    /**
     * All fields may be absent in the JSON; only name is enforced, and organizationId null selects
     * the first organization found.
     */
    public record CustomerRequest(String name, String email, String company, Long organizationId) {}

    /**
     * Neuen Kunden anlegen. Legt ein Wiederverkäufer ihn an, wird er ihm als
     * {@code resellerUser} zugeordnet; ohne Organisation gilt die erste.
     */
    @PostMapping("/customers")
    @PreAuthorize("hasAnyRole('ADMIN','RESELLER')")
    public Map<String, Object> createCustomer(@RequestBody CustomerRequest body) {
        // The operating flag "kunden" is checked before any lookup or validation, so it is
        // evaluated even for requests that would fail later.
        betrieb.require("kunden");
        // The organization is resolved before the name is validated, so a request with an unknown
        // organizationId and no name reports NOT_FOUND, not the missing name.
        Organization org = body.organizationId() == null
                ? organizations.findAll().stream().findFirst().orElseThrow()
                : organizations.findById(body.organizationId())
                        .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                                "Die Organisation existiert nicht."));

        // A null, empty or whitespace-only name is rejected; e.g. "  " fails here, while " Acme "
        // passes and is stored as "Acme".
        if (body.name() == null || body.name().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Kundenname fehlt. Es wurde nichts angelegt.")
                    .field("name", "Pflichtfeld");
        }

        Customer c = new Customer();
        c.setOrganization(org);
        // Only the name is trimmed; email and company are stored exactly as sent, including null.
        c.setName(body.name().trim());
        c.setEmail(body.email());
        c.setCompany(body.company());
        // When the caller has a reseller id, that user becomes the customer's reseller; if the id
        // finds no user, the reseller stays null instead of failing. Admins without a reseller id
        // create customers with no reseller.
        scope.resellerId().ifPresent(id ->
                c.setResellerUser(users.findById(id).orElse(null)));

        Customer saved = customers.save(c);
        // Map.of rejects null values, which is acceptable here because the saved customer has an
        // id and the name was checked to be non-blank.
        return Map.of("id", saved.getId(), "name", saved.getName());
    }

    /** Angaben für Arbeitsspeicher- und CPU-Grenzen in der Form, die systemd annimmt. */
    private static final java.util.regex.Pattern MEMORY_MAX =
            java.util.regex.Pattern.compile("^(infinity|\\d+(\\.\\d+)?[KMGT]?|\\d{1,3}%)$");

    /**
     * Accepts one to five digits followed by a percent sign, e.g. "100%" or "250%", but not
     * "1.5%", "200" or "100000%". MEMORY_MAX above accepts "infinity", a whole or decimal number
     * with an optional K, M, G or T suffix ("512M", "1.5G"), or a percentage of at most three
     * digits ("50%", but not "1000%").
     */
    private static final java.util.regex.Pattern CPU_QUOTA =
            java.util.regex.Pattern.compile("^\\d{1,5}%$");

    /**
     * Full visibility returns every plan with its subscription count; any other caller gets only
     * plans referenced by subscriptions in their view, without the count, so usage numbers of
     * other customers stay out of the response.
     */
    @GetMapping("/plans")
    @Transactional(readOnly = true)
    public List<Map<String, Object>> listPlans() {
        // Wer alles sieht, bekommt jeden Tarif samt Belegung; sonst nur die
        // Tarife der sichtbaren Subscriptions.
        if (scope.seesEverything()) {
            return plans.findAll().stream().map(p -> describePlan(p, true)).toList();
        }
        var sicht = scope.sicht();
        // The plan ids are held in a set so the filter below does a constant-time lookup per plan;
        // the LinkedHashSet also drops duplicate ids from the query.
        java.util.Set<Long> eigene = new java.util.LinkedHashSet<>(
                subscriptions.sichtbareTarife(sicht.admin(), sicht.resellerId(), sicht.customerId()));
        // Order follows plans.findAll, not the order of the visible ids.
        return plans.findAll().stream().filter(p -> eigene.contains(p.getId()))
                .map(p -> describePlan(p, false)).toList();
    }

    /** Mit {@code mitBelegung} kommt die Zahl der Subscriptions auf dem Tarif hinzu. */
    private Map<String, Object> describePlan(Plan p, boolean mitBelegung) {
        // Keys are inserted in a fixed order, and the LinkedHashMap allows null limits that Map.of
        // would reject.
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("name", p.getName());
        m.put("diskQuotaBytes", p.getDiskQuotaBytes());
        m.put("memoryMax", p.getMemoryMax());
        m.put("cpuQuota", p.getCpuQuota());
        m.put("ioWeight", p.getIoWeight());
        m.put("tasksMax", p.getTasksMax());
        m.put("trafficBytes", p.getTrafficBytes());
        m.put("maxDomains", p.getMaxDomains());
        m.put("maxDatabases", p.getMaxDatabases());
        m.put("maxMailboxes", p.getMaxMailboxes());
        if (mitBelegung) {
            // One count query runs per plan, so listing n plans with usage issues n extra queries.
            m.put("subscriptionCount", subscriptions.countByPlanId(p.getId()));
        }
        return m;
    }

    /**
     * Every field is optional; a null field leaves the plan's current value untouched in
     * applyPlan, and on update a null name keeps the current name.
     */
    public record PlanRequest(String name, Long diskQuotaBytes, String memoryMax, String cpuQuota,
                              Integer ioWeight, Integer tasksMax, Long trafficBytes,
                              Integer maxDomains, Integer maxDatabases, Integer maxMailboxes) {}

    /**
     * Tarife anlegen, ändern und löschen. Wird ein Tarif geändert, ziehen die
     * Subscriptions nach, deren Grenzen fehlen oder noch denen des Tarifs
     * entsprechen; von Hand abweichende Werte bleiben.
     */
    @PostMapping("/plans")
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    public Map<String, Object> createPlan(@RequestBody PlanRequest body) {
        // New plans always belong to the first organization returned; orElseThrow fails when no
        // organization exists at all.
        Organization org = organizations.findAll().stream().findFirst().orElseThrow();
        Plan p = new Plan();
        p.setOrganization(org);
        // The name is checked before any limit, so a missing or taken name is reported even if
        // limits are also invalid.
        p.setName(planName(body, org, null));
        applyPlan(p, body);
        p = plans.save(p);

        // The audit entry is written after save so that it carries the generated plan id.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PLAN_CREATE",
                "plan", String.valueOf(p.getId()), "OK", p.getName());
        return describePlan(p, true);
    }

    @PutMapping("/plans/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    public Map<String, Object> updatePlan(@PathVariable Long id, @RequestBody PlanRequest body) {
        Plan p = plans.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Der Tarif existiert nicht."));
        // The snapshot must be taken before planName and applyPlan change p; taken afterwards, the
        // old and new limits would be equal and rolloutPlan could only fill subscriptions whose
        // values are null.
        Grenzen alt = Grenzen.von(p);

        // Ein Tarif kann umbenannt werden — aber nur auf einen, der noch frei ist.
        if (body.name() != null) {
            // Passing the plan's own id lets the plan keep its current name; a non-null but blank
            // name still fails in planName.
            p.setName(planName(body, p.getOrganization(), p.getId()));
        }
        applyPlan(p, body);
        p = plans.save(p);

        // Rollout runs after the plan is saved, so the subscriptions receive the validated and
        // trimmed values; the returned count goes into the audit detail.
        int nachgezogen = rolloutPlan(p, alt);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PLAN_UPDATE",
                "plan", String.valueOf(p.getId()), "OK",
                p.getName() + ", " + nachgezogen + " Subscription(s) nachgezogen");
        return describePlan(p, true);
    }

    /**
     * Löschen ist nur erlaubt, wenn keine Subscription mehr auf dem Tarif hängt;
     * sonst wird abgelehnt und gezeigt, welche noch dranhängen.
     */
    @DeleteMapping("/plans/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    @Transactional
    public Map<String, Object> deletePlan(@PathVariable Long id) {
        Plan p = plans.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Der Tarif existiert nicht."));
        // Existing subscriptions are loaded once and reused both for the emptiness check and for
        // the error details.
        List<Subscription> haengen = subscriptions.findByPlanId(id);
        if (!haengen.isEmpty()) {
            // With three subscriptions attached, the hint asks to reassign "3 betroffenen
            // Subscriptions" and the detail lists their names joined by ", "; nothing is deleted.
            throw KastraException.of(ErrorCode.PLAN_IN_USE)
                    .hint("Weise den " + haengen.size() + " betroffenen Subscriptions zuerst "
                            + "einen anderen Tarif zu.")
                    .detail(haengen.stream().map(Subscription::getName)
                            .collect(java.util.stream.Collectors.joining(", ")));
        }
        // The name is read before deleting so the audit entry and response can still show it.
        String name = p.getName();
        plans.delete(p);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "PLAN_DELETE",
                "plan", String.valueOf(id), "OK", name);
        return Map.of("id", id, "name", name);
    }

    /**
     * Prüft, dass der Name gesetzt und in der Organisation noch frei ist, und
     * gibt ihn getrimmt zurück.
     */
    private String planName(PlanRequest body, Organization org, Long eigeneId) {
        // Null, empty and whitespace-only names are all rejected with a field error on "name".
        if (body.name() == null || body.name().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Name des Tarifs fehlt. Es wurde nichts gespeichert.")
                    .field("name", "Pflichtfeld");
        }
        String sauber = body.name().trim();
        // The lookup uses the trimmed name, so " Basic " and "Basic" collide within the same
        // organization.
        plans.findByOrganizationIdAndName(org.getId(), sauber).ifPresent(vorhanden -> {
            // On create eigeneId is null, so any existing plan with that name conflicts; on
            // update, e.g. renaming plan 7 to "Basic" passes if "Basic" is plan 7 itself and fails
            // with PLAN_NAME_TAKEN if it is plan 9.
            if (!vorhanden.getId().equals(eigeneId)) {
                throw KastraException.of(ErrorCode.PLAN_NAME_TAKEN)
                        .hint("Wähle einen anderen Namen oder bearbeite den vorhandenen Tarif.")
                        .field("name", "bereits vergeben");
            }
        });
        return sauber;
    }

    /**
     * Snapshot of the five limits that rolloutPlan compares against; traffic and the domain,
     * database and mailbox quotas are not part of it and are never copied to subscriptions.
     */
    private record Grenzen(long disk, String memory, String cpu, int io, int tasks) {
        static Grenzen von(Plan p) {
            return new Grenzen(p.getDiskQuotaBytes(), p.getMemoryMax(), p.getCpuQuota(),
                    p.getIoWeight(), p.getTasksMax());
        }
    }

    /**
     * Überträgt die Grenzen des Tarifs auf die Subscriptions, deren Wert fehlt
     * oder noch dem alten Tarifwert entspricht, und stößt das Anwenden auf den
     * betroffenen Nodes an. Liefert die Zahl der geänderten Subscriptions.
     */
    private int rolloutPlan(Plan p, Grenzen alt) {
        java.util.Set<Long> nodes = new java.util.LinkedHashSet<>();
        int nachgezogen = 0;
        // Each limit of each subscription is handled on its own: a null value, or one equal to the
        // old plan value, takes the new plan value, while a hand-set differing value is kept.
        for (Subscription sub : subscriptions.findByPlanId(p.getId())) {
            boolean geaendert = false;
            // Example: the old plan had memoryMax "2G" and the new one "4G"; a subscription at
            // "2G" moves to "4G", one at "8G" stays. A field that already holds the new plan value
            // is left alone and does not count as a change.
            if ((sub.getDiskQuotaBytes() == null
                    || sub.getDiskQuotaBytes().longValue() == alt.disk())
                    && !java.util.Objects.equals(sub.getDiskQuotaBytes(), p.getDiskQuotaBytes())) {
                sub.setDiskQuotaBytes(p.getDiskQuotaBytes());
                geaendert = true;
            }
            if ((sub.getMemoryMax() == null || sub.getMemoryMax().equals(alt.memory()))
                    && !java.util.Objects.equals(sub.getMemoryMax(), p.getMemoryMax())) {
                sub.setMemoryMax(p.getMemoryMax());
                geaendert = true;
            }
            if ((sub.getCpuQuota() == null || sub.getCpuQuota().equals(alt.cpu()))
                    && !java.util.Objects.equals(sub.getCpuQuota(), p.getCpuQuota())) {
                sub.setCpuQuota(p.getCpuQuota());
                geaendert = true;
            }
            if ((sub.getIoWeight() == null || sub.getIoWeight().intValue() == alt.io())
                    && !java.util.Objects.equals(sub.getIoWeight(), p.getIoWeight())) {
                sub.setIoWeight(p.getIoWeight());
                geaendert = true;
            }
            if ((sub.getTasksMax() == null || sub.getTasksMax().intValue() == alt.tasks())
                    && !java.util.Objects.equals(sub.getTasksMax(), p.getTasksMax())) {
                sub.setTasksMax(p.getTasksMax());
                geaendert = true;
            }
            if (geaendert) {
                subscriptions.save(sub);
                nachgezogen++;
            }
            // Every subscription's server is collected, changed or not, so each node hosting the
            // plan gets an apply; the set sends each node only one.
            if (sub.getServer() != null) nodes.add(sub.getServer().getId());
        }
        for (Long serverId : nodes) {
            // The apply is triggered asynchronously with the plan name as the reason, so the
            // request does not wait for the nodes.
            apply.applyAsync(serverId, null, null, "Tarif " + p.getName() + " geändert");
        }
        return nachgezogen;
    }

    /**
     * Each present field is validated and then set in request order; the first invalid field
     * throws, and fields checked before it may already be set on p.
     */
    private void applyPlan(Plan p, PlanRequest body) {
        if (body.diskQuotaBytes() != null) {
            if (body.diskQuotaBytes() <= 0) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Speicherquota muss größer als null sein. Es wurde nichts gespeichert.")
                        .field("diskQuotaBytes", "größer als 0");
            }
            p.setDiskQuotaBytes(body.diskQuotaBytes());
        }
        if (body.memoryMax() != null) {
            // The value is trimmed both for matching and for storing, so " 2G " is accepted and
            // saved as "2G".
            if (!MEMORY_MAX.matcher(body.memoryMax().trim()).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Arbeitsspeicher ist keine gültige Angabe für systemd. "
                                        + "Es wurde nichts gespeichert.")
                        .hint("Zulässig sind etwa 2G, 512M, 50% oder infinity.")
                        .field("memoryMax", "z. B. 2G");
            }
            p.setMemoryMax(body.memoryMax().trim());
        }
        if (body.cpuQuota() != null) {
            if (!CPU_QUOTA.matcher(body.cpuQuota().trim()).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die CPU-Grenze ist keine gültige Angabe für systemd. "
                                        + "Es wurde nichts gespeichert.")
                        .hint("Prozent einer Kernlast: 100% ist ein Kern, 200% sind zwei.")
                        .field("cpuQuota", "z. B. 100%");
            }
            p.setCpuQuota(body.cpuQuota().trim());
        }
        if (body.ioWeight() != null) {
            // Allowed range is 1 to 10000 inclusive; e.g. 0 and 10001 are rejected, 100 is
            // accepted.
            if (body.ioWeight() < 1 || body.ioWeight() > 10000) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die E/A-Gewichtung liegt außerhalb des Bereichs von systemd. "
                                        + "Es wurde nichts gespeichert.")
                        .field("ioWeight", "1 bis 10000");
            }
            p.setIoWeight(body.ioWeight());
        }
        if (body.tasksMax() != null) {
            if (body.tasksMax() < 1) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Zahl der Prozesse muss mindestens 1 sein. "
                                        + "Es wurde nichts gespeichert.")
                        .field("tasksMax", "mindestens 1");
            }
            p.setTasksMax(body.tasksMax());
        }
        if (body.trafficBytes() != null) {
            // Zero is allowed and, as the hint tells the client, means no traffic limit; only
            // negative values are rejected.
            if (body.trafficBytes() < 0) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Traffic-Grenze darf nicht negativ sein. "
                                        + "Es wurde nichts gespeichert.")
                        .hint("0 bedeutet: keine Grenze.")
                        .field("trafficBytes", "0 oder größer");
            }
            p.setTrafficBytes(body.trafficBytes());
        }
        // Die Kontingente dürfen nicht negativ sein; fehlt ein Wert, bleibt der bisherige.
        p.setMaxDomains(zaehlgrenze(body.maxDomains(), p.getMaxDomains(), "maxDomains", "Domains"));
        // Each quota goes through zaehlgrenze, which returns the current value when the field is
        // absent.
        p.setMaxDatabases(zaehlgrenze(body.maxDatabases(), p.getMaxDatabases(), "maxDatabases", "Datenbanken"));
        p.setMaxMailboxes(zaehlgrenze(body.maxMailboxes(), p.getMaxMailboxes(), "maxMailboxes", "Postfächer"));
    }

    /**
     * Returns bisher for a null value and the value itself when it is zero or more; e.g. (null, 5)
     * gives 5, (0, 5) gives 0, and (-1, 5) throws with a field error named after feld.
     */
    private static int zaehlgrenze(Integer wert, int bisher, String feld, String was) {
        if (wert == null) return bisher;
        if (wert < 0) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Zahl der " + was + " darf nicht negativ sein. Es wurde nichts gespeichert.")
                    .field(feld, "0 oder größer");
        }
        return wert;
    }

    /** Branding-Angaben für die Anmeldeseite. */
    @GetMapping("/branding/public")
    public Map<String, Object> publicBranding() {
        // No role is required here; when no branding row exists, a fresh Branding is returned
        // without being saved, so the page gets whatever a new instance holds.
        Branding b = brandings.findFirstByOrderByOrganizationIdAsc().orElseGet(Branding::new);
        Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("panelName", b.getPanelName());
        response.put("logoUrl", b.getLogoUrl());
        response.put("themeMode", b.getThemeMode());
        response.put("loginGreeting", b.getLoginGreeting());
        return response;
    }

    /** Auslastung des Verbunds über die letzten {@code tage} Tage (0 = eingestellter Zeitraum). */
    @GetMapping("/auslastung")
    @PreAuthorize("hasRole('ADMIN')")
    public Befund.Gesamt auslastung(@RequestParam(defaultValue = "0") int tage) {
        return auslastung.auswerten(tage);
    }

    /** Beschreibung der Betriebs-Flags. */
    @GetMapping("/betrieb")
    public Map<String, Object> betrieb() {
        return betrieb.beschreiben();
    }

    /**
     * Rollen, Firewall und Virenscanner der sichtbaren Nodes. Wer nicht alles
     * sieht, bekommt nur die Nodes seiner Subscriptions, nach ID sortiert.
     */
    @GetMapping("/faehigkeiten")
    @Transactional(readOnly = true)
    public Map<String, Object> faehigkeiten() {
        // Full visibility lists every server in findAll order; other callers get only nodes of
        // their visible subscriptions.
        List<Server> sichtbar;
        if (scope.seesEverything()) {
            sichtbar = servers.findAll();
        } else {
            var sicht = scope.sicht();
            // The query result is copied into a new list so it can be sorted in place by id.
            sichtbar = new java.util.ArrayList<>(subscriptions.sichtbareNodes(
                    sicht.admin(), sicht.resellerId(), sicht.customerId()));
            sichtbar.sort(java.util.Comparator.comparing(Server::getId));
        }
        List<Map<String, Object>> nodes = new java.util.ArrayList<>();
        for (Server s : sichtbar) {
            Map<String, Object> n = new java.util.LinkedHashMap<>();
            n.put("id", s.getId());
            // A null role set is reported as an empty set, so clients always receive a collection.
            n.put("rollen", s.getRoles() == null ? java.util.Set.of() : s.getRoles());
            n.put("firewall", s.isFirewallEnabled());
            n.put("virenscanner", s.isAvEnabled());
            nodes.add(n);
        }
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("nodes", nodes);
        return m;
    }

    public record BrandingRequest(String panelName, String logoUrl, String themeMode,
                                  String loginGreeting) {}

    /**
     * Branding ändern — Panelname, Logo, Darstellung, Anmeldegruß. Gibt es noch
     * keines, wird es für die erste Organisation angelegt.
     */
    @PutMapping("/branding")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> updateBranding(@RequestBody BrandingRequest body) {
        // The branding with the lowest organization id is edited; if none exists, one is created
        // for the first organization in findAll and inserted by the save below.
        Branding b = brandings.findFirstByOrderByOrganizationIdAsc()
                .orElseGet(() -> {
                    Branding fresh = new Branding();
                    fresh.setOrganizationId(organizations.findAll().get(0).getId());
                    return fresh;
                });

        if (body.panelName() != null) {
            // A blank panel name clears the stored value to null, a non-blank one is trimmed, and
            // a null field leaves it unchanged; the logo URL follows the same rule.
            b.setPanelName(body.panelName().isBlank() ? null : body.panelName().trim());
        }
        if (body.logoUrl() != null) {
            b.setLogoUrl(body.logoUrl().isBlank() ? null : body.logoUrl().trim());
        }
        if (body.themeMode() != null) {
            // The comparison is exact and case-sensitive, so "Dark" or " dark" is rejected.
            if (!List.of("system", "light", "dark").contains(body.themeMode())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Darstellung kennt nur system, light und dark. "
                                        + "Es wurde nichts gespeichert.")
                        .field("themeMode", "system | light | dark");
            }
            b.setThemeMode(body.themeMode());
        }
        if (body.loginGreeting() != null) {
            // Unlike panel name and logo, a non-blank greeting is stored untrimmed, keeping its
            // leading and trailing whitespace.
            b.setLoginGreeting(body.loginGreeting().isBlank() ? null : body.loginGreeting());
        }
        b.setUpdatedAt(Instant.now());
        brandings.save(b);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BRANDING_UPDATE",
                "branding", String.valueOf(b.getOrganizationId()), "OK", b.getPanelName());

        // The response is built by reading the branding again through publicBranding, so it shows
        // the stored state in the public format.
        return publicBranding();
    }

    // --- Audit-Log ---------------------------------------------------------

    /**
     * Audit-Log, filterbar nach Benutzer, Ergebnis, Zeitpunkt und Suchtext;
     * seitenweise mit höchstens 500 Einträgen je Seite.
     */
    @GetMapping("/audit")
    @PreAuthorize("hasRole('ADMIN')")
    public List<Map<String, Object>> audit(@RequestParam(defaultValue = "0") int page,
                                           @RequestParam(defaultValue = "100") int size,
                                           @RequestParam(required = false) String benutzer,
                                           @RequestParam(required = false) String ergebnis,
                                           @RequestParam(required = false) String seit,
                                           @RequestParam(required = false) String suche) {
        // Als Ergebnis sind nur ok und fehler zulässig; leer filtert nicht.
        String erg = ergebnis == null ? "" : ergebnis.strip().toLowerCase(java.util.Locale.ROOT);
        // The filter is stripped and lowercased before checking, so " OK " becomes "ok"; anything
        // other than empty, "ok" or "fehler" is rejected.
        if (!java.util.List.of("", "ok", "fehler").contains(erg)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Ergebnis „" + ergebnis + "“ gibt es nicht. Die Liste ist ungefiltert geblieben.")
                    .hint("Möglich sind ok und fehler.")
                    .field("ergebnis", "ok oder fehler");
        }
        String text = Listenfilter.suche(suche);
        // The user filter is normalized like the result filter, with an empty string when absent;
        // page is raised to at least 0 and size is held between 1 and 500, e.g. size 0 becomes 1
        // and size 9999 becomes 500.
        return auditLogs.findGefiltert(
                        benutzer == null ? "" : benutzer.strip().toLowerCase(java.util.Locale.ROOT),
                        erg,
                        Listenfilter.seit(seit),
                        text, Listenfilter.muster(text),
                        PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 500)))
                .stream().map(MiscController::describeAudit).toList();
    }

    /** Benutzernamen, die im Audit-Log vorkommen (höchstens 500). */
    @GetMapping("/audit/benutzer")
    @PreAuthorize("hasRole('ADMIN')")
    public List<String> auditBenutzer() {
        // Only the first page of at most 500 names is returned.
        return auditLogs.findBenutzer(PageRequest.of(0, 500));
    }

    /** Alle Log-Einträge mit derselben Correlation-ID. */
    @GetMapping("/audit/by-correlation/{correlationId}")
    @PreAuthorize("hasRole('ADMIN')")
    public List<Map<String, Object>> auditByCorrelation(@PathVariable String correlationId) {
        // The path value must be a UUID string; UUID.fromString throws IllegalArgumentException
        // for anything else, before the query runs.
        return auditLogs.findByCorrelationId(UUID.fromString(correlationId)).stream()
                .map(MiscController::describeAudit).toList();
    }

    /** Wie lang das Audit-Log vorgehalten wird — der Maßstab des Aufräumens. */
    @GetMapping("/audit/aufbewahrung")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> auditAufbewahrung() {
        // The value comes from the cleanup service, the same source the cleanup itself uses.
        return Map.of("keepDays", protokollAufraeumen.auditKeepDays());
    }

    public record AuditAufbewahrungRequest(Integer keepDays) {}

    /**
     * Setzt die Aufbewahrung des Audit-Logs in Tagen: {@code 0} bewahrt
     * unbegrenzt auf, sonst 1 bis 3650.
     */
    @Transactional
    @PutMapping("/audit/aufbewahrung")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> setAuditAufbewahrung(@RequestBody AuditAufbewahrungRequest body) {
        // A missing keepDays is treated as 0, which means unlimited retention.
        int tage = body.keepDays() == null ? 0 : body.keepDays();
        if (tage < 0 || tage > 3650) {
            throw KastraException.of(ErrorCode.LOG_AUFBEWAHRUNG_UNGUELTIG)
                    .field("keepDays", "0 bewahrt unbegrenzt auf, sonst 1 bis 3650 Tage");
        }
        // The setting row under "audit.keepDays" is created on first use and updated afterwards,
        // so repeated calls never add a second row.
        Setting setting = settings.findById("audit.keepDays").orElseGet(() -> {
            Setting neu = new Setting();
            neu.setKey("audit.keepDays");
            return neu;
        });
        setting.setValue(String.valueOf(tage));
        setting.setUpdatedAt(Instant.now());
        settings.save(setting);

        // The audit detail reads "unbegrenzt" for 0 and, for example, "30 Tage" for 30.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "AUDIT_RETENTION",
                "setting", "audit.keepDays", "OK",
                tage == 0 ? "unbegrenzt" : tage + " Tage");
        return Map.of("keepDays", tage);
    }

    /**
     * Räumt die Protokolltabellen auf Anforderung auf und meldet, was entfernt
     * und was abgebrochen wurde.
     */
    @PostMapping("/protokolle/aufraeumen")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> protokolleAufraeumen() {
        // The run returns two maps: entries removed and entries aborted; this method only reports
        // them.
        ProtokollAufraeumService.Lauf lauf = protokollAufraeumen.aufraeumen();

        // Das Aufräumen selbst landet im Audit-Log.
        int zeilen = lauf.entfernt().values().stream().mapToInt(Integer::intValue).sum();
        // The removed counts are summed, e.g. 120 and 30 give "150 Zeile(n) entfernt"; any aborted
        // entry marks the audit entry FAILED and lists the aborted keys.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "LOG_DB_CLEANUP",
                "datenbank", "protokolle", lauf.abgebrochen().isEmpty() ? "OK" : "FAILED",
                zeilen + " Zeile(n) entfernt"
                        + (lauf.abgebrochen().isEmpty() ? "" : ", abgebrochen: "
                                + String.join(", ", lauf.abgebrochen().keySet())));

        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("entfernt", lauf.entfernt());
        m.put("abgebrochen", lauf.abgebrochen());
        return m;
    }

    // --- Drift -------------------------------------------------------------

    @GetMapping("/drift")
    @PreAuthorize("hasRole('ADMIN')")
    public List<Map<String, Object>> drift(@RequestParam(required = false) Long serverId,
                                           @RequestParam(defaultValue = "0") int page,
                                           @RequestParam(defaultValue = "100") int size) {
        // Page is raised to at least 0 and size is held between 1 and 500, and results are
        // ordered newest first.
        PageRequest pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 500));
        Page<DriftEvent> result = serverId == null
                ? drifts.findAllByOrderByDetectedAtDesc(pageable)
                : drifts.findByServerIdOrderByDetectedAtDesc(serverId, pageable);
        // Without serverId events of all servers are listed, otherwise only those of that server;
        // only the page content is returned.
        return result.map(MiscController::describeDrift).getContent();
    }

    // --- Describe-Helfer ----------------------------------------------------

    private static Map<String, Object> describeAudit(AuditLog a) {
        // Every audit column is copied in a fixed key order; null values such as a missing diff or
        // correlation id are kept, which a LinkedHashMap allows.
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("ts", a.getTs());
        m.put("username", a.getUsername());
        m.put("sourceIp", a.getSourceIp());
        m.put("action", a.getAction());
        m.put("targetType", a.getTargetType());
        m.put("targetId", a.getTargetId());
        m.put("result", a.getResult());
        m.put("detail", a.getDetail());
        m.put("diff", a.getDiff());
        m.put("correlationId", a.getCorrelationId());
        return m;
    }

    private static Map<String, Object> describeDrift(DriftEvent d) {
        // The three flags are read with boolean getters, so missing, unmanaged and corrected
        // always appear as true or false.
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("serverId", d.getServerId());
        m.put("detectedAt", d.getDetectedAt());
        m.put("path", d.getPath());
        m.put("missing", d.isMissing());
        m.put("unmanaged", d.isUnmanaged());
        m.put("corrected", d.isCorrected());
        m.put("diff", d.getDiff());
        return m;
    }
}
