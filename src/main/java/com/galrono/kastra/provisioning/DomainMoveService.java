/*
 * Starts a domain move, modelled on MailMoveService.starten: it reads the situation through
 * DomainMoveState.lage, forms the move group (Umzugsgruppe.bilden), asks the nodes about the
 * directories (and, on a node change, the services and PHP extensions; with a WildFly, its data
 * sources) and lets DomainMoveVorpruefung judge
 * it all. Only if no check is an ERROR does it build the DomainMovePlan, create the move through
 * DomainMoveState.anlegen, write an audit entry and hand the id to DomainMoveExecutor. Rollback and
 * releasing the source go through the executor once the move has ended.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Der Umzug einer Domain (samt Familie) in eine andere Subscription, auf demselben oder einem
 * anderen Node. Bis zur Freigabe bleibt die Quelle erhalten.
 */
@Service
public class DomainMoveService {

    /**
     * Timeout argument for the agent's directory check in dateien; the service-status, PHP and
     * WildFly queries pass 30 instead.
     */
    private static final int PRUEFZEIT = 120;
    /** A data source of standalone.xml: pool name, then host and database of its JDBC address. */
    private static final Pattern DATENQUELLE = Pattern.compile(
        "<datasource\\b[^>]*?pool-name=\"([^\"]+)\".*?<connection-url>\\s*jdbc:[\\w:]+//([^/:;?<]+)[^/<]*/([^?;<\\s]+)",
        Pattern.DOTALL);

    private final DomainMoveState state;
    private final DomainMoveExecutor executor;
    private final ApplyService apply;
    private final BackupService backups;
    private final ServerRepository servers;
    private final CurrentUser currentUser;
    /**
     * Parses every agent payload in this class, which comes back as UTF-8 JSON.
     */
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Supplies the random suffix of the move's name and the random password that starten passes to
     * DomainMoveState.anlegen.
     */
    private final SecureRandom zufall = new SecureRandom();

    public DomainMoveService(DomainMoveState state, DomainMoveExecutor executor, ApplyService apply,
                             BackupService backups, ServerRepository servers, CurrentUser currentUser) {
        this.state = state;
        this.executor = executor;
        this.apply = apply;
        this.backups = backups;
        this.servers = servers;
        this.currentUser = currentUser;
    }

    /** Lage, Gruppe und Plan einer Vorprüfung; start braucht alle drei. */
    private record Pruefung(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe, DomainMovePlan plan,
            List<MoveService.Check> checks) {
    }

    /** Die Vorprüfung des Umzugs von {@code vhostId} in die Subscription {@code zielSubId}. */
    public List<MoveService.Check> vorpruefen(long vhostId, Long zielSubId, boolean herausloesen) {
        // Runs the same full check as starten, node queries included, but creates nothing, so a
        // preflight can be repeated freely.
        return pruefung(vhostId, zielSubId, herausloesen).checks();
    }

    private Pruefung pruefung(long vhostId, Long zielSubId, boolean herausloesen) {
        // Rejected before any lookup, with the error bound to the form field subscriptionId.
        if (zielSubId == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED)
                .field("subscriptionId", "Bitte eine Ziel-Subscription w\u00e4hlen.");
        }
        DomainMoveLage lage = state.lage(vhostId, zielSubId);
        Umzugsgruppe.Ergebnis gruppe = Umzugsgruppe.bilden(lage, herausloesen);
        DomainMovePlan plan = planen(lage, gruppe);
        // Every subscription of the group is mapped to the one target subscription; insertion
        // order follows gruppe.subscriptions().
        Map<Long, Long> zuordnung = new LinkedHashMap<>();
        for (Long s : gruppe.subscriptions()) zuordnung.put(s, lage.zielSub().id());

        List<String> alt = DomainMovePlan.alteVerzeichnisse(lage, gruppe);
        // A directory with no entry in plan.pfade keeps its path. For example, with source home
        // /var/www/sub1 and target home /var/www/sub2, the entry for /var/www/sub1/shop becomes
        // /var/www/sub2/shop.
        List<String> neu = alt.stream().map(a -> plan.pfade().getOrDefault(a, a)).toList();
        DomainMoveLage.Sub quellSub = lage.subs().get(lage.domain(vhostId).subscriptionId());
        // The source node also reports files that name the source subscription's home directory;
        // the target node is asked with an empty pattern.
        var quelle = dateien(lage.quelle().id(), alt, quellSub.homeDir());
        var ziel = dateien(lage.ziel().id(), neu, "");
        // Service and extension details are fetched only on a node change; on the same node both
        // stay null.
        DomainMoveVorpruefung.Knotenauskunft zielNode = lage.nodeWechsel() ? knoten(lage.ziel().id()) : null;
        DomainMoveVorpruefung.Knotenauskunft quellNode = lage.nodeWechsel() ? knoten(lage.quelle().id()) : null;
        // A node without backup storage is passed as null and left for
        // DomainMoveVorpruefung.speicher to judge.
        MoveService.Check speicher = DomainMoveVorpruefung.speicher(
            lage.quelle().hostname(), backups.speicherVon(lage.quelle().id()).orElse(null),
            lage.ziel().hostname(), backups.speicherVon(lage.ziel().id()).orElse(null));
        // Data sources from the source's standalone.xml; on the same node an unreadable one reports none.
        List<UmzugPfade.Datenquelle> quellen = List.of();
        // Without a WildFly on the source, quellen stays an empty list and wildflyFehler stays
        // null.
        String wildflyFehler = null;
        if (lage.wildflyQuelle() != null) {
            try {
                quellen = datenquellen(lage.quelle().id());
            } catch (Exception e) {
                // On a node change a failed read counts as no data sources; on the same node
                // quellen becomes null. String.valueOf turns a missing message into the text
                // "null".
                quellen = lage.nodeWechsel() ? List.of() : null;
                wildflyFehler = String.valueOf(e.getMessage());
            }
        }
        // The main domain's folder, searched for the start domain's folder when it is extracted.
        DomainMoveLage.DomainInfo haupt = lage.domain(vhostId);
        while (haupt.parentId() != null && lage.domain(haupt.parentId()) != null) haupt = lage.domain(haupt.parentId());
        // Only when the start domain is extracted and its root has a folder: the loop climbs
        // parentId links while the parent is known in lage. It then asks the source node which
        // files in the root's folder name the start domain's folder. If the start domain is itself
        // the root, it searches its own folder.
        var hauptDateien = gruppe.herausloesen() && haupt.verzeichnis() != null
            ? dateien(lage.quelle().id(), List.of(haupt.verzeichnis()), lage.domain(vhostId).verzeichnis()) : null;
        // Bundles every node answer; the judgement itself lies entirely in
        // DomainMoveVorpruefung.pruefen.
        var a = new DomainMoveVorpruefung.Auskuenfte(quelle, ziel, zielNode, quellNode, quellen, wildflyFehler,
            speicher, hauptDateien, plan.pfade());
        return new Pruefung(lage, gruppe, plan,
            DomainMoveVorpruefung.pruefen(lage, gruppe, zuordnung, a, herausloesen));
    }

    /** Startet den Umzug und übergibt an den Executor. */
    public DomainMove starten(long vhostId, Long zielSubId, boolean herausloesen) {
        Pruefung p = pruefung(vhostId, zielSubId, herausloesen);
        // Only checks of severity ERROR block the start; any other severity lets the move proceed.
        List<MoveService.Check> fehler = p.checks().stream().filter(c -> "ERROR".equals(c.severity())).toList();
        if (!fehler.isEmpty()) {
            // A failing check named exactly "Laufender Umzug" selects DOMAIN_MOVE_IN_PROGRESS;
            // otherwise the code is PREFLIGHT_FAILED. The detail lists each error as "name:
            // message", one per line.
            boolean laufend = fehler.stream().anyMatch(c -> "Laufender Umzug".equals(c.name()));
            throw KastraException.of(laufend ? ErrorCode.DOMAIN_MOVE_IN_PROGRESS
                    : ErrorCode.DOMAIN_MOVE_PREFLIGHT_FAILED)
                .hint("Behebe die Punkte der Vorpr\u00fcfung und starte den Umzug erneut.")
                .detail(String.join("\n", fehler.stream().map(c -> c.name() + ": " + c.message()).toList()));
        }
        // 6 random bytes give 12 hex digits after "domain-umzug-"; the 24 password bytes give 48
        // hex digits.
        byte[] b = new byte[6];
        zufall.nextBytes(b);
        byte[] pw = new byte[24];
        zufall.nextBytes(pw);
        // The source subscription passed is the start domain's, even when the group spans several
        // subscriptions.
        DomainMove m = state.anlegen(p.plan(), p.lage().domain(vhostId).subscriptionId(), zielSubId,
            "domain-umzug-" + HexFormat.of().formatHex(b), HexFormat.of().formatHex(pw),
            currentUser.userIdOrNull());
        // The audit entry is written only after the move exists, and before the executor receives
        // its id.
        state.protokollieren(p.plan(), currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "DOMAIN_MOVE", "OK", "zieht in Subscription " + zielSubId + " auf " + p.plan().zielHost());
        executor.run(m.getId());
        return m;
    }

    /** Nimmt einen beendeten Umzug zurück (im Hintergrund). */
    public DomainMove zuruecknehmen(long moveId) {
        DomainMove m = state.umzug(moveId);
        // Only an ended move can be rolled back; a running or already rolled-back move gets a
        // conflict and nothing changes.
        if (!"SUCCEEDED".equals(m.getStatus()) && !"FAILED".equals(m.getStatus())) {
            throw KastraException.of(ErrorCode.CONFLICT,
                "Der Umzug l\u00e4uft noch oder ist schon zur\u00fcckgenommen. Es wurde nichts ge\u00e4ndert.");
        }
        // On the same node nothing stays behind to release, so only a released node change is final.
        if (m.isSourceCleaned() && m.getSourceServerId() != m.getTargetServerId()) {
            // Reached only when the source was released and the server ids differ; a released move
            // on the same node can still be rolled back.
            throw KastraException.of(ErrorCode.CONFLICT,
                "Die Quelle ist schon freigegeben; zur\u00fccknehmen l\u00e4sst sich der Umzug nicht mehr.");
        }
        // The returned move is the one read above, so its status still shows the state from before
        // the rollback.
        executor.zuruecknehmenAsync(moveId);
        return m;
    }

    /** Gibt die Quelle eines beendeten Umzugs frei; nach einer Rücknahme räumt das nur die Arbeitsordner auf. */
    public DomainMove quelleFreigeben(long moveId) {
        DomainMove m = state.umzug(moveId);
        // Unlike rollback, release also accepts ROLLED_BACK; there it only clears the work
        // folders.
        if (!List.of("SUCCEEDED", "FAILED", "ROLLED_BACK").contains(m.getStatus())) {
            throw KastraException.of(ErrorCode.CONFLICT,
                "Der Umzug l\u00e4uft noch. Es wurde nichts freigegeben.");
        }
        if (m.isSourceCleaned()) {
            // The move is returned unchanged and the executor is not called again.
            return m; // doppelte Freigabe ist kein Fehler
        }
        executor.freigeben(moveId);
        // Read again so the caller gets what is stored after freigeben returns, not the copy from
        // before.
        return state.umzug(moveId);
    }

    public DomainMove umzug(long moveId) {
        return state.umzug(moveId);
    }

    public String hostname(Long serverId) {
        // A null id and an unknown server both yield null rather than an error.
        return serverId == null ? null : servers.findById(serverId).map(Server::getHostname).orElse(null);
    }

    /** Baut den Plan aus Lage und Gruppe; die Ordner ziehen unter das Heimatverzeichnis des Ziels. */
    private DomainMovePlan planen(DomainMoveLage lage, Umzugsgruppe.Ergebnis gruppe) {
        DomainMoveLage.Sub ziel = lage.zielSub();
        long zielId = ziel.id();
        List<DomainMovePlan.SubPaar> subs = new ArrayList<>();
        for (Long s : gruppe.subscriptions()) {
            DomainMoveLage.Sub q = lage.subs().get(s);
            // Each group subscription is paired with the target's unix user and home directory.
            subs.add(new DomainMovePlan.SubPaar(s, zielId, q.unixUser(), q.homeDir(), ziel.unixUser(), ziel.homeDir()));
        }
        Map<String, String> pfade = new LinkedHashMap<>();
        // A copy of the target's Redis database numbers, so numbers handed out here do not change
        // lage.
        Set<Integer> redisBelegt = new HashSet<>(ziel.redis() == null ? Set.of() : ziel.redis());
        List<DomainMovePlan.DomainPlan> domains = new ArrayList<>();
        List<Long> git = new ArrayList<>();
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            if (!gruppe.domainIds().contains(d.id())) continue;
            String home = lage.subs().get(d.subscriptionId()).homeDir();
            String neuerOrdner = umhaengen(d.verzeichnis(), home, ziel.homeDir());
            // A directory gets a path mapping only if alteVerzeichnisse lists it; other folders
            // are still moved via umhaengen but are not rewritten elsewhere.
            if (d.verzeichnis() != null && DomainMovePlan.alteVerzeichnisse(lage, gruppe).contains(d.verzeichnis())) {
                pfade.put(d.verzeichnis(), neuerOrdner);
            }
            Integer redisNeu = null;
            if (d.redisDb() != null) {
                // Each Redis domain takes the lowest free number in order. With 0, 1 and 3 taken,
                // the first gets 2 and the next gets 4. The source subscription's socket path is
                // mapped to the target's.
                redisNeu = 0;
                while (redisBelegt.contains(redisNeu)) redisNeu++;
                redisBelegt.add(redisNeu);
                pfade.put("/run/kastra-redis/sub" + d.subscriptionId() + "/redis.sock",
                    "/run/kastra-redis/sub" + zielId + "/redis.sock");
            }
            // Marks domains that Umzugsgruppe lists as extracted from their parent.
            boolean heraus = gruppe.herausgeloest().stream().anyMatch(m -> m.id() == d.id());
            domains.add(new DomainMovePlan.DomainPlan(d.id(), d.hostname(), d.subscriptionId(), zielId,
                d.verzeichnis(), neuerOrdner, d.redisDb(), redisNeu, heraus, d.parentId(), d.wwwAlias(),
                d.container()));
            // Only domains with at least one Git repository are recorded for the executor.
            if (d.gitRepos() > 0) git.add(d.id());
        }
        // details holds only the group's databases, so the null check below also skips databases
        // outside the group. The subscription comes from lage and the rest from the details.
        Map<Long, DomainMovePlan.DbPlan> details = state.datenbankDetails(gruppe.datenbankIds());
        List<DomainMovePlan.DbPlan> dbs = new ArrayList<>();
        for (DomainMoveLage.DbInfo db : lage.datenbanken()) {
            DomainMovePlan.DbPlan x = details.get(db.id());
            if (x == null) continue;
            dbs.add(new DomainMovePlan.DbPlan(x.id(), x.name(), db.subscriptionId(), zielId, x.charset(),
                x.collation(), x.benutzer(), x.passwort()));
        }
        // Cron jobs without a vhost never move with the group.
        List<Long> crons = lage.cronjobs().stream()
            .filter(c -> c.vhostId() != null && gruppe.domainIds().contains(c.vhostId()))
            .map(DomainMoveLage.CronInfo::id).toList();
        List<DomainMovePlan.ZugangPlan> zugaenge = new ArrayList<>();
        for (DomainMoveLage.ZugangInfo z : lage.zugaenge()) {
            if (!DomainMovePlan.ziehtMit(z, lage, gruppe)) continue;
            String home = lage.subs().get(z.subscriptionId()).homeDir();
            // Slashes at both ends are stripped, so "/shop/" becomes "shop" and the old path
            // becomes home + "/shop".
            String sub = z.homeSubpath() == null ? "" : z.homeSubpath().replaceAll("^/+|/+$", "");
            String alt = sub.isEmpty() ? home : home + "/" + sub;
            String neu = UmzugPfade.umschreiben(alt, pfade);
            // Null when umschreiben leaves the path unchanged or yields a path outside the target
            // home. Otherwise the path is made relative to the target home: /var/www/sub2/shop
            // with home /var/www/sub2 gives shop.
            String neuerPfad = neu.equals(alt) || !neu.startsWith(ziel.homeDir() + "/") ? null
                : neu.substring(ziel.homeDir().length() + 1);
            // A new subpath equal to the old one is also stored as null, so only real changes
            // reach the plan.
            zugaenge.add(new DomainMovePlan.ZugangPlan(z.art(), z.id(), z.subscriptionId(), zielId,
                z.homeSubpath(), neuerPfad == null || neuerPfad.equals(sub) ? null : neuerPfad));
        }
        // Mail entries move only with a group domain; the server id is carried over as read.
        List<DomainMovePlan.MailPlan> mail = lage.mail().stream()
            .filter(x -> x.vhostId() != null && gruppe.domainIds().contains(x.vhostId()))
            .map(x -> new DomainMovePlan.MailPlan(x.id(), x.name(), x.subscriptionId(), zielId, x.serverId()))
            .toList();
        // The WildFly is moved only on a node change and only if the group includes it.
        DomainMoveLage.WildflyInfo wf = lage.nodeWechsel() && gruppe.wildfly() ? lage.wildflyQuelle() : null;
        DomainMoveLage.DomainInfo start = lage.domain(lage.startId());
        return new DomainMovePlan(lage.startId(), start.hostname(), lage.quelle().id(), lage.quelle().hostname(),
            lage.ziel().id(), lage.ziel().hostname(), subs, domains, dbs, crons, zugaenge, mail, git, pfade, wf,
            List.of(), new LinkedHashSet<>(), gruppe.herausloesen());
    }

    /** Der Ordner mit dem Heimatverzeichnis des Ziels statt dem der Quelle. */
    private static String umhaengen(String ordner, String alt, String neu) {
        // Any null argument leaves the folder as it is.
        if (ordner == null || alt == null || neu == null) return ordner;
        if (ordner.equals(alt)) return neu;
        // The "/" boundary keeps /var/www/sub10 from matching home /var/www/sub1. A folder outside
        // the old home is returned unchanged.
        return ordner.startsWith(alt + "/") ? neu + ordner.substring(alt.length()) : ordner;
    }

    /** Fragt den Node, welche Verzeichnisse es gibt, was darin liegt, wie groß sie sind und welche Dateien {@code muster} nennen. */
    private DomainMoveVorpruefung.Dateiauskunft dateien(long serverId, List<String> verzeichnisse, String muster) {
        // With no directories, the node is not contacted at all.
        if (verzeichnisse.isEmpty()) return DomainMoveVorpruefung.Dateiauskunft.leer();
        try {
            // The directories are sent comma-joined, a null pattern is sent as "", and the node
            // reports at most 10 matching files.
            JsonNode n = json.readTree(apply.run(serverId, CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN,
                    Map.of("verzeichnisse", String.join(",", verzeichnisse), "muster", muster == null ? "" : muster,
                        "maxTreffer", "10"), PRUEFZEIT)
                .getPayload().toString(StandardCharsets.UTF_8));
            Map<String, List<String>> inhalt = new LinkedHashMap<>();
            // Per-directory listings, kept in the order the node sent them.
            n.path("inhalt").fields().forEachRemaining(e -> inhalt.put(e.getKey(), texte(e.getValue())));
            return new DomainMoveVorpruefung.Dateiauskunft(n.path("groesse").asLong(), n.path("anzahl").asInt(),
                texte(n.path("treffer")), n.path("abgeschnitten").asBoolean(), texte(n.path("vorhanden")),
                null, inhalt);
        } catch (Exception e) {
            // Any failure, parsing included, becomes an empty answer carrying the message, so the
            // check reports it instead of throwing.
            return new DomainMoveVorpruefung.Dateiauskunft(0, 0, List.of(), false, List.of(),
                String.valueOf(e.getMessage()), Map.of());
        }
    }

    /**
     * Die Komponenten eines Nodes aus seinem Dienststatus: ein aktiver Dienst läuft; das
     * Sicherungs-Repository gilt als eingerichtet, wenn der Node einen Sicherungsspeicher hat.
     */
    private DomainMoveVorpruefung.Knotenauskunft knoten(long serverId) {
        try {
            JsonNode n = json.readTree(apply.run(serverId, CommandType.COMMAND_SERVICE_STATUS, Map.of(), 30)
                .getPayload().toString(StandardCharsets.UTF_8));
            Map<String, String> k = new LinkedHashMap<>();
            for (JsonNode d : n.path("dienste")) {
                String name = d.path("name").asText();
                // Every php…-fpm service collapses onto the key "php", so when several exist, the
                // last one listed decides its state.
                String komponente = name.equals("apache2") ? "apache" : name.equals("postfix") ? "mail"
                    : name.equals("ftpd") ? "ftp" : name.matches("php.*-fpm") ? "php" : name;
                k.put(komponente, d.path("aktiv").asBoolean() ? "laeuft" : "steht");
            }
            // putIfAbsent keeps the state of a service reported under the name backup.
            if (backups.speicherVon(serverId).isPresent()) k.putIfAbsent("backup", "eingerichtet");
            // The loaded PHP extensions per installed version, as the node's runtime page shows them.
            Map<String, Set<String>> ext = new LinkedHashMap<>();
            JsonNode php = json.readTree(apply.run(serverId, CommandType.COMMAND_PHP_VERSIONS, Map.of(), 30)
                .getPayload().toString(StandardCharsets.UTF_8));
            for (JsonNode f : php.path("fassungen")) {
                // Only installed PHP versions are recorded, each with the set of its loaded
                // extensions.
                if (f.path("installiert").asBoolean()) ext.put(f.path("version").asText(), new HashSet<>(texte(f.path("erweiterungen"))));
            }
            return new DomainMoveVorpruefung.Knotenauskunft(k, ext, null);
        } catch (Exception e) {
            // If either query fails, everything gathered so far is discarded and only the message
            // is returned.
            return new DomainMoveVorpruefung.Knotenauskunft(Map.of(), Map.of(), String.valueOf(e.getMessage()));
        }
    }

    /** Die Datenquellen der standalone.xml des Nodes; eine auf localhost gilt als lokal. */
    private List<UmzugPfade.Datenquelle> datenquellen(long serverId) throws Exception {
        // A payload without inhalt gives an empty text, no matches, and so an empty list.
        String xml = json.readTree(apply.run(serverId, CommandType.COMMAND_WILDFLY_CONFIG_READ, Map.of(), 30)
            .getPayload().toString(StandardCharsets.UTF_8)).path("inhalt").asText("");
        List<UmzugPfade.Datenquelle> out = new ArrayList<>();
        Matcher m = DATENQUELLE.matcher(xml);
        while (m.find()) {
            out.add(new UmzugPfade.Datenquelle(m.group(1), m.group(2), m.group(3),
                List.of("localhost", "127.0.0.1").contains(m.group(2))));
        }
        return out;
    }

    private static List<String> texte(JsonNode liste) {
        List<String> out = new ArrayList<>();
        // A missing JSON node iterates as empty, so absent fields yield an empty list.
        liste.forEach(x -> out.add(x.asText()));
        return out;
    }
}
