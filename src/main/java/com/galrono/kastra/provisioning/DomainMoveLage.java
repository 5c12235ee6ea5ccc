/*
 * The situation of a planned domain move, read from the database before anything happens: source
 * and target node, the subscriptions of both nodes, the domains, databases, cron jobs, FTP/SFTP
 * accounts and mail domains of the source node, WildFly on both sides and the moves still running.
 * It is not persisted; the pre-check reads it.
 */
package com.galrono.kastra.provisioning;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Die Lage vor einem Domain-Umzug.
 */
public record DomainMoveLage(long startId, Knoten quelle, Knoten ziel, Sub zielSub, Map<Long, Sub> subs,
        List<DomainInfo> domains, List<DbInfo> datenbanken, List<CronInfo> cronjobs,
        List<ZugangInfo> zugaenge, List<MailInfo> mail, WildflyInfo wildflyQuelle,
        boolean wildflyZiel, Set<Long> laufend) {

    /** Die Domain mit dieser Id, sonst {@code null}. */
    public DomainInfo domain(long id) {
        return domains.stream().filter(d -> d.id() == id).findFirst().orElse(null);
    }

    /** Zieht die Gruppe auf einen anderen Node? */
    public boolean nodeWechsel() {
        return quelle.id() != ziel.id();
    }

    public record Knoten(long id, String hostname, boolean online, Set<String> rollen, Set<String> laufzeiten,
            Long plattenFrei, Set<String> apacheModule, boolean ftp, boolean mail, List<String> ipv4,
            List<String> ipv6) {
    }

    public record Sub(long id, String name, Long kundeId, String kunde, String unixUser, String homeDir,
            Long serverId, boolean suspended, Integer maxDomains, Integer maxDatabases, Integer maxMailboxes,
            Long quotaBytes, long hauptdomains, long datenbanken, long postfaecher, Set<Integer> redis) {
    }

    public record DomainInfo(long id, Long parentId, String hostname, long subscriptionId, String verzeichnis,
            String runtime, String vhostMode, String php, String node, String waf, Integer redisDb,
            String composerDir, boolean container, boolean wildfly, List<String> upstreams, String eigeneKonfig,
            boolean dnsZone, boolean letsencrypt, int gitRepos, String compose, String zone,
            boolean zertifikat, boolean wildcard, String phpZeilen, boolean wwwAlias) {
    }

    public record DbInfo(long id, String name, long subscriptionId, Set<Long> vhostIds, long groesse) {
    }

    public record CronInfo(long id, long subscriptionId, Long vhostId, String command) {
    }

    public record ZugangInfo(String art, long id, long subscriptionId, Long vhostId, String username,
            String homeSubpath) {
    }

    public record MailInfo(long id, long subscriptionId, Long vhostId, String name, Long serverId,
            int postfaecher, boolean archiv) {
    }

    public record WildflyInfo(long id, String version, int httpPort, int httpsPort, int managementPort,
            String heap) {
    }
}
