/*
 * Exposes per-node administration of PHP versions, Node.js major versions and the Podman container
 * runtime over REST. Read endpoints ask the node synchronously through ApplyService.run, parse its
 * JSON reply and merge in panel data: the stored default version and how many vhosts use each
 * version. Install, remove and update endpoints validate the version string, check the panel's own
 * records where needed, write an audit entry and then queue a job with ApplyService.commandAsync,
 * returning the job id and its description. Setting a default only changes the Server row and
 * starts no job on the node.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.PhpSettingsRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.schwachstelle.SchwachstellenService;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Runtime versions per Node: PHP, Node.js and the container runtime (Podman).
 * <p>
 * Installation and removal run as jobs on the node; versions that are still
 * used by domains, the default or the webmail cannot be removed.
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/laufzeiten")
@PreAuthorize("hasRole('ADMIN')")
public class RuntimeController {

    /**
     * Timeout for every job queued through aufgabe: installs, removals, extension changes, the
     * package source and Podman setup.
     */
    private static final int INSTALL_TIMEOUT = 1800;
    /**
     * Timeout for the synchronous reads in vomNode and phpPakete, passed to ApplyService.run as a
     * number of seconds.
     */
    private static final int LESEN_TIMEOUT = 120;
    /** Timeout for package updates of one PHP version. */
    private static final int AKTUALISIEREN_TIMEOUT = 2500;

    /**
     * Injected collaborators, all set once in the constructor and never reassigned.
     */
    private final ServerRepository servers;
    private final VhostRepository vhosts;
    private final PhpSettingsRepository phpSettings;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final SchwachstellenService schwachstellen;
    /**
     * Own mapper used only to parse node payloads into plain maps; it is not shared with any other
     * bean.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Constructor injection; the ObjectMapper is the only field not supplied by the caller.
     */
    public RuntimeController(ServerRepository servers,
                             VhostRepository vhosts,
                             PhpSettingsRepository phpSettings,
                             ApplyService apply,
                             AuditService audit,
                             CurrentUser currentUser,
                             SchwachstellenService schwachstellen) {
        this.servers = servers;
        this.vhosts = vhosts;
        this.phpSettings = phpSettings;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.schwachstellen = schwachstellen;
    }

    // ---- PHP ------------------------------------------------------------

    /**
     * The versions as reported by the node, plus the default and the
     * occupancy per version.
     */
    @Transactional(readOnly = true)
    @GetMapping("/php")
    public Map<String, Object> php(@PathVariable long serverId) {
        // Loaded first so a missing node fails with NOT_FOUND before the node is contacted.
        Server server = server(serverId);
        // Copied into a LinkedHashMap because the parsed or fallback map may be immutable, while
        // standard and belegung still have to be added after the node's own keys. A node key with
        // either name is overwritten here.
        Map<String, Object> m = new LinkedHashMap<>(vomNode(serverId, CommandType.COMMAND_PHP_VERSIONS, Map.of(), LESEN_TIMEOUT));
        m.put("standard", server.getDefaultPhpVersion());
        m.put("belegung", phpBelegung(serverId));
        return m;
    }

    /**
     * Request for installing a further PHP version with optional extensions.
     */
    public record PhpRequest(String version, List<String> erweiterungen) {
    }

    /**
     * The audit entry is recorded with outcome OK when the job is queued, not when it finishes.
     */
    @Transactional
    @PostMapping("/php")
    public Map<String, Object> phpInstallieren(@PathVariable long serverId, @RequestBody PhpRequest body) {
        Server server = server(serverId);
        // Rejects anything but major.minor before auditing, so an invalid request leaves no audit
        // trace.
        String version = phpVersion(body.version());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "PHP " + version);
        // An empty or missing extension list is passed on as an empty string, unlike the extension
        // endpoints, which reject it.
        return aufgabe(server, CommandType.COMMAND_PHP_INSTALL,
                Map.of("version", version, "erweiterungen", liste(body.erweiterungen())),
                "PHP " + version + " einspielen");
    }

    /**
     * Removes a PHP version unless a domain, the default or the webmail
     * still uses it. The check runs in the panel, before the job is started.
     */
    @Transactional
    @DeleteMapping("/php/{version}")
    public Map<String, Object> phpEntfernen(@PathVariable long serverId, @PathVariable String version) {
        // Both the server lookup and the version check run before any of the occupancy checks.
        Server server = server(serverId);
        String v = phpVersion(version);

        // Counts come from phpBelegung; a version no domain uses is missing from that map and so
        // counts as 0.
        long belegt = phpBelegung(serverId).getOrDefault(v, 0L);
        if (belegt > 0) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                            "Auf PHP " + v + " zeigen noch " + belegt + " Domain(s). Die Fassung wurde nicht entfernt.")
                    .hint("Stelle die Domains vorher auf eine andere Fassung um (Node, Bereich Distribution).");
        }
        // Only a node-wide default and the webmail version block removal here; the node itself is
        // not asked whether the version is installed.
        if (v.equals(server.getDefaultPhpVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                            "PHP " + v + " ist die Standardfassung dieses Nodes. Sie wurde nicht entfernt.")
                    .hint("Setze zuerst eine andere Fassung als Standard.");
        }
        // The webmail check uses the version stored on the Server row, so it applies even when no
        // vhost uses that version.
        if (v.equals(server.getWebmailPhpVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                            "Das Webmail dieses Nodes läuft auf PHP " + v + ". Die Fassung wurde nicht entfernt.")
                    .hint("Stelle das Webmail vorher um (Node › Mailserver, Abschnitt Webmail).");
        }
        // The audit entry is written only after all three checks have passed, so a rejected
        // removal is never audited.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_REMOVE", "server", String.valueOf(serverId), "OK", "PHP " + v);
        return aufgabe(server, CommandType.COMMAND_PHP_REMOVE, Map.of("version", v), "PHP " + v + " entfernen");
    }

    /** Extensions for an already installed version. */
    public record ErweiterungRequest(String version, List<String> erweiterungen) {
    }

    /**
     * Same flow as the removal below: validate, join the names, refuse an empty selection, audit,
     * queue.
     */
    @Transactional
    @PostMapping("/php/erweiterungen")
    public Map<String, Object> erweiterungInstallieren(@PathVariable long serverId, @RequestBody ErweiterungRequest body) {
        Server server = server(serverId);
        String v = phpVersion(body.version());
        String namen = liste(body.erweiterungen());
        // The blank check runs on the joined string, so a list that holds only nulls or blank
        // names is rejected as well. For example, [" ", null] joins to "".
        if (namen.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde keine Erweiterung gewählt. Es wurde nichts geändert.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_EXT_INSTALL", "server", String.valueOf(serverId), "OK", "PHP " + v + ": " + namen);
        return aufgabe(server, CommandType.COMMAND_PHP_EXT_INSTALL, Map.of("version", v, "erweiterungen", namen),
                "Erweiterungen für PHP " + v + " einspielen");
    }

    @Transactional
    @PostMapping("/php/erweiterungen/entfernen")
    public Map<String, Object> erweiterungEntfernen(@PathVariable long serverId, @RequestBody ErweiterungRequest body) {
        // Mirrors erweiterungInstallieren, with a different command type and audit action.
        Server server = server(serverId);
        String v = phpVersion(body.version());
        String namen = liste(body.erweiterungen());
        if (namen.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es wurde keine Erweiterung gewählt. Es wurde nichts geändert.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_EXT_REMOVE", "server", String.valueOf(serverId), "OK", "PHP " + v + ": " + namen);
        return aufgabe(server, CommandType.COMMAND_PHP_EXT_REMOVE, Map.of("version", v, "erweiterungen", namen),
                "Erweiterungen von PHP " + v + " entfernen");
    }

    /** Sets up the package sources for further versions. */
    @Transactional
    @PostMapping("/php/paketquelle")
    public Map<String, Object> paketquelle(@PathVariable long serverId) {
        // Takes no arguments; the lookup only ensures the node exists before the job is queued.
        Server server = server(serverId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_SOURCE", "server", String.valueOf(serverId), "OK", "Paketquelle für PHP");
        // Sends no version, so one job covers the package source for every further PHP version.
        return aufgabe(server, CommandType.COMMAND_PHP_SOURCE, Map.of(), "Paketquelle für weitere PHP-Fassungen einrichten");
    }

    /**
     * Request for updating the packages of one installed PHP version; the
     * update runs as a job.
     */
    public record AktualisierenRequest(String version) {
    }

    /**
     * Not routed through aufgabe, because it needs its own timeout and a completion callback.
     */
    @Transactional
    @PostMapping("/php/aktualisieren")
    public Map<String, Object> phpAktualisieren(@PathVariable long serverId, @RequestBody AktualisierenRequest body) {
        Server server = server(serverId);
        // This is the only endpoint that guards against a null body; a missing body or version
        // ends up as "" and fails the format check.
        String v = phpVersion(body == null ? null : body.version());
        // The node reports which packages belong to the version; an agent that
        // reports none is too old and gets a clear hint instead of an empty update.
        List<String> pakete = phpPakete(serverId, v);
        // The audit detail lists the exact packages, for example "PHP 8.3: php8.3-cli php8.3-fpm"
        // if the node reports those two names.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_UPDATE", "server", String.valueOf(serverId), "OK",
                "PHP " + v + ": " + String.join(" ", pakete));
        // Reused as both the job description and the returned meldung.
        String beschreibung = "PHP " + v + " auf " + server.getHostname() + " aktualisieren";
        // The callback ignores both the answer and the error, so
        // SchwachstellenService.nachAktualisierung runs after every completed update, whether it
        // succeeded or not.
        long jobId = apply.commandAsync(serverId, CommandType.COMMAND_PAKETE_AKTUALISIEREN,
                Map.of("pakete", String.join(" ", pakete)), AKTUALISIEREN_TIMEOUT, beschreibung,
                (antwort, fehler) -> schwachstellen.nachAktualisierung(serverId));
        // Built by hand to add the package list beside jobId and meldung; aufgabe returns only
        // those two.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", jobId);
        m.put("meldung", beschreibung);
        m.put("pakete", pakete);
        return m;
    }

    /**
     * The packages an update for one PHP version covers, as reported by the
     * node. Loud errors instead of silent no-ops: the version must be installed,
     * and the agent must actually report its packages.
     */
    @SuppressWarnings("unchecked")
    private List<String> phpPakete(long serverId, String version) {
        // Filled by the try block, whose failure paths all throw, so it is always set past the
        // catch blocks.
        Map<String, Object> bestand;
        try {
            // Synchronous call with the read timeout, so the HTTP request waits for the node's
            // answer before any job is queued.
            String payload = apply.run(serverId, CommandType.COMMAND_PHP_VERSIONS, Map.of(), LESEN_TIMEOUT)
                    .getPayload().toString(StandardCharsets.UTF_8);
            // A blank payload is read as "{}", because parsing an empty string would fail. It then
            // falls through to the not-installed error below.
            bestand = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
        } catch (KastraException e) {
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Die PHP-Fassungen des Nodes ließen sich nicht lesen. Es wurde nichts aktualisiert.")
                    .detail(e.toString());
        }
        // Expects a list under fassungen whose entries are maps with version, installiert and
        // pakete.
        Object fassungen = bestand.get("fassungen");
        // A missing or non-list fassungen skips the loop and ends in RUNTIME_NOT_INSTALLED.
        if (fassungen instanceof List<?> liste) {
            for (Object o : liste) {
                // Matched by String equality against the validated version, so only an entry whose
                // version is the string "8.3" matches a request for 8.3. The first matching entry
                // decides.
                if (o instanceof Map<?, ?> f && version.equals(f.get("version"))) {
                    // A missing or non-Boolean installiert counts as not installed; the break
                    // leads to the not-installed error.
                    if (!Boolean.TRUE.equals(f.get("installiert"))) {
                        break; // an uninstalled version has nothing to update
                    }
                    List<String> pakete = new ArrayList<>();
                    // Entries that are not strings, or are blank, are dropped. For example,
                    // ["php8.3-fpm", "", 7] yields just ["php8.3-fpm"].
                    if (f.get("pakete") instanceof List<?> p) {
                        for (Object name : p) {
                            if (name instanceof String s && !s.isBlank()) {
                                pakete.add(s);
                            }
                        }
                    }
                    // An installed version with no usable package names is reported as an outdated
                    // agent, not as an update with nothing in it.
                    if (pakete.isEmpty()) {
                        throw KastraException.of(ErrorCode.RUNTIME_AGENT_ZU_ALT,
                                        "Der Agent dieses Nodes meldet die Pakete von PHP " + version
                                                + " noch nicht. Es wurde nichts aktualisiert.")
                                .hint("Den Agent dieses Nodes aktualisieren (Einstellungen › Aktualisierung); danach steht der Knopf hier bereit.");
                    }
                    return pakete;
                }
            }
        }
        // Reached when no entry matches, when the matching entry is not installed, or when the
        // payload has no usable list.
        throw KastraException.of(ErrorCode.RUNTIME_NOT_INSTALLED,
                        "PHP " + version + " ist auf diesem Node nicht installiert. Es wurde nichts aktualisiert.")
                .hint("Unter Laufzeiten › PHP lässt sich die Fassung einspielen.");
    }

    /** A single version, used for setting the default and installing Node.js. */
    public record StandardRequest(String version) {
    }

    @Transactional
    @PutMapping("/php/standard")
    public Map<String, Object> phpStandard(@PathVariable long serverId, @RequestBody StandardRequest body) {
        // Only the format is checked; whether the node has this version installed is not verified
        // here.
        Server server = server(serverId);
        String v = phpVersion(body.version());
        // Persisted on the Server row, which is what phpEntfernen compares against to block
        // removing the default.
        server.setDefaultPhpVersion(v);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_DEFAULT", "server", String.valueOf(serverId), "OK", "PHP " + v);
        // Returns the normalized version, for example "8.3" for an input of " 8.3 ".
        return Map.of("standard", v);
    }

    // ---- Node.js --------------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping("/nodejs")
    public Map<String, Object> nodejs(@PathVariable long serverId) {
        // Same shape as php(): node data, then the standard and belegung keys from the panel.
        Server server = server(serverId);
        Map<String, Object> m = new LinkedHashMap<>(vomNode(serverId, CommandType.COMMAND_NODE_VERSIONS, Map.of(), LESEN_TIMEOUT));
        m.put("standard", server.getDefaultNodeVersion());
        m.put("belegung", nodeBelegung(serverId));
        return m;
    }

    /** Installs a Node.js major version. */
    @Transactional
    @PostMapping("/nodejs")
    public Map<String, Object> nodeInstallieren(@PathVariable long serverId, @RequestBody StandardRequest body) {
        Server server = server(serverId);
        // Only a bare major version of one to three digits is accepted, for example "22" but not
        // "22.1" or "1000".
        String v = majorVersion(body.version());
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return aufgabe(server, CommandType.COMMAND_NODE_INSTALL, Map.of("version", v), "Node.js " + v + " einspielen");
    }

    @Transactional
    @DeleteMapping("/nodejs/{version}")
    public Map<String, Object> nodeEntfernen(@PathVariable long serverId, @PathVariable String version) {
        // Unlike PHP, there is no webmail check; only application use and the default block a
        // removal.
        Server server = server(serverId);
        String v = majorVersion(version);
        // Counted from NodeSettings attached to each vhost; see nodeBelegung.
        long belegt = nodeBelegung(serverId).getOrDefault(v, 0L);
        if (belegt > 0) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                            "Auf Node.js " + v + " zeigen noch " + belegt + " Anwendung(en). Die Fassung wurde nicht entfernt.")
                    .hint("Stelle die Anwendungen vorher auf eine andere Fassung um.");
        }
        if (v.equals(server.getDefaultNodeVersion())) {
            throw KastraException.of(ErrorCode.RUNTIME_IN_USE,
                            "Node.js " + v + " ist die Standardfassung dieses Nodes. Sie wurde nicht entfernt.")
                    .hint("Setze zuerst eine andere Fassung als Standard.");
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_REMOVE", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return aufgabe(server, CommandType.COMMAND_NODE_REMOVE, Map.of("version", v), "Node.js " + v + " entfernen");
    }

    @Transactional
    @PutMapping("/nodejs/standard")
    public Map<String, Object> nodeStandard(@PathVariable long serverId, @RequestBody StandardRequest body) {
        // Stored on the Server row and then checked by nodeEntfernen before a removal.
        Server server = server(serverId);
        String v = majorVersion(body.version());
        server.setDefaultNodeVersion(v);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_DEFAULT", "server", String.valueOf(serverId), "OK", "Node.js " + v);
        return Map.of("standard", v);
    }

    // ---- Container (Podman) --------------------------------------------

    /** Podman status from the node, and how many domains on it use the docker runtime. */
    @Transactional(readOnly = true)
    @GetMapping("/container")
    public Map<String, Object> container(@PathVariable long serverId) {
        // Called only for its NOT_FOUND check; the Server itself is not needed here.
        server(serverId);
        Map<String, Object> m = new LinkedHashMap<>(vomNode(serverId, CommandType.COMMAND_PODMAN_STATUS, Map.of(), LESEN_TIMEOUT));
        // Counts vhosts whose runtime is docker, ignoring case; it is computed from panel data
        // even when the node reply failed.
        m.put("domains", vhostsAuf(serverId).stream()
                .filter(v -> "docker".equalsIgnoreCase(v.getRuntime())).count());
        return m;
    }

    /** Installs the container runtime. */
    @Transactional
    @PostMapping("/container")
    public Map<String, Object> containerEinrichten(@PathVariable long serverId) {
        // No version argument; Podman is installed as a single runtime per node.
        Server server = server(serverId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RUNTIME_INSTALL", "server", String.valueOf(serverId), "OK", "Container-Laufzeit (Podman)");
        return aufgabe(server, CommandType.COMMAND_PODMAN_INSTALL, Map.of(), "Container-Laufzeit einspielen");
    }

    // ---- Helpers ---------------------------------------------------------

    private Server server(long serverId) {
        // Every endpoint starts here, so an unknown serverId always yields NOT_FOUND before
        // anything else happens.
        return servers.findById(serverId).orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /** Node view for reads — any failure becomes a {@code nodeFehler} entry, not an error. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> vomNode(long serverId, com.galrono.kastra.grpc.v1.CommandType type,
                                        Map<String, String> args, int timeoutSeconds) {
        // Any failure, including a KastraException, is caught, so the read endpoints always return
        // a map and can still add panel data.
        try {
            String payload = apply.run(serverId, type, args, timeoutSeconds)
                    .getPayload().toString(StandardCharsets.UTF_8);
            // A blank reply becomes an empty map instead of a parse error.
            return json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
        } catch (Exception e) {
            // Map.of is immutable, which is why the callers copy the result before adding keys.
            return Map.of("nodeFehler", ServerController.nodeFehler(e));
        }
    }

    /** Queues a long node job and returns its id and description. */
    private Map<String, Object> aufgabe(Server server, com.galrono.kastra.grpc.v1.CommandType type,
                                        Map<String, String> args, String beschreibung) {
        // All queued jobs share INSTALL_TIMEOUT; the caller gets only the id and must follow the
        // job separately.
        long jobId = apply.commandAsync(server.getId(), type, args, INSTALL_TIMEOUT, beschreibung);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", jobId);
        m.put("meldung", beschreibung);
        return m;
    }

    /** How many PHP domains point at each version — from the panel's own PHP settings. */
    private Map<String, Long> phpBelegung(long serverId) {
        // Insertion-ordered, so versions appear in the order their first vhost is returned by the
        // repository.
        Map<String, Long> je = new LinkedHashMap<>();
        for (Vhost v : vhostsAuf(serverId)) {
            // Only vhosts whose runtime is php, ignoring case, are counted; other runtimes are
            // skipped.
            if (!"php".equalsIgnoreCase(v.getRuntime())) {
                continue;
            }
            // PhpSettings are looked up by the vhost id, one query per PHP vhost. A vhost without
            // settings or with a blank version is not counted. For example, versions 8.3, 8.3 and
            // 8.2 give {8.3=2, 8.2=1}.
            phpSettings.findById(v.getId()).map(PhpSettings::getVersion)
                    .filter(x -> x != null && !x.isBlank())
                    .ifPresent(x -> je.merge(x, 1L, Long::sum));
        }
        return je;
    }

    /** How many Node.js applications point at each major version. */
    private Map<String, Long> nodeBelegung(long serverId) {
        // Same counting as phpBelegung, but reading the version straight from the vhost's
        // NodeSettings, with no extra repository query.
        Map<String, Long> je = new LinkedHashMap<>();
        for (Vhost v : vhostsAuf(serverId)) {
            if (!"node".equalsIgnoreCase(v.getRuntime())) {
                continue;
            }
            NodeSettings settings = v.getNodeSettings();
            // A null settings object, null version or blank version is skipped rather than counted
            // under an empty key.
            if (settings != null && settings.getVersion() != null && !settings.getVersion().isBlank()) {
                je.merge(settings.getVersion(), 1L, Long::sum);
            }
        }
        return je;
    }

    /**
     * Queries the repository afresh on each call; an endpoint that also computes belegung
     * therefore loads the vhosts once for that.
     */
    private List<Vhost> vhostsAuf(long serverId) {
        return vhosts.findByServerId(serverId);
    }

    private static String phpVersion(String version) {
        // A null version is treated like an empty one and trimmed input is validated, so " 8.3 "
        // passes as "8.3".
        String v = version == null ? "" : version.trim();
        // The whole string must be digits, a dot and digits: "8.3" and "10.12" pass, while "8",
        // "8.3.1" and "php8.3" fail.
        if (!v.matches("\\d+\\.\\d+")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Fassung muss als \"8.3\" angegeben werden. Es wurde nichts geändert.")
                    .field("version", "z. B. 8.3");
        }
        return v;
    }

    private static String majorVersion(String version) {
        String v = version == null ? "" : version.trim();
        // One to three digits only, with no dot or prefix; the empty string from a null input
        // fails too.
        if (!v.matches("\\d{1,3}")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Fassung muss als Major angegeben werden, etwa \"22\". Es wurde nichts geändert.")
                    .field("version", "z. B. 22");
        }
        return v;
    }

    /**
     * Joins the trimmed, non-empty names with commas, for example ["intl", " gd ", null, ""] gives
     * "intl,gd". Names are not deduplicated.
     */
    private static String liste(List<String> werte) {
        if (werte == null || werte.isEmpty()) {
            // A null or empty list yields "", which the extension endpoints then reject.
            return "";
        }
        return String.join(",", werte.stream().map(s -> s == null ? "" : s.trim())
                .filter(s -> !s.isEmpty()).toList());
    }
}
