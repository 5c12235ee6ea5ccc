/*
 * Reads and writes everything a domain move needs: it gathers the situation for the move form,
 * stores the plan as JSON in the move's gruppe field, and at the end repoints all stored
 * references from the source to the target subscription and node, or back again. The plan is read
 * with plan(...) and written with schreiben(...), and completed steps are recorded in it as
 * markers such as "umgeschrieben"; umschreiben and zurueckschreiben use that marker to stay
 * idempotent and to undo each other. Domains are locked by their domainMoveId from anlegen until
 * entsperren. Status and progress methods each run in their own new transaction, so a later
 * failure does not roll back what they have already recorded.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Cronjob;
import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.DockerSettings;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.domain.FtpUser;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SftpUser;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.SubscriptionMove;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.domain.WildflyInstance;
import com.galrono.kastra.domain.WildflyKonfigFassung;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.repo.DomainMoveRepository;
import com.galrono.kastra.repo.FtpUserRepository;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SftpUserRepository;
import com.galrono.kastra.repo.SubscriptionMoveRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;
import com.galrono.kastra.repo.WildflyKonfigFassungRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persistenz des Domain-Umzugs.
 * Die Schritte laufen je in einer eigenen Transaktion, damit ein
 * Abbruch den schon erreichten Stand nicht zurückreißt.
 */
@Component
public class DomainMoveState {

    /**
     * Holds the move rows; their gruppe field carries the serialized plan that almost every method
     * here reads or rewrites.
     */
    private final DomainMoveRepository moves;
    /**
     * Read only in laufend, so whole-subscription moves also count as busy subscriptions.
     */
    private final SubscriptionMoveRepository subscriptionMoves;
    private final VhostRepository vhosts;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    private final DbInstanceRepository databases;
    private final DbUserRepository dbUsers;
    private final CronjobRepository cronjobs;
    private final FtpUserRepository ftpUsers;
    private final SftpUserRepository sftpUsers;
    private final MailDomainRepository mailDomains;
    private final MailboxRepository mailboxes;
    private final MailArchivRepository mailArchive;
    private final MailArchivEinsicht archivEinsicht;
    private final DnsZoneRepository dnsZones;
    private final DnsRecordRepository dnsRecords;
    private final CertificateRepository certificates;
    private final GitRepositoryRepository gitRepos;
    private final VhostRouteRepository routes;
    private final DockerSettingsRepository docker;
    private final PortAllocationRepository portAllocations;
    /**
     * Chooses a free port on the target node when allocations move and puts them back on rollback;
     * its return value decides whether port mirrors must be rewritten.
     */
    private final PortService ports;
    private final WildflyInstanceRepository wildfly;
    private final WildflyKonfigFassungRepository wildflyFassungen;
    private final GitService git;
    /**
     * Supplies the extra certificate names of a domain for the Let's Encrypt tasks.
     */
    private final WwwName www;
    private final AuditService audit;
    /**
     * Finds the DNS zone a hostname or vhost belongs to, even when the zone is not attached to
     * that vhost.
     */
    private final ZonenSuche zonenSuche;

    /**
     * One mapper for both the plan JSON in gruppe and the node facts, so plans are written and
     * read with the same settings.
     */
    private final ObjectMapper json = new ObjectMapper();

    public DomainMoveState(DomainMoveRepository moves,
                           SubscriptionMoveRepository subscriptionMoves,
                           VhostRepository vhosts,
                           SubscriptionRepository subscriptions,
                           ServerRepository servers,
                           DbInstanceRepository databases,
                           DbUserRepository dbUsers,
                           CronjobRepository cronjobs,
                           FtpUserRepository ftpUsers,
                           SftpUserRepository sftpUsers,
                           MailDomainRepository mailDomains,
                           MailboxRepository mailboxes,
                           MailArchivRepository mailArchive,
                           MailArchivEinsicht archivEinsicht,
                           DnsZoneRepository dnsZones,
                           DnsRecordRepository dnsRecords,
                           CertificateRepository certificates,
                           GitRepositoryRepository gitRepos,
                           VhostRouteRepository routes,
                           DockerSettingsRepository docker,
                           PortAllocationRepository portAllocations,
                           PortService ports,
                           WildflyInstanceRepository wildfly,
                           WildflyKonfigFassungRepository wildflyFassungen,
                           GitService git,
                           WwwName www,
                           AuditService audit,
                           ZonenSuche zonenSuche) {
        this.zonenSuche = zonenSuche;
        this.moves = moves;
        this.subscriptionMoves = subscriptionMoves;
        this.vhosts = vhosts;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.cronjobs = cronjobs;
        this.ftpUsers = ftpUsers;
        this.sftpUsers = sftpUsers;
        this.mailDomains = mailDomains;
        this.mailboxes = mailboxes;
        this.mailArchive = mailArchive;
        this.archivEinsicht = archivEinsicht;
        this.dnsZones = dnsZones;
        this.dnsRecords = dnsRecords;
        this.certificates = certificates;
        this.gitRepos = gitRepos;
        this.routes = routes;
        this.docker = docker;
        this.portAllocations = portAllocations;
        this.ports = ports;
        this.wildfly = wildfly;
        this.wildflyFassungen = wildflyFassungen;
        this.git = git;
        this.www = www;
        this.audit = audit;
    }

    // ---------- Lage ----------

    /**
     * Der Plan, ehe er entsteht: die Lage, auf der das Formular alles
     * anbieten kann. Datenbanken, Postfächer und Quoten stammen aus dem
     * Bestand, die Laufzeiten aus den Fakten des Nodes.
     */
    @Transactional(readOnly = true)
    public DomainMoveLage lage(long vhostId, long zielSubId) {
        // A missing start domain is reported as NOT_FOUND before anything else is looked up.
        Vhost start = vhosts.findById(vhostId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Domain gibt es nicht."));
        // The source node is the node of the start domain's subscription; without one there is
        // nothing to move from.
        Subscription quelleSub = start.getSubscription();
        Server quelle = quelleSub.getServer();
        if (quelle == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        Subscription zielSub = subscriptions.findById(zielSubId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Ziel-Subscription gibt es nicht."));
        // The target node comes from the target subscription; a missing node stops the form before
        // any data is gathered.
        Server ziel = zielSub.getServer();
        if (ziel == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Der Ziel-Subscription ist kein Node zugewiesen. Es wurde nichts verschoben.");
        }

        // The linked map keeps source-node subscriptions first, and putIfAbsent keeps that first
        // entry when source and target are the same node, so each subscription appears once.
        Map<Long, DomainMoveLage.Sub> subs = new LinkedHashMap<>();
        List<Subscription> quellSubs = subscriptions.findByServerId(quelle.getId());
        for (Subscription s : quellSubs) subs.put(s.getId(), sub(s));
        for (Subscription s : subscriptions.findByServerId(ziel.getId())) {
            subs.putIfAbsent(s.getId(), sub(s));
        }

        List<DomainMoveLage.DomainInfo> domains = new ArrayList<>();
        // Every domain on the source node is listed, not just the start domain, so the form can
        // offer related domains too.
        for (Vhost v : vhosts.findByServerId(quelle.getId())) domains.add(domainInfo(v));

        List<DomainMoveLage.DbInfo> dbs = new ArrayList<>();
        List<DomainMoveLage.CronInfo> crons = new ArrayList<>();
        List<DomainMoveLage.ZugangInfo> zugaenge = new ArrayList<>();
        List<DomainMoveLage.MailInfo> mail = new ArrayList<>();
        // Databases, cronjobs, access users and mail domains are collected only from source-node
        // subscriptions, because only they can move away.
        for (Subscription s : quellSubs) {
            for (DbInstance db : databases.findBySubscriptionId(s.getId())) {
                // A linked set keeps the order in which the database's vhosts are returned and
                // drops repeats.
                Set<Long> ids = new LinkedHashSet<>();
                db.getVhosts().forEach(v -> ids.add(v.getId()));
                dbs.add(new DomainMoveLage.DbInfo(db.getId(), db.getName(), s.getId(), ids, db.getSizeBytes()));
            }
            for (Cronjob c : cronjobs.findBySubscriptionId(s.getId())) {
                // A cronjob without a vhost is listed with a null vhost id.
                crons.add(new DomainMoveLage.CronInfo(c.getId(), s.getId(),
                        c.getVhost() == null ? null : c.getVhost().getId(), c.getCommand()));
            }
            for (FtpUser f : ftpUsers.findBySubscriptionIdOrderByUsername(s.getId())) {
                zugaenge.add(new DomainMoveLage.ZugangInfo("ftp", f.getId(), s.getId(),
                        f.getVhost() == null ? null : f.getVhost().getId(),
                        f.getUsername(), f.getHomeSubpath()));
            }
            for (SftpUser f : sftpUsers.findBySubscriptionId(s.getId())) {
                // SFTP users carry no vhost, so their vhost id is always null.
                zugaenge.add(new DomainMoveLage.ZugangInfo("sftp", f.getId(), s.getId(), null,
                        f.getUsername(), f.getHomeSubpath()));
            }
            for (MailDomain m : mailDomains.findBySubscriptionId(s.getId())) {
                // Mailbox count and whether an archive exists are derived here per mail domain, so
                // the form shows them without further calls.
                mail.add(new DomainMoveLage.MailInfo(m.getId(), s.getId(),
                        m.getVhost() == null ? null : m.getVhost().getId(), m.getName(),
                        m.getServer() == null ? null : m.getServer().getId(),
                        mailboxes.findByMailDomainIdOrderByLocalPart(m.getId()).size(),
                        mailArchive.findByMailDomainId(m.getId()).isPresent()));
            }
        }

        // WildFly info is taken from the source node only; null means the source has no instance.
        DomainMoveLage.WildflyInfo wf = wildfly.findByServerId(quelle.getId()).map(i ->
                new DomainMoveLage.WildflyInfo(i.getId(), i.getVersion(), i.getHttpPort(),
                        i.getHttpsPort(), i.getManagementPort(), i.getHeap())).orElse(null);
        // Reports a target instance only when the nodes differ; on a same-node move this is false
        // even though the node has one.
        boolean wfZiel = !quelle.getId().equals(ziel.getId())
                && wildfly.findByServerId(ziel.getId()).isPresent();

        // The target subscription entry is taken from the map, where it is always present because
        // all target-node subscriptions were added.
        return new DomainMoveLage(vhostId, knoten(quelle), knoten(ziel),
                subs.get(zielSub.getId()), subs, domains, dbs, crons, zugaenge, mail,
                wf, wfZiel, laufend());
    }

    /**
     * Subscriptions, die gerade in einem laufenden Umzug stecken,
     * als Quelle oder als Ziel.
     */
    @Transactional(readOnly = true)
    public Set<Long> laufend() {
        // Ids of subscriptions that must not start another move while a running move uses them.
        Set<Long> out = new LinkedHashSet<>();
        for (DomainMove m : moves.findByStatusOrderByIdDesc("RUNNING")) {
            // Each running domain move contributes every source and target subscription from its
            // stored plan; an unreadable plan makes this method throw.
            DomainMovePlan p = plan(m);
            for (DomainMovePlan.SubPaar s : p.subs()) {
                out.add(s.quelle());
                out.add(s.ziel());
            }
        }
        // Auch laufende Umzüge ganzer Subscriptions zählen.
        for (SubscriptionMove m : subscriptionMoves.findByStatusOrderByIdDesc("RUNNING")) {
            // A whole-subscription move contributes only the moved subscription.
            out.add(m.getSubscription().getId());
        }
        return out;
    }

    /**
     * Name, Zeichensatz, Sortierung und Nutzer der genannten Datenbanken.
     * Größen und Passwort-Angabe bleiben leer.
     */
    @Transactional(readOnly = true)
    public Map<Long, DomainMovePlan.DbPlan> datenbankDetails(Set<Long> ids) {
        // Ids that no longer exist are skipped, so the result can hold fewer entries than asked
        // for.
        Map<Long, DomainMovePlan.DbPlan> out = new LinkedHashMap<>();
        for (Long id : ids) {
            databases.findById(id).ifPresent(db -> {
                List<DomainMovePlan.Benutzer> benutzer = new ArrayList<>();
                for (DbUser u : dbUsers.findByDbInstanceId(db.getId())) {
                    // Each user's allowed hosts become an immutable list, one plan entry per
                    // database user.
                    benutzer.add(new DomainMovePlan.Benutzer(u.getUsername(),
                            List.of(u.getAllowedHosts())));
                }
                // Sizes are set to zero and the password field to an empty string; only name,
                // charset, collation and users are filled.
                out.put(id, new DomainMovePlan.DbPlan(db.getId(), db.getName(),
                        0L, 0L, db.getCharset(), db.getCollation(), benutzer, ""));
            });
        }
        return out;
    }

    /**
     * Builds the form's summary of one subscription: plan limits, usage and the Redis database
     * numbers already taken.
     */
    private DomainMoveLage.Sub sub(Subscription s) {
        Plan plan = s.getPlan();
        Set<Integer> redis = new HashSet<>();
        long haupt = 0;
        for (Vhost v : vhosts.findBySubscriptionId(s.getId())) {
            // The set collects the Redis numbers in use so the target can avoid collisions; haupt
            // counts only top-level domains, those without a parent.
            if (v.getRedisDb() != null) redis.add(v.getRedisDb());
            if (v.getParent() == null) haupt++;
        }
        long postfaecher = 0;
        for (MailDomain m : mailDomains.findBySubscriptionId(s.getId())) {
            // Mailboxes are counted by loading each mail domain's list, so cost grows with the
            // number of mail domains.
            postfaecher += mailboxes.findByMailDomainIdOrderByLocalPart(m.getId()).size();
        }
        // The subscription's own quota wins; otherwise the plan's quota is used; with neither the
        // value is null.
        Long quota = s.getDiskQuotaBytes() != null ? s.getDiskQuotaBytes()
                : (plan != null ? Long.valueOf(plan.getDiskQuotaBytes()) : null);
        return new DomainMoveLage.Sub(s.getId(), s.getName(),
                s.getCustomer() == null ? null : s.getCustomer().getId(),
                s.getCustomer() == null ? "" : s.getCustomer().getName(),
                s.getUnixUser(), s.getHomeDir(),
                s.getServer() == null ? null : s.getServer().getId(),
                s.isSuspended(),
                plan == null ? null : Integer.valueOf(plan.getMaxDomains()),
                plan == null ? null : Integer.valueOf(plan.getMaxDatabases()),
                plan == null ? null : Integer.valueOf(plan.getMaxMailboxes()),
                quota, haupt, databases.countBySubscriptionId(s.getId()), postfaecher, redis);
    }

    /**
     * Condenses one domain for the form, including everything that ties it to its node or
     * subscription.
     */
    private DomainMoveLage.DomainInfo domainInfo(Vhost v) {
        List<String> upstreams = new ArrayList<>();
        // The proxy upstream comes first, followed by upstream targets of routes in context order.
        if (v.getProxy() != null && v.getProxy().getUpstream() != null) {
            upstreams.add(v.getProxy().getUpstream());
        }
        // A domain counts as container based if its runtime is docker or any route targets a
        // container.
        boolean container = "docker".equals(v.getRuntime());
        for (VhostRoute r : routes.findByVhostIdOrderByContextAsc(v.getId())) {
            if ("upstream".equals(r.getTargetKind()) && r.getUpstream() != null) {
                upstreams.add(r.getUpstream());
            }
            if ("container".equals(r.getTargetKind())) container = true;
        }
        CustomConfig cc = v.getCustomConfig();
        // All custom config fragments are joined with newlines; nz turns missing parts into empty
        // strings so no literal null appears.
        String eigene = cc == null ? null
                : String.join("\n", nz(cc.getNginxHttp()), nz(cc.getNginxServer()),
                nz(cc.getNginxLocation()), nz(cc.getApacheVhost()), nz(cc.getApacheDirectory()));
        Optional<Certificate> zert = certificates.findByVhostIdAndScope(v.getId(), "vhost");
        // Only a vhost-scope certificate whose source is letsencrypt sets this flag; no
        // certificate gives false.
        boolean le = zert.map(c -> "letsencrypt".equals(c.getSource())).orElse(false);
        String compose = docker.findById(v.getId()).map(DockerSettings::getComposeYaml).orElse(null);
        PhpSettings php = v.getPhp();
        // Extra ini and open_basedir additions are shown together as one text block for the form.
        String phpZeilen = php == null ? null
                : String.join("\n", nz(php.getExtraIni()), nz(php.getOpenBasedirExtra()));
        // The zone name has its trailing dot trimmed; a domain with no matching zone gets null.
        return new DomainMoveLage.DomainInfo(v.getId(),
                v.getParent() == null ? null : v.getParent().getId(),
                v.getHostname(), v.getSubscription().getId(), v.getDirectory(),
                v.getRuntime(), v.getVhostMode(),
                v.getPhp() == null ? null : v.getPhp().getVersion(),
                v.getNodeSettings() == null ? null : v.getNodeSettings().getVersion(),
                v.getWafMode(), v.getRedisDb(), v.getComposerDir(), container, v.isWildflyAccess(),
                upstreams, eigene,
                dnsZones.findByVhostId(v.getId()).isPresent(), le,
                gitRepos.findByVhostIdOrderByTargetSubpath(v.getId()).size(),
                compose,
                // die Zone, in der die Domain steht
                zonenSuche.zoneFuer(v).map(z -> DnsService.trimDot(z.getName())).orElse(null),
                zert.isPresent(),
                zert.map(c -> c.isWildcard()).orElse(false),
                phpZeilen,
                v.isWwwAlias());
    }

    /**
     * Describes a node for the form: roles, runtimes, free disk, Apache modules, FTP and mail
     * flags and its addresses.
     */
    private DomainMoveLage.Knoten knoten(Server s) {
        Set<String> laufzeiten = new LinkedHashSet<>();
        try {
            // Missing facts are read as an empty object, so laufzeiten simply stays empty.
            JsonNode facts = json.readTree(s.getFacts() == null ? "{}" : s.getFacts());
            for (JsonNode r : facts.path("runtimes")) {
                // Each runtime becomes TYPE:version, e.g. a type RUNTIME_php with version 8.2.7
                // gives PHP:8.2 (major.minor, as the domains name it); a missing field becomes an empty part.
                laufzeiten.add(r.path("type").asText("")
                        .replace("RUNTIME_", "").toUpperCase(Locale.ROOT)
                        + ":" + r.path("version").asText("").replaceFirst("^(\\d+\\.\\d+)\\..*", "$1"));
            }
        } catch (Exception ignored) {
        }
        // Roles and Apache modules are copied into linked sets; missing arrays become empty
        // collections.
        return new DomainMoveLage.Knoten(s.getId(), s.getHostname(), s.isOnline(),
                new LinkedHashSet<>(s.getRoles()), laufzeiten, s.getDiskFreeBytes(),
                s.getApacheModules() == null ? Set.of() : new LinkedHashSet<>(List.of(s.getApacheModules())),
                s.isFtpEnabled(), s.isMailEnabled(),
                s.getIpv4() == null ? List.of() : List.of(s.getIpv4()),
                s.getIpv6() == null ? List.of() : List.of(s.getIpv6()));
    }

    // ---------- Persistenz ----------

    @Transactional
    public DomainMove anlegen(DomainMovePlan plan, long quellSub, long zielSub,
                              String repository, String passwort, Long benutzer) {
        // Creates the move row from the plan and stores the serialized plan in gruppe.
        DomainMove m = new DomainMove();
        m.setVhostId(plan.startId());
        m.setHostname(plan.hostname());
        m.setSourceSubscriptionId(quellSub);
        m.setTargetSubscriptionId(zielSub);
        m.setSourceServerId(plan.quelleId());
        m.setTargetServerId(plan.zielId());
        m.setWildfly(plan.wildfly() != null);
        m.setHerausloesen(plan.herausloesen());
        m.setRepository(repository);
        m.setRepositoryPassword(passwort);
        m.setGruppe(schreiben(plan));
        m.setCreatedBy(benutzer);
        // Saving first gives the move its id, which the lock on each domain refers to.
        m = moves.save(m);
        // Die Domains sind jetzt gesperrt.
        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            final Long id = m.getId();
            vhosts.findById(d.id()).ifPresent(v -> {
                v.setDomainMoveId(id);
                vhosts.save(v);
            });
        }
        return m;
    }

    /**
     * Every lookup by id goes through here, so a missing move is always reported as NOT_FOUND.
     */
    @Transactional(readOnly = true)
    public DomainMove umzug(long id) {
        return moves.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Diesen Domain-Umzug gibt es nicht."));
    }

    @Transactional(readOnly = true)
    public DomainMovePlan plan(long id) {
        return plan(umzug(id));
    }

    /**
     * Deserializes the stored plan; any parse failure becomes an INTERNAL_ERROR naming the move,
     * with the parser message as detail.
     */
    public DomainMovePlan plan(DomainMove m) {
        try {
            return json.readValue(m.getGruppe(), DomainMovePlan.class);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Der Plan des Domain-Umzugs " + m.getId() + " ist nicht lesbar.")
                    .detail(e.getMessage());
        }
    }

    /**
     * Counterpart of plan(DomainMove); every change to the plan is written back through here.
     */
    private String schreiben(DomainMovePlan plan) {
        try {
            return json.writeValueAsString(plan);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Der Plan des Domain-Umzugs ließ sich nicht festhalten.").detail(e.getMessage());
        }
    }

    /**
     * Each of these small setters commits on its own; a missing move is ignored without error.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void phase(long id, String phase) {
        moves.findById(id).ifPresent(m -> {
            m.setPhase(phase);
            moves.save(m);
        });
    }

    /**
     * Stores the job id in its own transaction, so it survives a later failure of the caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setJob(long id, Long jobId) {
        moves.findById(id).ifPresent(m -> {
            m.setJobId(jobId);
            moves.save(m);
        });
    }

    /**
     * Stores the snapshot id in its own transaction; a missing move leaves nothing to update.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setSnapshot(long id, String snapshot) {
        moves.findById(id).ifPresent(m -> {
            m.setSnapshotId(snapshot);
            moves.save(m);
        });
    }

    /** Hält fest, dass ein Schritt nicht mehr wiederholt werden muss. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public DomainMovePlan erledigt(long id, String schritt) {
        // Reads the plan, adds the step marker, writes it back and returns the new plan so the
        // caller continues with the current state.
        DomainMove m = umzug(id);
        DomainMovePlan p = plan(m).mitErledigt(schritt);
        m.setGruppe(schreiben(p));
        moves.save(m);
        return p;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void status(long id, String status, String fehler) {
        moves.findById(id).ifPresent(m -> {
            m.setStatus(status);
            m.setError(fehler);
            // A successful move also sets its phase to DONE.
            if ("SUCCEEDED".equals(status)) m.setPhase("DONE");
            // Any status other than RUNNING ends the move and stamps the finish time; RUNNING
            // leaves it open.
            if (!"RUNNING".equals(status)) m.setFinishedAt(Instant.now());
            moves.save(m);
        });
    }

    /**
     * Marks that the source side has been cleaned up, committed on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void quelleFreigegeben(long id) {
        moves.findById(id).ifPresent(m -> {
            m.setSourceCleaned(true);
            moves.save(m);
        });
    }

    /** Gibt die Domains, die dieser Umzug gesperrt hat, wieder frei. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void entsperren(long id) {
        // Only clears the lock if the domain still carries this move's id, so a lock taken by
        // another move stays.
        for (DomainMovePlan.DomainPlan d : plan(id).domains()) {
            vhosts.findById(d.id()).ifPresent(v -> {
                if (Long.valueOf(id).equals(v.getDomainMoveId())) {
                    v.setDomainMoveId(null);
                    vhosts.save(v);
                }
            });
        }
    }

    // ---------- Abschluss ----------

    /**
     * Schreibt alle Bezüge der Domains in der Kastra-Datenbank um, in
     * einer Transaktion. Danach zeigt alles in Kastra auf die
     * Ziel-Subscription und bei einem Node-Wechsel auf den Ziel-Node.
     *
     * Idempotent: ist der Schritt schon erledigt, geschieht nichts.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> umschreiben(long id) {
        // Runs in its own transaction: either every reference below changes together with the
        // marker, or an exception rolls all of it back.
        DomainMove m = umzug(id);
        DomainMovePlan p = plan(m);
        // The marker makes a repeated call return no notes and change nothing.
        if (p.erledigt("umgeschrieben")) return List.of();

        // The target node is looked up before any change, so a vanished node stops the step
        // untouched.
        Server ziel = servers.findById(p.zielId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Den Ziel-Node gibt es nicht mehr."));
        List<String> notizen = new ArrayList<>();
        Map<String, String> pfade = p.pfade();
        Map<Long, Long> neueSubJeDomain = new LinkedHashMap<>();
        // Maps each domain to its new subscription; cronjobs use it below to follow their domain.
        p.domains().forEach(d -> neueSubJeDomain.put(d.id(), d.neueSub()));

        // 1. Git-Repositories: Webhook entfernen und die Verbindung zum
        //    Git-Konto lösen.
        for (Long vhostId : p.git()) {
            // For each domain with Git repositories, every repository loses its webhook, account
            // and webhook id; zurueckschreiben does not restore these.
            for (GitRepository r : gitRepos.findByVhostIdOrderByTargetSubpath(vhostId)) {
                git.webhookEntfernen(r);
                r.setAccount(null);
                r.setWebhookId(null);
                gitRepos.save(r);
                notizen.add(r.getFullName() + ": Verbindung zum Git-Konto gelöst.");
            }
        }

        // 2. Domains mit allem, was an ihnen hängt.
        for (DomainMovePlan.DomainPlan d : p.domains()) {
            // A planned domain that no longer exists throws and rolls back the whole step.
            Vhost v = vhosts.findById(d.id()).orElseThrow();
            v.setSubscription(subscriptions.getReferenceById(d.neueSub()));
            v.setDirectory(d.neuerOrdner());
            v.setRedisDb(d.redisNeu());
            // A domain taken out of its parent becomes top-level and loses its www alias.
            if (d.herausgeloest()) {
                v.setParent(null);
                v.setWwwAlias(false);
                notizen.add(d.hostname() + " ist in der Ziel-Subscription eine eigene Domain.");
            }
            // Freitexte: Nginx- und Apache-Config, PHP-ini, Node-Env, Compose-YAML
            texteUmschreiben(v, pfade);
            vhosts.save(v);

            // Bei einem Node-Wechsel zieht das Zertifikat mit.
            if (p.nodeWechsel()) {
                certificates.findByVhostIdAndScope(v.getId(), "vhost").ifPresent(c -> {
                    c.setServer(ziel);
                    certificates.save(c);
                });
            }
            // A zone attached to the domain always follows to the new subscription, with or
            // without a node change.
            dnsZones.findByVhostId(v.getId()).ifPresent(z -> {
                z.setSubscription(subscriptions.getReferenceById(d.neueSub()));
                dnsZones.save(z);
            });
        }

        // 3. Datenbanken.
        for (DomainMovePlan.DbPlan d : p.datenbanken()) {
            // Each planned database moves to its target subscription and, on a node change, to the
            // target node.
            DbInstance db = databases.findById(d.id()).orElseThrow();
            db.setSubscription(subscriptions.getReferenceById(d.neueSub()));
            if (p.nodeWechsel()) db.setServer(ziel);
            databases.save(db);
        }

        // 4. Cronjobs.
        for (Long cronId : p.cronjobs()) {
            Cronjob c = cronjobs.findById(cronId).orElseThrow();
            // The cronjob takes the new subscription of its domain and its command gets the same
            // path replacement as the configs.
            Long neu = neueSubJeDomain.get(c.getVhost().getId());
            c.setSubscription(subscriptions.getReferenceById(neu));
            c.setCommand(UmzugPfade.umschreiben(c.getCommand(), pfade));
            cronjobs.save(c);
        }

        // 5. FTP- und SFTP-Zugänge, samt neuem Heimatverzeichnis, wo es eines gibt.
        for (DomainMovePlan.ZugangPlan z : p.zugaenge()) {
            if ("ftp".equals(z.art())) {
                ftpUsers.findById(z.id()).ifPresent(f -> {
                    f.setSubscription(subscriptions.getReferenceById(z.neueSub()));
                    if (z.neuerPfad() != null) f.setHomeSubpath(z.neuerPfad());
                    ftpUsers.save(f);
                });
            } else {
                sftpUsers.findById(z.id()).ifPresent(f -> {
                    f.setSubscription(subscriptions.getReferenceById(z.neueSub()));
                    if (z.neuerPfad() != null) f.setHomeSubpath(z.neuerPfad());
                    sftpUsers.save(f);
                });
            }
        }

        // 6. Mail-Domains; die Einsicht ins Archiv wechselt den Kunden.
        for (DomainMovePlan.MailPlan mp : p.mail()) {
            // The mail domain changes subscription; its node changes only on a node move and only
            // if it was on the source node, so mail hosted elsewhere stays where it is.
            MailDomain md = mailDomains.findById(mp.id()).orElseThrow();
            md.setSubscription(subscriptions.getReferenceById(mp.neueSub()));
            if (p.nodeWechsel() && Long.valueOf(p.quelleId()).equals(mp.alterServer())) {
                md.setServer(ziel);
            }
            mailDomains.save(md);
            // Archive access moves to the target subscription's customer, and the returned notes
            // are passed on to the caller.
            notizen.addAll(archivEinsicht.kundeWechseln(md.getId(),
                    subscriptions.getReferenceById(mp.neueSub()).getCustomer(), m.getCreatedBy(),
                    "mit dem Umzug"));
        }

        // 7. Ports. Ist der alte Port auf dem Ziel belegt, bekommt die
        //    Domain einen anderen.
        List<DomainMovePlan.PortPlan> portPlaene = new ArrayList<>();
        // Ports, and further down WildFly, are only touched on a node change.
        if (p.nodeWechsel()) {
            for (DomainMovePlan.DomainPlan d : p.domains()) {
                for (PortAllocation a : portAllocations.findByVhostId(d.id())) {
                    // Only allocations on the source node move; others are left and get no port
                    // plan.
                    if (a.getServer() == null || a.getServer().getId() != p.quelleId()) continue;
                    int alt = a.getPort();
                    // umziehen returns the port granted on the target; it may differ from the old
                    // one if that is taken there.
                    int neu = ports.umziehen(a, ziel);
                    // Every moved allocation is recorded with old and new port so zurueckschreiben
                    // can put it back.
                    portPlaene.add(new DomainMovePlan.PortPlan(a.getId(), d.id(),
                            a.getPurpose(), alt, neu));
                    if (alt != neu) {
                        // Only when the port changed are its copies in node settings, routes and
                        // Docker settings rewritten, e.g. 3001 taken on the target and 3002
                        // granted turns 3001 into 3002 there.
                        portUmschreiben(d.id(), alt, neu);
                        notizen.add(d.hostname() + ": Port " + alt + " ist auf " + p.zielHost()
                                + " belegt, die Domain bekommt " + neu + ".");
                    }
                }
            }
            // 8. WildFly
            if (p.wildfly() != null) {
                // The instance moves to the target, then every stored config version of the source
                // node moves with it.
                WildflyInstance i = wildfly.findById(p.wildfly().id()).orElseThrow();
                i.setServer(ziel);
                wildfly.save(i);
                for (WildflyKonfigFassung f : wildflyFassungen
                        .findByServerIdOrderByErstelltAmDescIdDesc(p.quelleId())) {
                    f.setServer(ziel);
                    wildflyFassungen.save(f);
                }
                notizen.add("WildFly " + i.getVersion() + " gehört jetzt zu " + p.zielHost() + ".");
            }
        }

        // Port plans and the marker are written in the same transaction as the changes, so the
        // marker exists only if everything was committed.
        var neuerPlan = p.mitPorts(portPlaene).mitErledigt("umgeschrieben");
        m.setGruppe(schreiben(neuerPlan));
        moves.save(m);
        return notizen;
    }

    /**
     * Macht {@link #umschreiben(long)} rückgängig: alle Bezüge zeigen
     * wieder auf die Quell-Subscription und den Quell-Node.
     *
     * Die Sperre der Domains bleibt bestehen.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> zurueckschreiben(long id) {
        // Also runs in its own transaction; unlike umschreiben, records that have disappeared are
        // skipped instead of failing.
        DomainMove m = umzug(id);
        DomainMovePlan p = plan(m);
        // Without the marker nothing was rewritten, so there is nothing to undo and no notes are
        // returned.
        if (!p.erledigt("umgeschrieben")) return List.of();

        // The source node must still exist, because certificates, databases, ports and WildFly
        // return to it.
        Server quelle = servers.findById(p.quelleId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Den Quell-Node gibt es nicht mehr."));
        // The reverse path map turns new directories back into old ones in configs and cron
        // commands.
        Map<String, String> zurueck = p.pfadeZurueck();
        List<String> notizen = new ArrayList<>();
        Map<Long, Long> alteSubJeDomain = new LinkedHashMap<>();
        p.domains().forEach(d -> alteSubJeDomain.put(d.id(), d.alteSub()));

        for (DomainMovePlan.DomainPlan d : p.domains()) {
            vhosts.findById(d.id()).ifPresent(v -> {
                v.setSubscription(subscriptions.getReferenceById(d.alteSub()));
                v.setDirectory(d.alterOrdner());
                v.setRedisDb(d.redisAlt());
                // The parent link returns only if the domain was taken out and a parent id was
                // recorded; the www alias only if its old value is known.
                if (d.herausgeloest() && d.parentId() != null) {
                    v.setParent(vhosts.getReferenceById(d.parentId()));
                    if (d.wwwAlias() != null) v.setWwwAlias(d.wwwAlias());
                }
                texteUmschreiben(v, zurueck);
                vhosts.save(v);

                if (p.nodeWechsel()) {
                    certificates.findByVhostIdAndScope(v.getId(), "vhost").ifPresent(c -> {
                        c.setServer(quelle);
                        certificates.save(c);
                    });
                }
                dnsZones.findByVhostId(v.getId()).ifPresent(z -> {
                    z.setSubscription(subscriptions.getReferenceById(d.alteSub()));
                    dnsZones.save(z);
                });
            });
        }

        for (DomainMovePlan.DbPlan d : p.datenbanken()) {
            databases.findById(d.id()).ifPresent(db -> {
                db.setSubscription(subscriptions.getReferenceById(d.alteSub()));
                if (p.nodeWechsel()) db.setServer(quelle);
                databases.save(db);
            });
        }

        for (Long cronId : p.cronjobs()) {
            cronjobs.findById(cronId).ifPresent(c -> {
                // Cronjobs return to their domain's old subscription; this lookup relies on the
                // domain being in the plan.
                c.setSubscription(subscriptions.getReferenceById(alteSubJeDomain.get(c.getVhost().getId())));
                c.setCommand(UmzugPfade.umschreiben(c.getCommand(), zurueck));
                cronjobs.save(c);
            });
        }

        for (DomainMovePlan.ZugangPlan z : p.zugaenge()) {
            if ("ftp".equals(z.art())) {
                ftpUsers.findById(z.id()).ifPresent(f -> {
                    f.setSubscription(subscriptions.getReferenceById(z.alteSub()));
                    // The old home path is restored exactly where umschreiben set a new one, which
                    // is where neuerPfad is not null.
                    if (z.neuerPfad() != null) f.setHomeSubpath(z.alterPfad());
                    ftpUsers.save(f);
                });
            } else {
                sftpUsers.findById(z.id()).ifPresent(f -> {
                    f.setSubscription(subscriptions.getReferenceById(z.alteSub()));
                    if (z.neuerPfad() != null) f.setHomeSubpath(z.alterPfad());
                    sftpUsers.save(f);
                });
            }
        }

        for (DomainMovePlan.MailPlan mp : p.mail()) {
            mailDomains.findById(mp.id()).ifPresent(md -> {
                md.setSubscription(subscriptions.getReferenceById(mp.alteSub()));
                // The recorded old node is set whenever there is one, with or without a node
                // change, which also covers mail domains that did not move.
                if (mp.alterServer() != null) {
                    md.setServer(servers.getReferenceById(mp.alterServer()));
                }
                mailDomains.save(md);
                // Die Einsicht ins Archiv wechselt zum alten Kunden zurück.
                List<String> archiv = archivEinsicht.kundeWechseln(md.getId(),
                        subscriptions.getReferenceById(mp.alteSub()).getCustomer(),
                        m.getCreatedBy(), "mit der Rücknahme des Umzugs");
                // The note about revoked archive read rights is added only when archive access
                // actually changed.
                if (!archiv.isEmpty()) {
                    notizen.addAll(archiv);
                    notizen.add("Leserechte am Mail-Archiv, die der Umzug entzogen hat, bleiben"
                            + " entzogen; neu vergeben lassen sie sich im Archiv unter Rechte.");
                }
            });
        }

        // Der Port hängt jetzt wieder auf dem Quell-Node, an seiner alten Stelle.
        for (DomainMovePlan.PortPlan pp : p.ports()) {
            // Each allocation returns to the source node with its old port; if the port had
            // changed, the mirrors go back from new to old.
            portAllocations.findById(pp.id()).ifPresent(a -> ports.zuruecksetzen(a, quelle, pp.alt()));
            if (pp.alt() != pp.neu()) portUmschreiben(pp.vhostId(), pp.neu(), pp.alt());
        }

        // The WildFly instance and every config version now on the target node move back to the
        // source node.
        if (p.nodeWechsel() && p.wildfly() != null) {
            wildfly.findById(p.wildfly().id()).ifPresent(i -> {
                i.setServer(quelle);
                wildfly.save(i);
            });
            for (WildflyKonfigFassung f : wildflyFassungen
                    .findByServerIdOrderByErstelltAmDescIdDesc(p.zielId())) {
                f.setServer(quelle);
                wildflyFassungen.save(f);
            }
        }

        // Git links cut by umschreiben are not restored, so the caller gets a note instead.
        if (!p.git().isEmpty()) {
            notizen.add("Die Verbindung der Git-Repositories zu GitHub bleibt gelöst;"
                    + " neu verbinden lässt sie sich im Bereich Git der Domain.");
        }

        // Den Schritt "umgeschrieben" wieder öffnen und die Port-Pläne leeren.
        Set<String> erledigt = new LinkedHashSet<>(p.erledigt());
        // Removing the marker and clearing the port plans lets a later umschreiben run again from
        // a clean state.
        erledigt.remove("umgeschrieben");
        DomainMovePlan neu = new DomainMovePlan(
                p.startId(), p.hostname(), p.quelleId(), p.quelleHost(), p.zielId(),
                p.zielHost(), p.subs(), p.domains(), p.datenbanken(), p.cronjobs(),
                p.zugaenge(), p.mail(), p.git(), p.pfade(), p.wildfly(), List.of(), erledigt,
                p.herausloesen());
        m.setGruppe(schreiben(neu));
        moves.save(m);
        return notizen;
    }

    /**
     * Applies a path map to every free text of the domain: custom Nginx and Apache config, PHP
     * settings, Node env and the compose file.
     */
    private void texteUmschreiben(Vhost v, Map<String, String> pfade) {
        CustomConfig cc = v.getCustomConfig();
        if (cc != null) {
            cc.setNginxHttp(UmzugPfade.umschreiben(cc.getNginxHttp(), pfade));
            cc.setNginxServer(UmzugPfade.umschreiben(cc.getNginxServer(), pfade));
            cc.setNginxLocation(UmzugPfade.umschreiben(cc.getNginxLocation(), pfade));
            cc.setApacheVhost(UmzugPfade.umschreiben(cc.getApacheVhost(), pfade));
            cc.setApacheDirectory(UmzugPfade.umschreiben(cc.getApacheDirectory(), pfade));
        }
        PhpSettings php = v.getPhp();
        if (php != null) {
            // PHP and Node settings are changed on the vhost's own objects; the caller saves the
            // vhost afterwards.
            php.setOpenBasedirExtra(UmzugPfade.umschreiben(php.getOpenBasedirExtra(), pfade));
            php.setExtraIni(UmzugPfade.umschreiben(php.getExtraIni(), pfade));
        }
        NodeSettings ns = v.getNodeSettings();
        if (ns != null && ns.getEnv() != null) {
            ns.setEnv(UmzugPfade.umschreiben(ns.getEnv(), pfade));
        }
        // The Docker row is saved only if the compose text actually changed.
        docker.findById(v.getId()).ifPresent(d -> {
            String neu = UmzugPfade.umschreiben(d.getComposeYaml(), pfade);
            if (!neu.equals(d.getComposeYaml())) {
                d.setComposeYaml(neu);
                docker.save(d);
            }
        });
    }

    /**
     * Schreibt den Port in seinen Spiegeln um: in den Node-Settings, in den
     * Routen der Domain und in den Docker-Einstellungen samt Compose-YAML.
     * Ersetzt wird nur, wo der alte Wert wirklich eingetragen ist.
     */
    private void portUmschreiben(long vhostId, int alt, int neu) {
        // The Node port changes only if it equals the old port exactly; other values stay.
        vhosts.findById(vhostId).ifPresent(v -> {
            NodeSettings ns = v.getNodeSettings();
            if (ns != null && Integer.valueOf(alt).equals(ns.getPort())) {
                ns.setPort(neu);
                vhosts.save(v);
            }
        });
        // Each route is rewritten only where its port is exactly the old one.
        for (VhostRoute r : routes.findByVhostIdOrderByContextAsc(vhostId)) {
            if (Integer.valueOf(alt).equals(r.getPort())) {
                r.setPort(neu);
                routes.save(r);
            }
        }
        docker.findById(vhostId).ifPresent(d -> {
            boolean geaendert = false;
            // The published port and the compose text are checked separately; one save covers
            // both.
            if (Integer.valueOf(alt).equals(d.getPublishedPort())) {
                d.setPublishedPort(neu);
                geaendert = true;
            }
            String yaml = d.getComposeYaml();
            // Nur dort ersetzen, wo der Port als veröffentlichter Port steht,
            // nicht irgendeine Zahl gleichen Betrags im YAML.
            String neuYaml = yaml == null ? null
                    : yaml.replaceAll("(?m)^(\\s*-\\s*[\"']?(?:127\\.0\\.0\\.1:)?)" + alt + "(:\\d+)",
                    "$1" + neu + "$2");
            if (neuYaml != null && !neuYaml.equals(yaml)) {
                d.setComposeYaml(neuYaml);
                geaendert = true;
            }
            if (geaendert) docker.save(d);
        });
    }

    /**
     * Ersetzt in den betroffenen Zonen A- und AAAA-Einträge, die auf eine
     * Adresse des Quell-Nodes zeigen, durch die erste Adresse des Ziel-Nodes.
     * Andere Einträge bleiben unberührt.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<MoveState.RecordChange> dnsUmschreiben(long id) {
        // Returns each rewritten record as a change line; if either node is gone, the empty list
        // is returned and no record changes.
        DomainMovePlan p = plan(id);
        List<MoveState.RecordChange> out = new ArrayList<>();
        Server quelle = servers.findById(p.quelleId()).orElse(null);
        Server ziel = servers.findById(p.zielId()).orElse(null);
        if (quelle == null || ziel == null) return out;
        // Every address of the source node counts as old; only the first address of each family on
        // the target is used as the new one.
        List<String> v4alt = quelle.getIpv4() == null ? List.of() : List.of(quelle.getIpv4());
        List<String> v6alt = quelle.getIpv6() == null ? List.of() : List.of(quelle.getIpv6());
        // A target without an address of a family leaves records of that family as they are.
        String v4neu = ziel.getIpv4() == null || ziel.getIpv4().length == 0 ? null : ziel.getIpv4()[0];
        String v6neu = ziel.getIpv6() == null || ziel.getIpv6().length == 0 ? null : ziel.getIpv6()[0];
        // Zonen, die an einem Vhost des Umzugs hängen, werden ganz
        // umgeschrieben; aus anderen Zonen nur die Namen der umziehenden
        // Domains.
        Map<Long, DnsZone> ganz = new LinkedHashMap<>();
        for (var d : p.domains()) {
            // Zones attached to a moving domain are keyed by id, so a zone shared by several
            // domains is handled once.
            dnsZones.findByVhostId(d.id()).ifPresent(z -> ganz.put(z.getId(), z));
        }
        Map<Long, DnsZone> fremd = new LinkedHashMap<>();
        Map<Long, Set<String>> namen = new LinkedHashMap<>();
        for (var d : p.domains()) {
            // A zone found only by name, not attached to any moving domain, joins the name-limited
            // set with the canonical hostname.
            zonenSuche.zoneFuer(d.hostname()).ifPresent(z -> {
                if (!ganz.containsKey(z.getId())) {
                    fremd.put(z.getId(), z);
                    namen.computeIfAbsent(z.getId(), k -> new LinkedHashSet<>())
                            .add(DnsService.canonical(d.hostname()));
                }
            });
        }
        List<DnsZone> alle = new ArrayList<>(ganz.values());
        alle.addAll(fremd.values());
        for (var zone : alle) {
            // nur is null for attached zones, so all their records are checked; for other zones
            // only the listed names are.
            Set<String> nur = namen.get(zone.getId());
            for (DnsRecord r : dnsRecords.findByZoneIdOrderByNameAscTypeAsc(zone.getId())) {
                if (nur != null && !nur.contains(DnsService.canonical(r.getName()))) continue;
                String ersatz = null;
                // An A record is replaced only if it points at a source IPv4 address and the
                // target has one; AAAA works the same for IPv6.
                if ("A".equals(r.getType()) && v4alt.contains(r.getContent()) && v4neu != null) {
                    ersatz = v4neu;
                } else if ("AAAA".equals(r.getType()) && v6alt.contains(r.getContent()) && v6neu != null) {
                    ersatz = v6neu;
                }
                // Records already pointing at the new address are skipped, so a repeated call
                // reports nothing new.
                if (ersatz != null && !ersatz.equals(r.getContent())) {
                    // Each change names the zone, its serving node if any, and old and new
                    // content, so the caller can push the updated zones.
                    out.add(new MoveState.RecordChange(zone.getId(),
                            zone.getServer() == null ? null : zone.getServer().getId(),
                            zone.getName(),
                            r.getName() + " " + r.getType() + ": " + r.getContent() + " -> " + ersatz));
                    r.setContent(ersatz);
                    dnsRecords.save(r);
                }
            }
        }
        return out;
    }

    /** Aufträge für die Let's-Encrypt-Zertifikate der umziehenden Domains,
     *  samt ihrer weiteren Namen. */
    @Transactional(readOnly = true)
    public List<MoveExecutor.CertTask> zertifikate(long id) {
        List<MoveExecutor.CertTask> out = new ArrayList<>();
        // Domains that no longer exist are skipped.
        for (DomainMovePlan.DomainPlan d : plan(id).domains()) {
            Vhost v = vhosts.findById(d.id()).orElse(null);
            if (v == null) continue;
            // Only domains with a vhost-scope Let's Encrypt certificate get a task; other
            // certificates are left to their owners.
            boolean le = certificates.findByVhostIdAndScope(v.getId(), "vhost")
                    .map(c -> "letsencrypt".equals(c.getSource())).orElse(false);
            // Each task carries the hostname plus the further names from WwwName, so the new
            // certificate covers the same names.
            if (le) out.add(new MoveExecutor.CertTask(v.getHostname(), www.weitereNamen(v)));
        }
        return out;
    }

    /** Schreibt je Domain einen Eintrag ins Audit-Log. */
    public void protokollieren(DomainMovePlan p, Long benutzer, String name,
                               String aktion, String ergebnis, String text) {
        // One entry per planned domain, each keyed by the vhost id and prefixed with the hostname.
        for (DomainMovePlan.DomainPlan d : p.domains()) {
            audit.record(benutzer, name, aktion, "vhost", String.valueOf(d.id()),
                    ergebnis, d.hostname() + ": " + text);
        }
    }

    /**
     * Turns null into an empty string so the joins in domainInfo never produce the word null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
