/*
 * Turns the database's desired state for one server into a complete NodeState message for that
 * node's agent. build loads the server and fills in missing port assignments. It then fills a
 * Vorrat record with per-server lookup maps, one query per kind, and maps each subscription with
 * its vhosts, databases, cronjobs and SFTP/FTP users. Server-wide sections follow: PHP defaults,
 * Wildfly, firewall, CrowdSec, mail, FTP, storage, WireGuard, AppArmor, antivirus, logs, updates,
 * self-update and DNS zones. Static helpers turn stored strings into proto enums and null text
 * into empty strings, and scheduleApply only publishes an event carrying the server id.
 */
package com.galrono.kastra.agent;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.ContainerDatabase;
import com.galrono.kastra.domain.Cronjob;
import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.DockerSettings;
import com.galrono.kastra.domain.FirewallSource;
import com.galrono.kastra.domain.FtpUser;
import com.galrono.kastra.domain.MailAlias;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PhpAllgemein;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.PostfachAppPasswort;
import com.galrono.kastra.domain.ProxySettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SftpUser;
import com.galrono.kastra.domain.SmtpUser;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.domain.WebserverSettings;
import com.galrono.kastra.domain.WildflyInstance;
import com.galrono.kastra.grpc.v1.Alias;
import com.galrono.kastra.grpc.v1.CertificateSource;
import com.galrono.kastra.grpc.v1.Crowdsec;
import com.galrono.kastra.grpc.v1.Database;
import com.galrono.kastra.grpc.v1.DatabaseUser;
import com.galrono.kastra.grpc.v1.DbAccessMode;
import com.galrono.kastra.grpc.v1.ErrorPage;
import com.galrono.kastra.grpc.v1.Firewall;
import com.galrono.kastra.grpc.v1.Ftp;
import com.galrono.kastra.grpc.v1.IniZeile;
import com.galrono.kastra.grpc.v1.Mail;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RedisSettings;
import com.galrono.kastra.grpc.v1.RouteTarget;
import com.galrono.kastra.grpc.v1.RuntimeType;
import com.galrono.kastra.grpc.v1.Spamfilter;
import com.galrono.kastra.grpc.v1.StorageTarget;
import com.galrono.kastra.grpc.v1.VhostMode;
import com.galrono.kastra.grpc.v1.VirtualHost;
import com.galrono.kastra.grpc.v1.WafMode;
import com.galrono.kastra.provisioning.AcmeDnsEintraege;
import com.galrono.kastra.provisioning.BackupService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.MailMoveNachsendung;
import com.galrono.kastra.provisioning.NodePorts;
import com.galrono.kastra.provisioning.PostfachZweiFaktor;
import com.galrono.kastra.provisioning.RemoteDbAccess;
import com.galrono.kastra.provisioning.WebmailNamen;
import com.galrono.kastra.provisioning.WwwName;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.FirewallRuleRepository;
import com.galrono.kastra.repo.FirewallSourceRepository;
import com.galrono.kastra.repo.FtpUserRepository;
import com.galrono.kastra.repo.MailAliasRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivVorgabeRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailMoveRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.PhpAllgemeinRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.PostfachAppPasswortRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SftpUserRepository;
import com.galrono.kastra.repo.SmtpUserRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Baut den kompletten {@link NodeState} eines Nodes aus dem in der Datenbank gespeicherten Desired-State.
 */
@Service
public class NodeStateBuilder {

  private static final Logger log = LoggerFactory.getLogger(NodeStateBuilder.class);

  /** Ein MiB in Bytes — Einheit der Nachrichtenlimits, die an den Agent gehen. */
  private static final long MEBIBYTE = 1024L * 1024L;

  /** Event, mit dem ein Apply für einen Node angefordert wird. */
  public record ApplyRequestedEvent(long serverId) {}

  private final ServerRepository servers;
  private final SubscriptionRepository subscriptions;
  private final VhostRepository vhosts;
  private final VhostAliasRepository aliases;
  /**
   * Used only in vorrat, where fuerAlle computes the www names of all vhosts of the node in one
   * call; the result is keyed by vhost id.
   */
  private final WwwName www;
  private final CertificateRepository certificates;
  private final DbInstanceRepository databases;
  private final DbUserRepository dbUsers;
  private final CronjobRepository cronjobs;
  private final SftpUserRepository sftpUsers;
  private final FtpUserRepository ftpUsers;
  private final KastraProperties props;
  private final FirewallSourceRepository firewallSources;
  private final FirewallRuleRepository firewallRules;
  private final DnsZoneRepository dnsZones;
  private final DnsRecordRepository dnsRecords;
  private final MailDomainRepository mailDomains;
  private final MailboxRepository mailboxes;
  private final MailAliasRepository mailAliases;
  private final SmtpUserRepository smtpUsers;
  private final com.galrono.kastra.repo.DockerSettingsRepository dockerSettings;
  private final com.galrono.kastra.repo.VhostRouteRepository vhostRoutes;
  private final com.galrono.kastra.repo.ErrorPageRepository errorPages;
  private final com.galrono.kastra.repo.ContainerDatabaseRepository containerDatabases;
  /**
   * The row with id 1 holds the central self-update settings; if it is missing, build leaves the
   * selfUpdate section unset.
   */
  private final com.galrono.kastra.repo.KastraUpdateRepository kastraUpdates;
  private final com.galrono.kastra.repo.StorageTargetRepository storageTargets;
  private final com.galrono.kastra.provisioning.PortService ports;
  private final PortAllocationRepository portAllocations;
  /**
   * The row with id 1 holds the server-wide PHP defaults; vorrat falls back to a fresh
   * PhpAllgemein when it is absent.
   */
  private final PhpAllgemeinRepository phpAllgemein;
  private final WildflyInstanceRepository wildfly;
  /**
   * Called at the start of build, before vorrat reads the port allocations.
   */
  private final NodePorts nodePorts;
  /**
   * Decides which zones are ACME zones and supplies their SOA minimum, TXT entries and TTL for
   * buildZone.
   */
  private final AcmeDnsEintraege acmeDns;
  private final ApplicationEventPublisher events;
  private final MailArchivRepository mailArchive;
  /**
   * The row with id 1 holds the spam default for mail archives; buildMail assumes true when it is
   * missing.
   */
  private final MailArchivVorgabeRepository mailArchivVorgaben;
  private final WebmailNamen webmailNamen;
  private final PostfachAppPasswortRepository appPasswoerter;
  /**
   * Source of the CA PEM that buildMail sends to the node as panelCaPem.
   */
  private final com.galrono.kastra.pki.CaService ca;
  private final MailMoveRepository mailMoves;

  /**
   * Spring constructor injection; the body only stores each collaborator, so the order of the
   * assignments has no effect.
   */
  public NodeStateBuilder(ServerRepository servers, SubscriptionRepository subscriptions,
                          VhostRepository vhosts, VhostAliasRepository aliases, CertificateRepository certificates,
                          DbInstanceRepository databases, DbUserRepository dbUsers, CronjobRepository cronjobs,
                          SftpUserRepository sftpUsers, FtpUserRepository ftpUsers, KastraProperties props,
                          FirewallSourceRepository firewallSources, FirewallRuleRepository firewallRules,
                          DnsZoneRepository dnsZones, DnsRecordRepository dnsRecords,
                          MailDomainRepository mailDomains, MailboxRepository mailboxes,
                          MailAliasRepository mailAliases, SmtpUserRepository smtpUsers,
                          com.galrono.kastra.repo.DockerSettingsRepository dockerSettings,
                          com.galrono.kastra.repo.VhostRouteRepository vhostRoutes,
                          com.galrono.kastra.repo.ErrorPageRepository errorPages,
                          com.galrono.kastra.repo.ContainerDatabaseRepository containerDatabases,
                          com.galrono.kastra.repo.KastraUpdateRepository kastraUpdates,
                          com.galrono.kastra.repo.StorageTargetRepository storageTargets,
                          com.galrono.kastra.provisioning.PortService ports, NodePorts nodePorts, AcmeDnsEintraege acmeDns,
                          WwwName www, ApplicationEventPublisher events,
                          PortAllocationRepository portAllocations, PhpAllgemeinRepository phpAllgemein,
                          WildflyInstanceRepository wildfly, MailArchivRepository mailArchive,
                          MailArchivVorgabeRepository mailArchivVorgaben, WebmailNamen webmailNamen,
                          PostfachAppPasswortRepository appPasswoerter, com.galrono.kastra.pki.CaService ca,
                          MailMoveRepository mailMoves) {
    this.mailMoves = mailMoves;
    this.webmailNamen = webmailNamen;
    this.appPasswoerter = appPasswoerter;
    this.ca = ca;
    this.wildfly = wildfly;
    this.mailArchive = mailArchive;
    this.mailArchivVorgaben = mailArchivVorgaben;
    this.portAllocations = portAllocations;
    this.phpAllgemein = phpAllgemein;
    this.servers = servers;
    this.www = www;
    this.subscriptions = subscriptions;
    this.vhosts = vhosts;
    this.aliases = aliases;
    this.certificates = certificates;
    this.databases = databases;
    this.dbUsers = dbUsers;
    this.cronjobs = cronjobs;
    this.sftpUsers = sftpUsers;
    this.ftpUsers = ftpUsers;
    this.props = props;
    this.firewallSources = firewallSources;
    this.firewallRules = firewallRules;
    this.dnsZones = dnsZones;
    this.dnsRecords = dnsRecords;
    this.mailDomains = mailDomains;
    this.mailboxes = mailboxes;
    this.mailAliases = mailAliases;
    this.smtpUsers = smtpUsers;
    this.dockerSettings = dockerSettings;
    this.vhostRoutes = vhostRoutes;
    this.errorPages = errorPages;
    this.containerDatabases = containerDatabases;
    this.acmeDns = acmeDns;
    this.kastraUpdates = kastraUpdates;
    this.storageTargets = storageTargets;
    this.ports = ports;
    this.nodePorts = nodePorts;
    this.events = events;
  }

  /** Fordert per {@link ApplyRequestedEvent} einen Apply für den Node {@code serverId} an. */
  public void scheduleApply(long serverId) {
    // Does not build anything itself; it only records the request as an event carrying the server
    // id, and the build runs wherever that event is handled.
    events.publishEvent(new ApplyRequestedEvent(serverId));
  }

  /**
   * All repository reads of one build share a single read-only transaction, so entity references
   * followed during mapping (plan, parent, ancestors, keys) come from the same context.
   */
  @Transactional(readOnly = true)
  public NodeState build(long serverId) {
    // An unknown server id ends the build here with NoSuchElementException, before any port
    // assignment is touched.
    Server s = servers.findById(serverId).orElseThrow();
    // Fehlende Port-Zuweisungen des Nodes nachtragen.
    nodePorts.nachtragen(serverId);
    // The state carries the server's desired generation, so each message is tied to the revision
    // of desired state it was built from.
    NodeState.Builder state = NodeState.newBuilder()
      .setServerId(serverId)
      .setHostname(s.getHostname())
      .setGeneration(s.getDesiredGeneration())
      .addAllRoles(s.getRoles());

    // Vorbefüllungen einmal je Lauf laden statt je Domain nachzufragen.
    Vorrat vorrat = vorrat(serverId);

    // Each subscription takes its vhosts, certificates, aliases and DB users from the shared
    // Vorrat instead of querying per subscription.
    for (Subscription sub : subscriptions.findByServerIdMitVerweisen(serverId)) {
      state.addSubscriptions(buildSubscription(sub, vorrat));
    }

    // Server-weiter PHP-Standard.
    state.setPhpAllgemein(buildPhpAllgemein(vorrat.phpAllgemein()));

    // Wildfly-Instanz des Servers und Vorgabe-Fehlerseiten.
    java.util.Optional<WildflyInstance> wf = wildfly.findByServerId(serverId);
    // Without a Wildfly instance the section is still sent, with eingerichtet false, laufenSoll
    // false and HTTP port 0.
    state.setWildfly(com.galrono.kastra.grpc.v1.Wildfly.newBuilder()
      .setEingerichtet(wf.isPresent())
      .setLaufenSoll(wf.map(i -> i.isLaufenSoll()).orElse(false))
      .setHttpPort(wf.map(i -> i.getHttpPort()).orElse(0))
      .build());
    // The default error pages are keyed by status code; each entry becomes one ErrorPage in the
    // iteration order of the returned map.
    for (java.util.Map.Entry<Integer, String> seite : com.galrono.kastra.provisioning.KastraFehlerseiten.alle().entrySet()) {
      state.addDefaultErrorPages(com.galrono.kastra.grpc.v1.ErrorPage.newBuilder()
        .setStatusCode(seite.getKey())
        .setContentHtml(seite.getValue())
        .build());
    }
    state.setFirewall(buildFirewall(s));
    state.setCrowdsec(buildCrowdsec(s));
    state.setMail(buildMail(s));
    state.setFtp(buildFtp(s));
    // The proto field is negated: http2Aus is true exactly when HTTP/2 is disabled on the server.
    state.setHttp2Aus(!s.isHttp2Enabled());
    // A null module array sends no modules; otherwise the array is copied into the repeated field
    // unchanged.
    if (s.getApacheModules() != null) state.addAllApacheModules(java.util.List.of(s.getApacheModules()));
    // DNS-Dienst: Lauschadressen und konfigurierte Sekundäre.
    if (s.getDnsListen() != null) state.addAllDnsListen(java.util.List.of(s.getDnsListen()));
    // Secondaries come from the configuration, not the database; null and blank entries are
    // dropped and the rest trimmed, e.g. [" ns2 ", "", null] becomes ["ns2"].
    state.addAllDnsSecondaries(props.getDns().getSecondaries().stream()
        .filter(a -> a != null && !a.isBlank()).map(String::trim).toList());
    // Sicherungsort, falls einer eingerichtet ist.
    buildStorage(s).ifPresent(state::setStorage);
    // The WireGuard section is always present; a server without a config sends an empty string.
    state.setWireguard(com.galrono.kastra.grpc.v1.Wireguard.newBuilder()
      .setConfig(nz(s.getWireguardConfig()))
      .build());
    // AppArmor und Virenscanner; Mail-Scan nur auf Nodes mit Mail-Rolle.
    state.setApparmor(com.galrono.kastra.grpc.v1.AppArmor.newBuilder()
      .setEnabled(s.isApparmorEnabled())
      .setMode(nz(s.getApparmorMode()))
      .build());
    // Mail scanning needs both the flag and the "mail" role: avMailScan true on a server with
    // roles [web] sends mailScan false.
    state.setAntivirus(com.galrono.kastra.grpc.v1.Antivirus.newBuilder()
      .setEnabled(s.isAvEnabled())
      .setExtraSignatures(s.isAvExtraSignatures())
      .setMailScan(s.isAvMailScan() && s.getRoles().contains("mail"))
      .build());
    // Log settings are copied one to one; no defaults are applied here.
    state.setProtokolle(com.galrono.kastra.grpc.v1.Protokolle.newBuilder()
      .setEnabled(s.isLogRotateEnabled())
      .setKeepDays(s.getLogKeepDays())
      .setCompress(s.isLogCompress())
      .setMaxMb(s.getLogMaxMb())
      .setJournalKeepDays(s.getJournalKeepDays())
      .setWildflyKeepDays(s.getWildflyKeepDays())
      .build());
    // OS-Updates und Neustartfenster.
    state.setUpdates(com.galrono.kastra.grpc.v1.Updates.newBuilder()
      .setEnabled(s.isUpdatesEnabled())
      .setAutoReboot(s.isRebootAuto())
      .addAllDays(java.util.List.of(s.getRebootDays()))
      .setStart(nz(s.getRebootStart()))
      .setMinutes(s.getRebootWindowMinutes())
      .build());
    // Kastra-Selbst-Update aus den zentralen Vorgaben; aktiv nur mit hinterlegtem Signaturschlüssel.
    kastraUpdates.findById((short) 1).ifPresent(u -> state.setSelfUpdate(
      com.galrono.kastra.grpc.v1.SelfUpdate.newBuilder()
        .setEnabled(s.isKastraUpdateEnabled() && !nz(u.getSigningKey()).isBlank())
        .setRepoUrl(nz(u.getRepoUrl()))
        .setChannel(nz(u.getChannel()))
        .setSigningKey(nz(u.getSigningKey()))
        .build()));
    // DNS work, including loading every server for the nameserver list, only happens when this
    // node hosts at least one zone.
    List<DnsZone> zonen = dnsZones.findByServerId(serverId);
    if (!zonen.isEmpty()) {
      // The nameserver list is derived from the properties and all servers, and the same SOA mname
      // and rname go into every zone of this node.
      List<String> nameserver = DnsService.nameservers(props, servers.findAll());
      String soaMname = DnsService.soaMname(nameserver);
      String soaRname = DnsService.soaRname(nameserver);
      // Alle Einträge des Nodes einmal laden und je Zone zuordnen.
      Map<Long, List<DnsRecord>> eintraege = new HashMap<>();
      // One sorted query for all records of the node; appending keeps that order within each
      // zone's list.
      for (DnsRecord r : dnsRecords.findByServerIdSortiert(serverId)) {
        // Records are grouped by zone id, so buildZone receives only its own zone's records.
        eintraege.computeIfAbsent(r.getZone().getId(), k -> new ArrayList<>()).add(r);
      }
      // A zone without any records still gets built, with an empty record list plus any ACME
      // entries.
      for (DnsZone zone : zonen) {
        state.addDnsZones(buildZone(zone, soaMname, soaRname,
            eintraege.getOrDefault(zone.getId(), List.of())));
      }
    }
    return state.build();
  }

  /**
   * Vorbefüllungen für den Aufbau des Desired-State, je Lauf einmal geladen.
   * Schlüssel ist die ID der besitzenden Entität.
   */
  private record Vorrat(
      java.util.Map<Long, List<Vhost>> vhostsJeSubscription,
      java.util.Map<Long, String> www,
      java.util.Map<Long, Integer> apachePorts,
      java.util.Map<Long, List<VhostAlias>> aliase,
      java.util.Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenJeSubscription,
      java.util.Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenJeDomain,
      java.util.Map<Long, List<ContainerDatabase>> containerDatenbanken,
      java.util.Map<Long, List<VhostRoute>> routen,
      java.util.Map<Long, DockerSettings> container,
      java.util.Map<Long, com.galrono.kastra.domain.Certificate> zertifikate,
      java.util.Map<Long, List<DbUser>> datenbankBenutzer,
      PhpAllgemein phpAllgemein) {}

  /**
   * Each map is keyed by the id of the owning entity (subscription, vhost or database instance),
   * so buildSubscription and buildVhost look things up instead of running a query per entity.
   */
  private Vorrat vorrat(long serverId) {
    // The same vhost list feeds both the grouping per subscription and the www-name computation
    // below.
    List<Vhost> domains = vhosts.findByServerIdMitVerweisen(serverId);
    Map<Long, List<Vhost>> jeSub = new HashMap<>();
    for (Vhost v : domains) {
      // Vhosts keep the order of the query within each subscription's list, which is the order
      // they are added to the message.
      jeSub.computeIfAbsent(v.getSubscription().getId(), k -> new ArrayList<>()).add(v);
    }
    java.util.Map<Long, Integer> apache = new java.util.HashMap<>();
    // Only allocations with purpose "apache" that belong to a vhost count; if one vhost had
    // several, the last one read would win.
    for (var pa : portAllocations.findByServerIdAndPurpose(serverId, "apache")) {
      if (pa.getVhost() != null) apache.put(pa.getVhost().getId(), pa.getPort());
    }
    java.util.Map<Long, List<VhostAlias>> aliase = new java.util.HashMap<>();
    for (VhostAlias a : aliases.findByServerId(serverId)) {
      // Aliases are grouped by their vhost's id and added after the www alias in buildVhost.
      aliase.computeIfAbsent(a.getVhost().getId(), k -> new ArrayList<>()).add(a);
    }
    Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenSub = new HashMap<>();
    Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenVhost = new HashMap<>();
    // A page tied to a vhost is filed as a domain page even if it also names a subscription; pages
    // with neither are dropped.
    for (com.galrono.kastra.domain.ErrorPage e : errorPages.findByServerId(serverId)) {
      if (e.getVhost() != null) {
        seitenVhost.computeIfAbsent(e.getVhost().getId(), k -> new ArrayList<>()).add(e);
      } else if (e.getSubscription() != null) {
        seitenSub.computeIfAbsent(e.getSubscription().getId(), k -> new ArrayList<>()).add(e);
      }
    }
    java.util.Map<Long, List<ContainerDatabase>> cdbs = new java.util.HashMap<>();
    for (ContainerDatabase c : containerDatabases.findByServerId(serverId)) {
      // Container database links are grouped by the vhost of the container that uses them.
      cdbs.computeIfAbsent(c.getVhost().getId(), k -> new ArrayList<>()).add(c);
    }
    java.util.Map<Long, List<VhostRoute>> routen = new java.util.HashMap<>();
    for (VhostRoute r : vhostRoutes.findByServerId(serverId)) {
      // Routes carry the vhost id directly, so no entity reference is followed here.
      routen.computeIfAbsent(r.getVhostId(), k -> new ArrayList<>()).add(r);
    }
    java.util.Map<Long, DockerSettings> container = new java.util.HashMap<>();
    for (DockerSettings d : dockerSettings.findByServerId(serverId)) {
      // At most one Docker setting per vhost is kept; a second row for the same vhost would
      // replace the first.
      container.put(d.getVhostId(), d);
    }
    java.util.Map<Long, com.galrono.kastra.domain.Certificate> zertifikate = new java.util.HashMap<>();
    for (var c : certificates.findByServerId(serverId)) {
      // Only certificates with scope "vhost" and a vhost reference go into the map; the ftp, mail,
      // webmail and autoconfig scopes are read elsewhere.
      if ("vhost".equals(c.getScope()) && c.getVhost() != null) zertifikate.put(c.getVhost().getId(), c);
    }
    java.util.Map<Long, List<DbUser>> benutzer = new java.util.HashMap<>();
    for (DbUser u : dbUsers.findByServerId(serverId)) {
      benutzer.computeIfAbsent(u.getDbInstance().getId(), k -> new ArrayList<>()).add(u);
    }
    // The PHP defaults row is never null in the Vorrat, because a missing row is replaced by a
    // fresh PhpAllgemein.
    return new Vorrat(jeSub, www.fuerAlle(domains), apache, aliase, seitenSub, seitenVhost, cdbs, routen,
        container, zertifikate, benutzer,
        phpAllgemein.findById((short) 1).orElseGet(PhpAllgemein::new));
  }

  /**
   * Combines address lists from the firewall sources, enabled stored rules and a derived MariaDB
   * rule into one Firewall message.
   */
  private Firewall buildFirewall(Server s) {
    Firewall.Builder b = Firewall.newBuilder()
      .setEnabled(s.isFirewallEnabled())
      .setRestrictManagement(s.isFirewallRestrictManagement());
    // Abgelaufene Einträge nicht mitsenden.
    for (FirewallSource src : firewallSources.findByServerId(s.getId())) {
      // Expiry is checked against the clock at build time, so an entry that expires later keeps
      // being sent until the next build; a null expiresAt never expires.
      if (src.getExpiresAt() != null && src.getExpiresAt().isBefore(Instant.now())) continue;
      // Kinds map as admin → adminSources, blocked → blockedSources, whitelist → allowSources; any
      // other kind is left out of the message.
      switch (src.getKind()) {
        case "admin" -> b.addAdminSources(src.getAddress());
        case "blocked" -> b.addBlockedSources(src.getAddress());
        case "whitelist" -> b.addAllowSources(src.getAddress());
        default -> { /* unbekannter Eintrag */ }
      }
    }
    // Disabled rules are filtered out by the query; a null comment is sent as an empty string.
    for (com.galrono.kastra.domain.FirewallRule rule : firewallRules.findByServerIdAndEnabledTrue(s.getId())) {
      b.addRules(com.galrono.kastra.grpc.v1.FirewallRule.newBuilder()
        .setProtocol(rule.getProtocol())
        .setPort(rule.getPort())
        .addAllSources(java.util.List.of(rule.getSources()))
        .setComment(rule.getComment() == null ? "" : rule.getComment())
        .build());
    }
    // The derived remote-DB rule is appended after the stored rules and only when at least one
    // remote host exists.
    remoteDbRule(s).ifPresent(b::addRules);
    return b.build();
  }

  /**
   * Firewall-Regel, die die Remote-Zugriffs-Hosts der Datenbanken dieses Nodes auf den MariaDB-Port
   * durchlässt; leer, wenn es keine gibt.
   */
  private java.util.Optional<com.galrono.kastra.grpc.v1.FirewallRule> remoteDbRule(Server s) {
    // The hosts come as a sorted set, so duplicates across databases and users collapse and the
    // source order is stable between builds.
    java.util.SortedSet<String> hosts = RemoteDbAccess.hosts(databases, dbUsers, s.getId());
    // No remote hosts means no rule at all, rather than a rule with an empty source list.
    if (hosts.isEmpty()) return java.util.Optional.empty();
    return java.util.Optional.of(com.galrono.kastra.grpc.v1.FirewallRule.newBuilder()
        .setProtocol("tcp")
        .setPort(3306)
        .addAllSources(hosts)
        .setComment("Remote-Zugriff auf MariaDB")
        .build());
  }

  /** Sicherungsort dieses Nodes, falls einer eingerichtet ist. */
  private java.util.Optional<StorageTarget> buildStorage(Server s) {
    // Only the first storage target found for the server is used; with none, the Optional is empty
    // and build leaves the storage section unset.
    return storageTargets.findByServerId(s.getId()).stream().findFirst().map(t ->
      StorageTarget.newBuilder()
        .setType(nz(t.getType()))
        .setHost(nz(t.getHost()))
        .setSharePath(nz(t.getSharePath()))
        .setUsername(nz(t.getUsername()))
        .setPassword(nz(t.getPassword()))
        .setExtraOptions(nz(t.getExtraOptions()))
        .setWireguardConfig(t.isUeberTunnel() ? nz(s.getWireguardConfig()) : "")
        .setUeberTunnel(t.isUeberTunnel())
        .setRepository(BackupService.repositoryBase(t))
        .setS3AccessKey(nz(t.getS3AccessKey()))
        .setS3SecretKey(nz(t.getS3SecretKey()))
        .setSshPrivateKey(nz(t.getSshPrivateKey()))
        .setSshKnownHost(nz(t.getSshKnownHost()))
        .build());
  }

  /**
   * The CrowdSec whitelist reuses the firewall sources of kind "whitelist"; this loop takes every
   * such entry that has not expired.
   */
  private Crowdsec buildCrowdsec(Server s) {
    Crowdsec.Builder b = Crowdsec.newBuilder().setEnabled(s.isCrowdsecEnabled());
    for (FirewallSource src : firewallSources.findByServerId(s.getId())) {
      if (src.getExpiresAt() != null && src.getExpiresAt().isBefore(Instant.now())) continue;
      if ("whitelist".equals(src.getKind())) b.addWhitelist(src.getAddress());
    }
    return b.build();
  }

  /**
   * The passive port range comes from the configuration, the same for every server.
   */
  private Ftp buildFtp(Server s) {
    Ftp.Builder b = Ftp.newBuilder().setEnabled(s.isFtpEnabled())
      .setPassivePortStart(props.getPorts().getFtpPassiveStart())
      .setPassivePortEnd(props.getPorts().getFtpPassiveEnd());
    // Passive Adresse: erste IPv4-Adresse des Servers.
    if (s.getIpv4() != null && s.getIpv4().length > 0) b.setPassiveAddress(s.getIpv4()[0]);
    // TLS-Hostname aus dem Let's-Encrypt-Zertifikat für FTP.
    certificates.findByScopeAndServerId("ftp", s.getId())
        .filter(c -> "letsencrypt".equals(c.getSource()) && c.getSans().length > 0)
        .ifPresent(c -> b.setTlsCertHostname(c.getSans()[0]));
    return b.build();
  }

  /**
   * Builds the mail section: server-wide settings first, then one MailDomain per domain with its
   * mailboxes, aliases and SMTP users, and finally forwarding entries for outgoing mail moves.
   */
  private Mail buildMail(Server s) {
    Mail.Builder b = Mail.newBuilder().setEnabled(s.isMailEnabled())
      .setMyhostname(s.getMailHostname() != null && !s.getMailHostname().isBlank() ? s.getMailHostname() : s.getHostname());
    // Panel-Adresse, CA des Panels, Postfach-Port und der Schlüssel, mit dem sich der Node ausweist.
    b.setPanelUrl(com.galrono.kastra.config.PanelAdresse.von(props));
    // A null CA PEM is sent as an empty string.
    b.setPanelCaPem(orEmpty(ca.caPem()));
    b.setPostfachPort(props.getPorts().getPostfach());
    // The key is prefixed with the server id: server 7 with key "abc" sends "7.abc", and a missing
    // key sends "7.".
    b.setPostfachSchluessel(s.getId() + "." + orEmpty(s.getPostfachSchluessel()));
    if (s.getWebmailPhpVersion() != null) b.setWebmailPhpVersion(s.getWebmailPhpVersion());
    // Spamfilter-Schwellenwerte; fehlende Werte als 0.
    b.setSpamfilter(Spamfilter.newBuilder()
      .setGreylist(s.getSpamGreylist() == null ? 0 : s.getSpamGreylist())
      .setJunk(s.getSpamJunk())
      .setReject(s.getSpamReject() == null ? 0 : s.getSpamReject())
      .build());
    // Server-weites Größenlimit für Nachrichten in Bytes.
    b.setNachrichtMaxBytes(s.getMailNachrichtMaxMb() * MEBIBYTE);
    // TLS-Hostname aus dem Let's-Encrypt-Zertifikat für Mail.
    certificates.findByScopeAndServerId("mail", s.getId())
        .filter(c -> "letsencrypt".equals(c.getSource()) && c.getSans().length > 0)
        .ifPresent(c -> b.setTlsCertHostname(c.getSans()[0]));
    // Mailboxes, aliases and SMTP users are each loaded once for the server and grouped by mail
    // domain id.
    Map<Long, List<Mailbox>> postfaecher = new HashMap<>();
    for (Mailbox m : mailboxes.findByServerId(s.getId())) {
      postfaecher.computeIfAbsent(m.getMailDomain().getId(), k -> new ArrayList<>()).add(m);
    }
    // App-Passwort-Hashes aller Postfächer einmal laden und je Postfach gruppieren.
    java.util.Map<Long, List<String>> appHashes = new java.util.HashMap<>();
    // Collects the ids of all grouped mailboxes; the app-password query is skipped when there are
    // none.
    List<Long> postfachIds = postfaecher.values().stream().flatMap(List::stream).map(Mailbox::getId).toList();
    if (!postfachIds.isEmpty()) {
      // Rows arrive in ascending id order per mailbox, which decides which ten hashes survive the
      // limit below.
      for (PostfachAppPasswort p : appPasswoerter.findByMailboxIdInOrderByIdAsc(postfachIds)) {
        appHashes.computeIfAbsent(p.getMailbox().getId(), k -> new java.util.ArrayList<>()).add(p.getHash());
      }
    }
    Map<Long, List<MailAlias>> mailAliase = new HashMap<>();
    for (MailAlias a : mailAliases.findByServerId(s.getId())) {
      mailAliase.computeIfAbsent(a.getMailDomain().getId(), k -> new ArrayList<>()).add(a);
    }
    Map<Long, List<SmtpUser>> smtp = new HashMap<>();
    for (SmtpUser u : smtpUsers.findByServerId(s.getId())) {
      smtp.computeIfAbsent(u.getMailDomain().getId(), k -> new ArrayList<>()).add(u);
    }
    // Erfassende Mailarchive je Maildomain.
    java.util.Map<Long, MailArchiv> archivJeDomain = new java.util.HashMap<>();
    // Only archives that capture mail and have a mail domain are used; a second archive for the
    // same domain would replace the first.
    for (MailArchiv a : mailArchive.findErfassendeAuf(s.getId())) {
      if (a.getMailDomain() != null) archivJeDomain.put(a.getMailDomain().getId(), a);
    }
    // Spam-Vorgabe für Archive ohne eigene Einstellung.
    boolean spamVorgabe = mailArchivVorgaben.findById((short) 1)
      .map(com.galrono.kastra.domain.MailArchivVorgabe::isSpam).orElse(true);
    // Eigene Selbsteinrichtungs-Zertifikate einmal laden, nicht je Domain.
    java.util.Map<Long, com.galrono.kastra.domain.Certificate> selbstEigene =
        eigeneJeMaildomain("autoconfig");
    // Hostname für Mailprogramme, gewählt aus dem SMTP-Namen und den Namen im Mail-Zertifikat.
    final String smtpName = com.galrono.kastra.provisioning.MailprogrammName.smtpName(s);
    // The SMTP name and the certificate names are computed once and reused by waehle for every
    // domain.
    final String[] mailSans = com.galrono.kastra.provisioning.MailprogrammName.namenImZertifikat(certificates, s.getId());
    // Eigene Webmail-Zertifikate einmal laden, nicht je Domain.
    java.util.Map<Long, com.galrono.kastra.domain.Certificate> webmailEigene =
        eigeneJeMaildomain("webmail");
    // Every mail domain of the server is sent, active or not; the active flag travels in the
    // message.
    for (MailDomain d : mailDomains.findByServerId(s.getId())) {
      var db = com.galrono.kastra.grpc.v1.MailDomain.newBuilder()
        .setId(d.getId()).setName(d.getName()).setMode(d.getMode()).setActive(d.isActive())
        .setSubscriptionId(d.getSubscription().getId())
        .setRateLimitPerHour(d.getRateLimitPerHour())
        .setDkimSelector(orEmpty(d.getDkimSelector()))
        .setDkimPrivateKey(orEmpty(d.getDkimPrivateKey()))
        .setCatchAllTarget(orEmpty(d.getCatchAllTarget()))
        .setSpamImPosteingang(d.isSpamImPosteingang())
        .setWebmailHostname(webmailNamen.fuer(d))
        .setMailprogrammHostname(com.galrono.kastra.provisioning.MailprogrammName
        .waehle(smtpName, d.getName(), mailSans));
      // Eigenes Webmail-Zertifikat, falls vorhanden, als hochgeladenes Zertifikat mitgeben.
      java.util.Optional.ofNullable(webmailEigene.get(d.getId())).ifPresent(c -> db.setWebmailZertifikat(alsUpload(c)));
      // Eigenes Selbsteinrichtungs-Zertifikat, falls vorhanden, als hochgeladenes Zertifikat mitgeben.
      java.util.Optional.ofNullable(selbstEigene.get(d.getId())).ifPresent(c -> db.setSelbsteinrichtungZertifikat(alsUpload(c)));
      // Null never/always spam lists send nothing; otherwise the arrays are copied unchanged.
      if (d.getSpamNie() != null) db.addAllSpamNie(java.util.List.of(d.getSpamNie()));
      // Same null handling as the never-spam list.
      if (d.getSpamImmer() != null) db.addAllSpamImmer(java.util.List.of(d.getSpamImmer()));
      // Größenlimit der Domain nur mitschicken, wenn sie einen eigenen Wert hat.
      if (d.getNachrichtMaxMb() != null) db.setNachrichtMaxBytes(d.getNachrichtMaxMb() * MEBIBYTE);
      // Archiv-Einstellungen nur, wenn die Domain archiviert wird.
      var archiv = archivJeDomain.get(d.getId());
      // Archive fields are set only for domains with a capturing archive; archivSpam uses the
      // archive's own value and falls back to spamVorgabe.
      if (archiv != null) {
        db.setArchivId(archiv.getId())
          .setArchivUmfang(archiv.getUmfang())
          // Ohne eigene Spam-Einstellung gilt die allgemeine Vorgabe.
          .setArchivSpam(archiv.getSpam() != null ? archiv.getSpam() : spamVorgabe);
      }
      // Domains without mailboxes get an empty mailbox list.
      for (Mailbox m : postfaecher.getOrDefault(d.getId(), List.of())) {
        var mb = com.galrono.kastra.grpc.v1.Mailbox.newBuilder()
          .setId(m.getId()).setLocalPart(m.getLocalPart()).setPasswordHash(m.getPasswordHash())
          .setQuotaBytes(m.getQuotaBytes()).setActive(m.isActive())
          .setAutoresponderActive(m.isAutoresponderActive())
          .setAutoresponderSubject(orEmpty(m.getAutoresponderSubject()))
          .setAutoresponderBody(orEmpty(m.getAutoresponderBody()))
          .setSieveScript(orEmpty(m.getSieveScript()))
          .setArchiv(m.isArchiv())
          .setZweiterFaktor(PostfachZweiFaktor.zustand(m))
          .setPasswortWechseln(m.isPasswortWechseln())
          // Höchstens die ersten zehn App-Passwort-Hashes (nach ID); keine, wenn der zweite Faktor der
          // Domain "aus" ist.
          .addAllAppPasswortHashes("aus".equals(d.getZweiFaktor()) ? java.util.List.<String>of()
        : appHashes.getOrDefault(m.getId(), java.util.List.<String>of()).stream()
            .limit(PostfachZweiFaktor.MAX_APP_PASSWOERTER).toList());
        // Each mailbox is added to the domain in the order the mailbox query returned it.
        db.addMailboxes(mb.build());
      }
      // Aliases carry their active flag; inactive ones are still sent.
      for (MailAlias a : mailAliase.getOrDefault(d.getId(), List.of())) {
        db.addAliases(com.galrono.kastra.grpc.v1.MailAlias.newBuilder()
          .setId(a.getId()).setSource(a.getSource()).setDestination(a.getDestination()).setActive(a.isActive()));
      }
      // SMTP users are sent with their hash and active flag, inactive ones included.
      for (SmtpUser u : smtp.getOrDefault(d.getId(), List.of())) {
        var ub = com.galrono.kastra.grpc.v1.SmtpUser.newBuilder()
          .setId(u.getId()).setUsername(u.getUsername())
          .setPasswordHash(u.getPasswordHash()).setActive(u.isActive());
        // A null allowedSenders array sends no entries.
        if (u.getAllowedSenders() != null) ub.addAllAllowedSenders(java.util.List.of(u.getAllowedSenders()));
        db.addSmtpUsers(ub);
      }
      b.addDomains(db);
    }
    // Nachsendungen für Mail-Umzüge, die von diesem Server weg nachsenden.
    List<MailMove> umzuege = mailMoves.nachsendendeVon(s.getId());
    // Forwarding is computed only when a mail move is forwarding away from this server.
    if (!umzuege.isEmpty()) {
      // Domains are looked up by id through the passed function; a domain that no longer exists is
      // handed over as null.
      for (MailMoveNachsendung.Ziel n : MailMoveNachsendung.fuer(s.getId(), umzuege,
          id -> mailDomains.findById(id).orElse(null))) {
        b.addNachsendungen(com.galrono.kastra.grpc.v1.MailNachsendung.newBuilder()
          .setDomain(n.domain()).setZiel(n.ziel()));
      }
    }
    return b.build();
  }

  /** Null-sicher für die proto3-Textfelder (null ist auf dem Wire nicht darstellbar). */
  private static String orEmpty(String value) {
    // Same null-to-empty rule as nz.
    return value == null ? "" : value;
  }

  /** Baut eine Zone samt ihren bereits geladenen Einträgen. */
  private com.galrono.kastra.grpc.v1.DnsZone buildZone(
      DnsZone zone, String soaMname, String soaRname, List<DnsRecord> eintraege) {
    // Copies the zone's name, kind and DNSSEC flag, then the SOA names shared by all zones of the
    // node.
    var b = com.galrono.kastra.grpc.v1.DnsZone.newBuilder()
      .setName(zone.getName()).setKind(zone.getKind())
      .setDnssecEnabled(zone.isDnssecEnabled());
    // A null masters array sends no masters.
    if (zone.getMasters() != null) b.addAllMasters(java.util.List.of(zone.getMasters()));
    b.setSoaMname(soaMname).setSoaRname(soaRname);
    // Records are added in the sorted order of the preloading query, disabled ones included with
    // their flag.
    for (DnsRecord r : eintraege) {
      b.addRecords(com.galrono.kastra.grpc.v1.DnsRecord.newBuilder()
        .setName(r.getName()).setType(r.getType()).setContent(r.getContent())
        .setTtl(r.getTtl()).setDisabled(r.isDisabled()));
    }
    // ACME-Zonen: eigenes SOA-minimum und alle ACME-TXT-Einträge.
    if (acmeDns.istAcmeZone(zone.getName())) {
      // ACME zones get their own SOA minimum from AcmeDnsEintraege.
      b.setSoaMinimum(acmeDns.soaMinimum(zone.getName()));
      // Every ACME zone receives the full list from alle(), each entry as a TXT record with the
      // shared ACME TTL, after the stored records.
      for (AcmeDnsEintraege.Eintrag e : acmeDns.alle()) {
        b.addRecords(com.galrono.kastra.grpc.v1.DnsRecord.newBuilder()
          .setName(e.name()).setType("TXT").setContent(e.wert()).setTtl(acmeDns.ttl()));
      }
    }
    return b.build();
  }

  /**
   * Maps one subscription with its limits, vhosts, databases, cronjobs and SFTP/FTP users; vhosts
   * and DB users come from the Vorrat, the rest from per-subscription queries.
   */
  private com.galrono.kastra.grpc.v1.Subscription buildSubscription(Subscription sub, Vorrat vorrat) {
    Plan plan = sub.getPlan();
    // Each limit takes the subscription value, else the plan's, else the fixed default; e.g.
    // tasksMax null with plan value 300 gives 300, and with no plan gives 200.
    var b = com.galrono.kastra.grpc.v1.Subscription.newBuilder()
      .setId(sub.getId()).setName(sub.getName()).setUnixUser(sub.getUnixUser())
      .setHomeDir(sub.getHomeDir()).setSuspended(sub.isSuspended())
      .setRedisMaxMemoryMb(sub.getRedisMaxMemoryMb())
      // Jeder Grenzwert: Wert der Subscription, sonst Wert des Pakets, sonst Systemstandard.
      .setDiskQuotaBytes(firstNonNull(sub.getDiskQuotaBytes(), plan != null ? plan.getDiskQuotaBytes() : 10_737_418_240L))
      .setMemoryMax(firstNonNull(sub.getMemoryMax(), plan != null ? plan.getMemoryMax() : "2G"))
      .setCpuQuota(firstNonNull(sub.getCpuQuota(), plan != null ? plan.getCpuQuota() : "100%"))
      .setIoWeight(firstNonNull(sub.getIoWeight(), plan != null ? plan.getIoWeight() : 50))
      .setTasksMax(firstNonNull(sub.getTasksMax(), plan != null ? plan.getTasksMax() : 200));
    // uid and gid are sent only when set.
    if (sub.getUid() != null) b.setUid(sub.getUid());
    if (sub.getGid() != null) b.setGid(sub.getGid());
    // Verzeichnisse der Domains im Umzug, relativ zum Home; Zugänge darin werden abgeschaltet.
    java.util.Set<String> imUmzug = new java.util.HashSet<>();
    // The home prefix gets a trailing slash so that only paths inside the home match; with no home
    // dir it stays empty and no directory counts as moving.
    String home = sub.getHomeDir() == null ? "" : sub.getHomeDir() + "/";
    for (Vhost v : vorrat.vhostsJeSubscription().getOrDefault(sub.getId(), java.util.List.of())) {
      b.addVhosts(buildVhost(v, sub.getServer(), vorrat));
      // Example: home "/home/u1/" and a moving vhost in "/home/u1/shop" add "shop" to imUmzug.
      if (v.getDomainMoveId() != null && v.getDirectory() != null
          && !home.isEmpty() && v.getDirectory().startsWith(home)) {
        imUmzug.add(v.getDirectory().substring(home.length()));
      }
    }
    // Databases are queried per subscription; their users come from the Vorrat.
    for (DbInstance db : databases.findBySubscriptionId(sub.getId())) {
      b.addDatabases(buildDatabase(db, vorrat));
    }
    // A cronjob is sent disabled while its vhost is in a domain move, regardless of its own flag.
    for (Cronjob c : cronjobs.findBySubscriptionId(sub.getId())) {
      b.addCronjobs(com.galrono.kastra.grpc.v1.Cronjob.newBuilder()
        .setId(c.getId()).setSchedule(c.getSchedule()).setCommand(c.getCommand())
        .setDescription(nz(c.getDescription())).setEnabled(c.isEnabled() && (c.getVhost() == null || c.getVhost().getDomainMoveId() == null))
        .setMailTo(nz(c.getMailTo())).setMailMode(nz(c.getMailMode())));
    }
    // An SFTP user is disabled when its home subpath lies in or under a moving directory.
    for (SftpUser s : sftpUsers.findBySubscriptionId(sub.getId())) {
      var sb = com.galrono.kastra.grpc.v1.SftpUser.newBuilder()
        .setId(s.getId()).setUsername(s.getUsername()).setPasswordHash(nz(s.getPasswordHash()))
        .setHomeSubpath(nz(s.getHomeSubpath())).setEnabled(s.isEnabled() && !imUmzug(s.getHomeSubpath(), imUmzug));
      // All stored public keys of the user are sent.
      for (com.galrono.kastra.domain.SftpKey k : s.getKeys()) sb.addSshPublicKeys(k.getPublicKey());
      b.addSftpUsers(sb);
    }
    // An FTP user is disabled if its vhost is moving or its subpath lies in a moving directory;
    // users come sorted by username.
    for (FtpUser f : ftpUsers.findBySubscriptionIdOrderByUsername(sub.getId())) {
      b.addFtpUsers(com.galrono.kastra.grpc.v1.FtpUser.newBuilder()
        .setId(f.getId()).setUsername(f.getUsername())
        .setPasswordHash(nz(f.getPasswordHash()))
        .setHomeSubpath(nz(f.getHomeSubpath()))
        .setEnabled(f.isEnabled() && (f.getVhost() == null || f.getVhost().getDomainMoveId() == null) && !imUmzug(f.getHomeSubpath(), imUmzug))
        .setVhostHostname(f.getVhost() == null ? "" : f.getVhost().getHostname()));
    }
    return b.build();
  }

  /**
   * Fehlerseiten der Domain: Grundlage sind die Vorgaben der Subscription, darüber gelegt die der
   * Vorfahren der Domain und zuletzt die der Domain selbst. Je Code gewinnt die zuletzt gelegte.
   */
  private List<ErrorPage> fehlerseiten(Vhost v, Vorrat vorrat) {
    // Later layers overwrite earlier ones per status code, and the TreeMap returns the codes in
    // ascending order.
    java.util.Map<Integer, String> nachCode = new java.util.TreeMap<>();
    // Without a subscription the subscription layer is skipped.
    if (v.getSubscription() != null) {
      for (com.galrono.kastra.domain.ErrorPage e : vorrat.seitenJeSubscription().getOrDefault(v.getSubscription().getId(), List.of())) {
        nachCode.put(e.getStatusCode(), e.getContentHtml());
      }
    }
    // Ancestors are applied in the order vorfahren() returns them, each overriding the previous
    // one for the same code.
    for (Vhost vorfahr : v.vorfahren()) {
      for (com.galrono.kastra.domain.ErrorPage e : vorrat.seitenJeDomain().getOrDefault(vorfahr.getId(), List.of())) {
        nachCode.put(e.getStatusCode(), e.getContentHtml());
      }
    }
    // The domain's own pages go last and therefore win.
    for (com.galrono.kastra.domain.ErrorPage e : vorrat.seitenJeDomain().getOrDefault(v.getId(), List.of())) {
      nachCode.put(e.getStatusCode(), e.getContentHtml());
    }
    java.util.List<ErrorPage> liste = new java.util.ArrayList<>();
    // Example: subscription 404=A, ancestor 404=B and 500=C, own 404=D produce [404=D, 500=C].
    for (var eintrag : nachCode.entrySet()) {
      liste.add(ErrorPage.newBuilder().setStatusCode(eintrag.getKey()).setContentHtml(eintrag.getValue()).build());
    }
    return liste;
  }

  /**
   * Eigener Wert oder Standard des Nodes — leer, wenn beide fehlen.
   */
  private static String oderStandard(String eigen, String standard) {
    // Blank counts as missing, so a version of "  " falls back to the node default; a missing
    // default gives "".
    if (eigen != null && !eigen.isBlank()) return eigen;
    return standard == null ? "" : standard;
  }

  private VirtualHost buildVhost(Vhost v, Server nodeServer, Vorrat vorrat) {
    // Without index files, or with an empty array, the default list index.html, index.htm,
    // index.php is sent.
    var b = VirtualHost.newBuilder()
      .setId(v.getId()).setHostname(v.getHostname()).setDocumentRoot(v.getDocumentRoot())
      .setDirectory(v.getDirectory()).setRuntime(runtimeOf(v.getRuntime()))
      .setMode(modeOf(v.getVhostMode())).setForceHttps(v.isForceHttps())
      .setHsts(v.isHsts()).setWaf(wafOf(v.getWafMode())).setCrowdsecExempt(v.isCrowdsecExempt())
      .setHealthcheckExempt(v.isHealthcheckExempt())
      .setWildflyAccess(v.isWildflyAccess())
      .setEnabled(v.isEnabled())
      .addAllIndexFiles(v.getIndexFiles() == null || v.getIndexFiles().length == 0
        ? List.of("index.html", "index.htm", "index.php") : java.util.List.of(v.getIndexFiles()));
    // Null ids in the excluded WAF rules are skipped.
    if (v.getWafExcludedRules() != null)
      for (Long id : v.getWafExcludedRules()) if (id != null) b.addWafExcludedRuleIds(id);
    // Redis settings are sent only when the vhost has a Redis database number.
    if (v.getRedisDb() != null) b.setRedis(RedisSettings.newBuilder().setDatabase(v.getRedisDb()));
    // Verknüpfte Datenbanken der Container samt den Namen ihrer Umgebungsvariablen.
    for (com.galrono.kastra.domain.ContainerDatabase link
        : vorrat.containerDatenbanken().getOrDefault(v.getId(), List.of())) {
      // Resolves the environment variable names under which the container expects host, database,
      // user and password.
      var vars = com.galrono.kastra.provisioning.ContainerDbVorlage.aufloesen(link);
      b.addContainerDatabases(com.galrono.kastra.grpc.v1.ContainerDatabase.newBuilder()
        .setDatabase(link.getDatabase().getName()).setUsername(link.getDbUser().getUsername())
        .setService(link.getService()).setHostVar(vars.host()).setDatabaseVar(vars.database())
        .setUsernameVar(vars.username()).setPasswordVar(vars.password()));
    }
    WebserverSettings web = v.getWebserver();
    // Webserver settings are optional; a null dotfile exception array sends an empty list.
    if (web != null) {
      b.setWebserver(com.galrono.kastra.grpc.v1.WebserverSettings.newBuilder()
        .setMaxBodySize(nz(web.getMaxBodySize())).setRequestTimeout(web.getRequestTimeout())
        .setBackendTimeout(web.getBackendTimeout()).setKeepaliveTimeout(web.getKeepaliveTimeout())
        .setGzip(web.isGzip()).setAutoindex(web.isAutoindex()).setSecurityHeaders(web.isSecurityHeaders())
        .setStaticCacheDays(web.getStaticCacheDays()).setDotfilesOpen(web.isDotfilesOpen())
        .addAllDotfileExceptions(web.getDotfileExceptions() == null ? java.util.List.of() : java.util.Arrays.asList(web.getDotfileExceptions()))
        .setRobotsNoindex(web.isRobotsNoindex()).setRobotsNofollow(web.isRobotsNofollow()));
    }
    // Fehlerseiten der Domain mitsamt den geerbten Vorgaben.
    for (ErrorPage seite : fehlerseiten(v, vorrat)) {
      // The merged pages are added in ascending status-code order.
      b.addErrorPages(seite);
    }
    // Wartungsmodus mit den aktiven Ausnahmen.
    if (com.galrono.kastra.provisioning.WartungService.aktiv(v)) {
      // Maintenance is turned on with its currently active exceptions.
      b.setMaintenance(true).addAllMaintenanceAllow(com.galrono.kastra.provisioning.WartungService.aktiveAusnahmen(v));
    }
    // Domain im Umzug: Wartungsmodus ohne Ausnahmen.
    if (v.getDomainMoveId() != null) {
      // Must come after the maintenance block: a moving domain is always in maintenance, and any
      // exceptions set above are cleared.
      b.setMaintenance(true).clearMaintenanceAllow();
    }
    // Child domains carry their parent's hostname.
    if (v.getParent() != null) b.setParentHostname(v.getParent().getHostname());
    Integer apachePort = vorrat.apachePorts().get(v.getId());
    // The Apache port is sent only when an allocation exists for this vhost.
    if (apachePort != null) b.setApachePort(apachePort);
    String wwwName = vorrat.www().get(v.getId());
    // The computed www name is added first as a redirecting alias, before the stored aliases.
    if (wwwName != null) b.addAliases(Alias.newBuilder().setName(wwwName).setRedirect(true));
    for (VhostAlias a : vorrat.aliase().getOrDefault(v.getId(), List.of())) {
      b.addAliases(Alias.newBuilder().setName(a.getName()).setRedirect(a.isRedirect()));
    }
    PhpSettings php = v.getPhp();
    // The PHP section is sent only for vhosts with PHP settings; the version falls back to the
    // node's default PHP version, or "8.3" with no server.
    if (php != null) {
      PhpAllgemein a = vorrat.phpAllgemein();
      b.setPhp(com.galrono.kastra.grpc.v1.PhpSettings.newBuilder()
        .setVersion(oderStandard(php.getVersion(), nodeServer == null ? "8.3" : nodeServer.getDefaultPhpVersion()))
        // Jeder Wert: eigener Wert der Domain, sonst der server-weite PHP-Standard.
        .setMemoryLimit(oder(php.getMemoryLimit(), a.getMemoryLimit()))
        .setMaxExecutionTime(oder(php.getMaxExecutionTime(), a.getMaxExecutionTime()))
        .setUploadMaxFilesize(oder(php.getUploadMaxFilesize(), a.getUploadMaxFilesize()))
        .setPostMaxSize(oder(php.getPostMaxSize(), a.getPostMaxSize()))
        .setMaxInputTime(oder(php.getMaxInputTime(), a.getMaxInputTime()))
        .setMaxInputVars(oder(php.getMaxInputVars(), a.getMaxInputVars()))
        .setMaxFileUploads(oder(php.getMaxFileUploads(), a.getMaxFileUploads()))
        .setDisplayErrors(oder(php.getDisplayErrors(), a.isDisplayErrors()))
        .setErrorReporting(oder(php.getErrorReporting(), a.getErrorReporting()))
        .setDefaultCharset(oder(php.getDefaultCharset(), a.getDefaultCharset()))
        .setTimezone(oder(php.getTimezone(), a.getTimezone()))
        .setPm(oder(php.getPm(), a.getPm()))
        .setPmMaxChildren(oder(php.getPmMaxChildren(), a.getPmMaxChildren()))
        .setPmStartServers(oder(php.getPmStartServers(), a.getPmStartServers()))
        .setPmMinSpareServers(oder(php.getPmMinSpare(), a.getPmMinSpare()))
        .setPmMaxSpareServers(oder(php.getPmMaxSpare(), a.getPmMaxSpare()))
        .addAllOpenBasedirExtra(zeilen(php.getOpenBasedirExtra()))
        .setProzessstartErlaubt(php.isProzessstartErlaubt())
        .setSessionCookieSecure(oder(php.getSessionCookieSecure(), a.isSessionCookieSecure()))
        .setSessionCookieHttponly(oder(php.getSessionCookieHttponly(), a.isSessionCookieHttponly()))
        .setSessionCookieSamesite(oder(php.getSessionCookieSamesite(), a.getSessionCookieSamesite()))
        .setSessionUseStrictMode(oder(php.getSessionUseStrictMode(), a.isSessionUseStrictMode()))
        .setOpcacheValidateTimestamps(oder(php.getOpcacheValidateTimestamps(), a.isOpcacheValidateTimestamps()))
        .setOpcacheRevalidateFreq(oder(php.getOpcacheRevalidateFreq(), a.getOpcacheRevalidateFreq()))
        .setPmMaxRequests(oder(php.getPmMaxRequests(), a.getPmMaxRequests()))
        .setPmProcessIdleTimeout(oder(php.getPmProcessIdleTimeout(), a.getPmProcessIdleTimeout()))
        .setRequestTerminateTimeout(oder(php.getRequestTerminateTimeout(), a.getRequestTerminateTimeout()))
        .setRequestSlowlogTimeout(oder(php.getRequestSlowlogTimeout(), a.getRequestSlowlogTimeout()))
        // Zusätzliche INI-Zeilen der Domain.
        .addAllZusatz(iniZeilen(php.getExtraIni())));
    }
    // Node.js settings follow the same pattern; the version falls back to the node's default, or
    // "22" with no server.
    NodeSettings node = v.getNodeSettings();
    if (node != null) {
      var nb = com.galrono.kastra.grpc.v1.NodeSettings.newBuilder()
        .setVersion(oderStandard(node.getVersion(), nodeServer == null ? "22" : nodeServer.getDefaultNodeVersion()))
        .setEntrypoint(node.getEntrypoint()).setWorkingDir(node.getWorkingDir())
        .setInstallCommand(nz(node.getInstallCommand())).setBuildCommand(nz(node.getBuildCommand()));
      // The port is sent only when set.
      if (node.getPort() != null) nb.setPort(node.getPort());
      b.setNode(nb);
    }
    // Docker settings come from the Vorrat; a null compose file is sent as an empty string and the
    // published port only when set.
    java.util.Optional.ofNullable(vorrat.container().get(v.getId())).ifPresent(docker -> {
      var db = com.galrono.kastra.grpc.v1.DockerSettings.newBuilder()
        .setComposeYaml(docker.getComposeYaml() == null ? "" : docker.getComposeYaml());
      if (docker.getPublishedPort() != null) db.setPublishedPort(docker.getPublishedPort());
      b.setDocker(db);
    });
    // Routen nur bei Docker-Laufzeit oder gemischtem Routing.
    if ("docker".equals(v.getRuntime()) || v.isMixedRouting()) {
      for (VhostRoute r : vorrat.routen().getOrDefault(v.getId(), List.of())) {
        // The effective port may be null, in which case the route goes without a port.
        Integer port = com.galrono.kastra.provisioning.RouteService.effektiverPort(r, v);
        var rb = com.galrono.kastra.grpc.v1.VhostRoute.newBuilder()
          .setContext(nz(r.getContext())).setTarget(routeTargetOf(r.getTargetKind()))
          .setUpstream(nz(r.getUpstream())).setStripPrefix(r.isStripPrefix())
          .setWebsocket(r.isWebsocket()).setReadTimeoutSeconds(r.getReadTimeoutSeconds());
        if (port != null) rb.setPort(port);
        b.addRoutes(rb);
      }
    }
    // Proxy settings are copied only when present; the upstream is used as stored.
    ProxySettings proxy = v.getProxy();
    if (proxy != null) {
      b.setProxy(com.galrono.kastra.grpc.v1.ProxySettings.newBuilder()
        .setUpstream(proxy.getUpstream())
        .setPreserveHost(proxy.isPreserveHost()).setWebsocket(proxy.isWebsocket())
        .setReadTimeoutSeconds(proxy.getReadTimeoutSeconds()));
    }
    // Custom config fragments are sent with null parts as empty strings.
    CustomConfig cc = v.getCustomConfig();
    if (cc != null) {
      b.setCustom(com.galrono.kastra.grpc.v1.CustomConfig.newBuilder()
        .setNginxHttp(nz(cc.getNginxHttp())).setNginxServer(nz(cc.getNginxServer()))
        .setNginxLocation(nz(cc.getNginxLocation())).setApacheVhost(nz(cc.getApacheVhost()))
        .setApacheDirectory(nz(cc.getApacheDirectory())));
    }
    // The vhost certificate comes from the Vorrat; missing PEM parts are sent as empty strings.
    java.util.Optional.ofNullable(vorrat.zertifikate().get(v.getId())).ifPresent(cert ->
      b.setCertificate(com.galrono.kastra.grpc.v1.Certificate.newBuilder()
        .setSource(certSourceOf(cert.getSource()))
        .setUseStaging(cert.isUseStaging()).setWildcard(cert.isWildcard())
        .setDnsProvider(nz(cert.getDnsProvider()))
        .setCertificatePem(nz(cert.getCertificatePem()))
        .setPrivateKeyPem(nz(cert.getPrivateKeyPem()))
        .setChainPem(nz(cert.getChainPem()))));
    return b.build();
  }

  /**
   * Ob der Unterpfad eines Zugangs in einem der Verzeichnisse im Umzug oder darunter liegt.
   */
  private static boolean imUmzug(String homeSubpath, Set<String> verzeichnisse) {
    // A null subpath or no moving directories means the access is not affected.
    if (homeSubpath == null || verzeichnisse.isEmpty()) return false;
    // Führende Schrägstriche entfernen.
    String p = homeSubpath.trim();
    while (p.startsWith("/")) p = p.substring(1);
    // Example with {"shop"}: "/shop/img" becomes "shop/img" and matches, while "shopping" does
    // not, because a match needs equality or a slash after the name.
    for (String v : verzeichnisse) {
      if (p.equals(v) || p.startsWith(v + "/")) return true;
    }
    return false;
  }

  /**
   * Maps one database with its access mode and users; any access mode other than "ueberall" or
   * "adressen" becomes localhost-only.
   */
  private Database buildDatabase(DbInstance db, Vorrat vorrat) {
    var b = Database.newBuilder()
      .setId(db.getId()).setName(db.getName()).setEngine(db.getEngine())
      .setCharset(db.getCharset()).setCollation(db.getCollation())
      .setAccessMode(switch (db.getAccessMode()) {
        case "ueberall" -> DbAccessMode.DB_ACCESS_ANYWHERE;
        case "adressen" -> DbAccessMode.DB_ACCESS_ADDRESSES;
        default -> DbAccessMode.DB_ACCESS_LOCALHOST;
      })
      .addAllAllowedSources(java.util.List.of(db.getAllowedSources()))
      .setContainerAccess(db.isContainerAccess());
    // Users come from the Vorrat, keyed by database instance id.
    for (DbUser u : vorrat.datenbankBenutzer().getOrDefault(db.getId(), java.util.List.of())) {
      b.addUsers(DatabaseUser.newBuilder().setUsername(u.getUsername())
        .setPasswordHash(nz(u.getPasswordHash()))
        .addAllAllowedHosts(java.util.List.of(u.getAllowedHosts()))
        .addAllGrants(java.util.List.of(u.getGrants())));
    }
    return b.build();
  }

  /**
   * Null text becomes "", because proto3 string fields take no null.
   */
  private static String nz(String s) {
    return s == null ? "" : s;
  }

  /**
   * Hochgeladene Zertifikate des Bereichs {@code scope} nach Maildomain-ID; gebraucht für Webmail und
   * Selbsteinrichtung. Einmal laden statt je Domain nachfragen.
   */
  private java.util.Map<Long, com.galrono.kastra.domain.Certificate> eigeneJeMaildomain(String scope) {
    // Keeps only uploaded certificates with a mail domain and both PEM parts; a second one for the
    // same domain replaces the first.
    java.util.Map<Long, com.galrono.kastra.domain.Certificate> out = new java.util.HashMap<>();
    for (var c : certificates.findByScope(scope)) {
      if ("upload".equals(c.getSource()) && c.getMailDomain() != null && c.getCertificatePem() != null && c.getPrivateKeyPem() != null)
        out.put(c.getMailDomain().getId(), c);
    }
    return out;
  }

  /** Ein gespeichertes Zertifikat als hochgeladenes Zertifikat. */
  private static com.galrono.kastra.grpc.v1.Certificate alsUpload(com.galrono.kastra.domain.Certificate c) {
    // The source is always CERT_UPLOAD whatever the stored source; a missing chain is sent as "".
    return com.galrono.kastra.grpc.v1.Certificate.newBuilder()
      .setSource(CertificateSource.CERT_UPLOAD)
      .setCertificatePem(c.getCertificatePem())
      .setPrivateKeyPem(c.getPrivateKeyPem())
      .setChainPem(nz(c.getChainPem()))
      .build();
  }

  /** Mehrzeiliges Freifeld → bereinigte Zeilen (leere und Leerzeichen-Zeilen verworfen). */
  private static List<String> zeilen(String s) {
    // Example: "a\r\n  \nb" gives ["a", "b"]; CRLF is normalised first, then lines are trimmed and
    // empty ones dropped.
    if (s == null || s.isBlank()) return List.of();
    return java.util.Arrays.stream(s.replace("\r\n", "\n").split("\n"))
      .map(String::trim).filter(z -> !z.isEmpty()).toList();
  }

  /** Erster belegter Wert. */
  private static <T> T firstNonNull(T a, T b) { return a != null ? a : b; }

  /** Eigener Wert der Domain vor dem allgemeinen Wert, aufgelöst über PhpAufloesung. */
  private static <T> T oder(T eigen, T allgemein) { return com.galrono.kastra.provisioning.PhpAufloesung.oder(eigen, allgemein); }

  /** Mehrzeiliges Freifeld → INI-Zeilen (nachsichtig geparst). */
  private static List<IniZeile> iniZeilen(String text) {
    // Each parsed pair becomes one IniZeile with name and value, in the order PhpZeilen returns
    // them.
    return com.galrono.kastra.provisioning.PhpZeilen.nachsichtig(text).stream()
      .map(z -> IniZeile.newBuilder().setName(z.name()).setWert(z.wert()).build()).toList();
  }

  /** Server-weiter PHP-Standard für den Agent. */
  private static com.galrono.kastra.grpc.v1.PhpAllgemein buildPhpAllgemein(PhpAllgemein a) {
    // Copies the server-wide PHP values plus their extra INI lines; per-domain fallbacks to these
    // defaults are resolved in buildVhost.
    return com.galrono.kastra.grpc.v1.PhpAllgemein.newBuilder()
      .setUploadProgressErlaubt(a.isUploadProgressErlaubt())
      .setSessionGcMaxlifetime(a.getSessionGcMaxlifetime())
      .setOpcacheMemoryConsumption(a.getOpcacheMemoryConsumption())
      .setOpcacheInternedStringsBuffer(a.getOpcacheInternedStringsBuffer())
      .setOpcacheMaxAcceleratedFiles(a.getOpcacheMaxAcceleratedFiles())
      .addAllZusatz(iniZeilen(a.getExtraIni()))
      .build();
  }

  /**
   * Unknown sources map to CERT_NONE.
   */
  static CertificateSource certSourceOf(String s) {
    return switch (s) {
      case "letsencrypt" -> CertificateSource.CERT_LETSENCRYPT;
      case "selfsigned" -> CertificateSource.CERT_SELFSIGNED;
      case "upload" -> CertificateSource.CERT_UPLOAD;
      default -> CertificateSource.CERT_NONE;
    };
  }

  /**
   * Unknown runtimes map to RUNTIME_STATIC.
   */
  static RuntimeType runtimeOf(String s) {
    return switch (s) {
      case "php" -> RuntimeType.RUNTIME_PHP;
      case "docker" -> RuntimeType.RUNTIME_DOCKER;
      case "node" -> RuntimeType.RUNTIME_NODE;
      case "proxy" -> RuntimeType.RUNTIME_PROXY;
      default -> RuntimeType.RUNTIME_STATIC;
    };
  }

  /** Ziel einer Route als Enum; unbekannt oder null wird UNSPECIFIED. */
  static RouteTarget routeTargetOf(String s) {
    // Null is mapped to "" first, so a missing target also ends as UNSPECIFIED.
    return switch (s == null ? "" : s) {
      case "node" -> RouteTarget.ROUTE_TARGET_NODE;
      case "container" -> RouteTarget.ROUTE_TARGET_CONTAINER;
      case "upstream" -> RouteTarget.ROUTE_TARGET_UPSTREAM;
      default -> RouteTarget.ROUTE_TARGET_UNSPECIFIED;
    };
  }

  /**
   * Unknown modes map to VHOST_NGINX_ONLY.
   */
  static VhostMode modeOf(String s) {
    return switch (s) {
      case "nginx_apache" -> VhostMode.VHOST_NGINX_APACHE;
      case "nginx_proxy" -> VhostMode.VHOST_NGINX_PROXY;
      case "static" -> VhostMode.VHOST_STATIC;
      default -> VhostMode.VHOST_NGINX_ONLY;
    };
  }

  /**
   * Unknown WAF modes map to WAF_OFF.
   */
  static WafMode wafOf(String s) {
    return switch (s) {
      case "detect" -> WafMode.WAF_DETECT;
      case "block" -> WafMode.WAF_BLOCK;
      default -> WafMode.WAF_OFF;
    };
  }
}
