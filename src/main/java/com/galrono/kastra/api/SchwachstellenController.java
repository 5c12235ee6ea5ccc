/*
 * Serves the admin-only REST endpoints for vulnerability findings: a cross-node overview, one
 * node's findings and inventory, re-reading a node, queuing package and Node.js update jobs,
 * acknowledging findings one at a time or through a pasted answer list, exporting the review list,
 * and reading and changing the source settings. Every endpoint reads through SchwachstellenDaten
 * and the server repository and builds ordered LinkedHashMaps so the JSON keys keep a fixed order.
 * State changes go to the data, settings, service and apply collaborators, and each change is
 * followed by an audit record naming the current user. Shared private helpers build one finding
 * entry (befund), the counters (zaehler), the source status (quellen), and parse the JSON columns
 * of an inventory head (jsonAus), so the overview, the node box and the single-finding answers all
 * produce the same shape.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.schwachstelle.Aktualisierung;
import com.galrono.kastra.schwachstelle.Bestand;
import com.galrono.kastra.schwachstelle.PanelHost;
import com.galrono.kastra.schwachstelle.Pruefliste;
import com.galrono.kastra.schwachstelle.SchwachstellenDaten;
import com.galrono.kastra.schwachstelle.SchwachstellenEinstellungen;
import com.galrono.kastra.schwachstelle.SchwachstellenImport;
import com.galrono.kastra.schwachstelle.SchwachstellenService;
import com.galrono.kastra.security.CurrentUser;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sicherheitsprüfung: Übersicht über alle Nodes, Befunde je Node, Aktualisieren,
 * Quittieren, Prüfliste und Einstellungen der Quellen.
 */
@RestController
@RequestMapping("/api/v1")
@PreAuthorize("hasRole('ADMIN')")
public class SchwachstellenController {

    /** Kategorien, die die Übersicht ohne {@code alle} zeigt; KEV-Befunde
     * kommen immer hinzu. */
    private static final Set<String> HANDLUNG = Set.of(
            "behebbar", "lebensende", "nicht_erfasst", "kernel");
    /**
     * Timeout handed to service.holen when one node's inventory is re-read by the pruefen
     * endpoint.
     */
    private static final int PRUEFEN_TIMEOUT = 110;
    /**
     * Timeout handed to apply.commandAsync for the single package-upgrade job that aktualisieren
     * queues.
     */
    private static final int AKTUALISIEREN_TIMEOUT = 2500;
    /**
     * Timeout handed to apply.commandAsync for each Node.js reinstall job, one per major version
     * in the plan.
     */
    private static final int NODE_TIMEOUT = 1800;

    /**
     * Reads findings, inventory heads, packages, usage, CVE texts and source status, and stores or
     * removes acknowledgements.
     */
    private final SchwachstellenDaten daten;
    /**
     * Current alarm, threshold and source-address settings, and the writer used by
     * einstellungenSetzen.
     */
    private final SchwachstellenEinstellungen einstellungen;
    /**
     * Fetches a node's inventory, matches it against the sources, and is called back after update
     * jobs finish.
     */
    private final SchwachstellenService service;
    /**
     * Background import of the sources: whether it is running, starting it, and which sources are
     * needed.
     */
    private final SchwachstellenImport importDienst;
    /**
     * Server rows, used for display names, hostnames, roles and the NOT_FOUND check on path ids.
     */
    private final ServerRepository servers;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ApplyService apply;
    /**
     * Created here rather than injected, so it has Jackson's default settings; it pretty-prints
     * the review list and parses the JSON columns of the inventory head.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Plain constructor injection; the controller holds no other mutable state, so every request
     * works only on its own local maps.
     */
    public SchwachstellenController(SchwachstellenDaten daten,
                                    SchwachstellenEinstellungen einstellungen,
                                    SchwachstellenService service,
                                    SchwachstellenImport importDienst,
                                    ServerRepository servers,
                                    AuditService audit,
                                    CurrentUser currentUser,
                                    ApplyService apply) {
        this.daten = daten;
        this.einstellungen = einstellungen;
        this.service = service;
        this.importDienst = importDienst;
        this.servers = servers;
        this.audit = audit;
        this.currentUser = currentUser;
        this.apply = apply;
    }

    /**
     * Body of the single acknowledgement; the reason is stripped, must not end up empty, and is
     * cut to 1000 characters before it is stored.
     */
    public record QuittierenRequest(String grund) {}

    /** Die ausgefüllte Antwort auf die Prüfliste. Ohne {@code uebernehmen}
     * wird nur gezeigt, was sich quittieren ließe. */
    public record QuittierlisteRequest(String text, Boolean uebernehmen) {}

    /** Gewählte Befunde; mit {@code alle} alle unquittierten, die sich
     * aktualisieren lassen. */
    public record AktualisierenRequest(List<Long> befunde, Boolean alle) {}

    /**
     * One source setting; the name must match an entry of SchwachstellenEinstellungen.QUELLEN, and
     * an empty address turns the source off.
     */
    public record QuelleRequest(String name, String adresse) {}

    /** Alle Felder optional: gespeichert wird, was gesetzt ist. */
    public record EinstellungenRequest(String alarm, String mindestdringlichkeit, Integer karenzStunden,
                                       Integer datenHoechstalterStunden, List<QuelleRequest> quellen) {}

    /** Befunde aller Nodes auf einen Blick. */
    @GetMapping("/schwachstellen")
    public Map<String, Object> uebersicht(@RequestParam(defaultValue = "false") boolean alle) {
        // Keyed by id for the per-finding lookup, in findAll order; its size is the node count
        // handed to zaehler.
        Map<Long, Server> nodes = new LinkedHashMap<>();
        for (Server s : servers.findAll()) nodes.put(s.getId(), s);

        // Called with null here, while the per-node endpoint passes a server id.
        List<SchwachstellenDaten.Befund> offen = daten.offeneBefunde(null);
        // Per-server caches, so domain maps and package lists are loaded once per server however
        // many findings it has.
        Map<Long, Map<String, List<String>>> php = new java.util.HashMap<>();
        Map<Long, Map<String, List<String>>> node = new java.util.HashMap<>();
        Map<Long, List<Bestand.Paket>> pakete = new java.util.HashMap<>();
        List<Map<String, Object>> befunde = new ArrayList<>();
        for (SchwachstellenDaten.Befund b : offen) {
            // Without alle only the action categories in HANDLUNG pass, plus any KEV finding.
            // Example: an "offen" finding without KEV is dropped, the same finding with KEV is
            // kept.
            if (!alle && !HANDLUNG.contains(b.kategorie()) && !b.kev()) continue;
            Server s = nodes.get(b.serverId());
            // The PHP and Node.js domain maps are loaded as soon as a server's first finding
            // passes, while its package list is only loaded if befund's call to
            // Aktualisierung.aktualisierbar asks the supplier for it.
            befunde.add(befund(b, s, php.computeIfAbsent(b.serverId(), daten::phpDomains),
                    node.computeIfAbsent(b.serverId(), daten::nodeDomains),
                    () -> pakete.computeIfAbsent(b.serverId(), daten::pakete)));
        }
        List<Map<String, Object>> nichtErfasst = nichtErfasst(nodes.values());
        // Counted over every open finding, not just the filtered list, so the counters are the
        // same with and without alle.
        Map<String, Object> zaehler = zaehler(offen, nodes.size());
        // zaehler always seeds nichtErfasst, so the merge adds the control plane host entry (0 or
        // 1). Example: 3 nicht_erfasst findings plus an unlisted host give 4.
        zaehler.merge("nichtErfasst", nichtErfasst.size(), (alt, neu) -> (int) alt + (int) neu);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("quellen", quellen());
        out.put("zaehler", zaehler);
        // Lets the client see whether a background import is still running.
        out.put("laeuft", importDienst.laeuft());
        out.put("befunde", befunde);
        out.put("nichtErfasst", nichtErfasst);
        return out;
    }

    /** Meldet den Host der Control Plane, wenn er nicht selbst als Node
     *  aufgenommen ist und daher nicht geprüft wird. */
    private static List<Map<String, Object>> nichtErfasst(Iterable<Server> nodes) {
        // Each node's hostname and both addresses go in as a candidate, so the own host counts as
        // covered if any of them matches.
        List<PanelHost.Kandidat> kandidaten = new ArrayList<>();
        for (Server s : nodes) {
            kandidaten.add(new PanelHost.Kandidat(s.getHostname(), s.getIpv4(), s.getIpv6()));
        }
        PanelHost.Eigen eigen = PanelHost.lesen();
        // When PanelHost.istNode finds the own host among the nodes, nothing is reported and the
        // overview's nichtErfasst list stays empty.
        if (PanelHost.istNode(eigen, kandidaten)) return List.of();
        // Falls back to a generic wording when the own host name is blank.
        String name = eigen.name().isBlank() ? "dieser Host" : eigen.name();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("titel", "Host der Control Plane");
        m.put("name", name);
        m.put("hinweis", "Auf " + name + " läuft die Control Plane, aber kein Agent. "
                + "PostgreSQL, Java und alles andere auf diesem Host werden deshalb "
                + "nicht auf Sicherheitslücken geprüft. Abhilfe: den Host als Node "
                + "aufnehmen oder ihn selbst aktuell halten.");
        // A one-entry list, so the caller can add its size straight onto the counter.
        return List.of(m);
    }

    /**
     * Stößt den Abruf der Quellen im Hintergrund an, sofern er nicht schon
     * läuft, und antwortet sofort mit der Übersicht.
     */
    @PostMapping("/schwachstellen/abruf")
    public ResponseEntity<Map<String, Object>> abrufen() {
        // Read before triggering, so the audit record can tell a fresh start from a request that
        // found the import already running.
        boolean schonLaufend = importDienst.laeuft();
        // Only starts a second import when none is running; repeated clicks do not stack imports.
        if (!schonLaufend) importDienst.imHintergrund();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SCHWACHSTELLEN_ABRUF", "schwachstelle_quelle", "alle", "OK",
                schonLaufend ? "lief bereits" : "angestossen");
        // The overview is built with the default filter, as the GET endpoint does without alle.
        Map<String, Object> out = uebersicht(false);
        // Forced to true, because the import was either running already or has just been started,
        // and the flag read inside uebersicht may not show the fresh start yet.
        out.put("laeuft", true);
        // 202 Accepted, since the import itself goes on after the response.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(out);
    }

    /**
     * Der Kasten eines Node für seine Seite: alle offenen Befunde, der Kopf
     * des Bestands und die Pakete je Gruppe.
     */
    @GetMapping("/servers/{id}/schwachstellen")
    public Map<String, Object> node(@PathVariable long id) {
        // Throws NOT_FOUND for an unknown id before any data is read; the server is also needed
        // for the display name.
        Server s = server(id);
        // For one node all open findings are shown, without the HANDLUNG filter of the overview.
        List<SchwachstellenDaten.Befund> offen = daten.offeneBefunde(id);
        Map<String, List<String>> php = daten.phpDomains(id);
        Map<String, List<String>> node = daten.nodeDomains(id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bestand", bestandKopf(id));
        // The counters are computed for exactly one node, so nodes is 1 and nodesBetroffen is 0 or
        // 1.
        out.put("zaehler", zaehler(offen, 1));
        // A single-entry cache keyed by this id, so the package list is loaded at most once even
        // for many findings.
        Map<Long, List<Bestand.Paket>> pakete = new java.util.HashMap<>();
        List<Map<String, Object>> befunde = new ArrayList<>();
        for (SchwachstellenDaten.Befund b : offen) {
            befunde.add(befund(b, s, php, node, () -> pakete.computeIfAbsent(id, daten::pakete)));
        }
        out.put("befunde", befunde);
        // Titles from the node's own inventory head take precedence over the global table.
        Map<String, String> titel = gruppenTitel(id);
        List<Map<String, Object>> gruppen = new ArrayList<>();
        for (Map.Entry<String, Integer> g : daten.paketeJeGruppe(id).entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", g.getKey());
            // Order of lookups: the node's own group title, then Bestand.GRUPPEN_TITEL, then the
            // raw group name. Example: group "php" with no entry in the head uses the global
            // title, or "php" if that table has none.
            m.put("titel", titel.getOrDefault(g.getKey(), Bestand.GRUPPEN_TITEL.getOrDefault(g.getKey(), g.getKey())));
            m.put("pakete", g.getValue());
            gruppen.add(m);
        }
        out.put("gruppen", gruppen);
        return out;
    }

    /** Der erfasste Bestand eines Node als Liste. */
    @GetMapping("/servers/{id}/bestand")
    public Map<String, Object> bestand(@PathVariable long id) {
        // Called only for its NOT_FOUND check; the result is not needed.
        server(id);
        List<Map<String, Object>> pakete = new ArrayList<>();
        for (Bestand.Paket p : daten.pakete(id)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("art", p.art());
            m.put("name", p.name());
            m.put("arch", p.arch());
            m.put("fassung", p.fassung());
            m.put("quellpaket", p.quellpaket());
            m.put("quellfassung", p.quellfassung());
            m.put("herkunft", p.herkunft());
            m.put("herkunftGeschaetzt", p.herkunftGeschaetzt());
            // Bei fremden Paketen zeigt die Spalte das Ökosystem, gegen das
            // abgeglichen wird.
            m.put("abgleich", "fremd".equals(p.art()) ? p.oekosystem() : p.abgleich());
            m.put("kandidat", p.kandidat());
            m.put("gruppe", p.gruppe());
            m.put("pfad", p.pfad());
            m.put("enthaltenIn", p.enthaltenIn());
            pakete.add(m);
        }
        // The list is wrapped in a one-key map so the response is a JSON object rather than a bare
        // array.
        return Map.of("pakete", pakete);
    }

    /**
     * Bestand frisch holen und gleich abgleichen; antwortet mit dem neuen
     * Kasten des Node.
     */
    @PostMapping("/servers/{id}/schwachstellen/pruefen")
    public Map<String, Object> pruefen(@PathVariable long id) {
        // Unknown ids fail with NOT_FOUND before anything is sent to the node.
        server(id);
        try {
            // Fetching comes first so the match runs on the fresh inventory; if holen throws,
            // abgleichen is skipped.
            service.holen(id, PRUEFEN_TIMEOUT);
            service.abgleichen(id);
        } catch (KastraException e) {
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SCHWACHSTELLEN_PRUEFEN", "server", String.valueOf(id), "FAILED", e.getMessage());
            throw e;
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SCHWACHSTELLEN_PRUEFEN", "server", String.valueOf(id), "OK", null);
        // Answers with the freshly built node box, the same shape as the GET endpoint.
        return node(id);
    }

    /**
     * Pakete aktualisieren: die gewählten Befunde des Nodes werden zu einem
     * Paketauftrag und je einem Auftrag pro Node.js-Major zusammengefasst.
     * Mit {@code alle} alle unquittierten Befunde, die sich aktualisieren lassen.
     */
    @PostMapping("/servers/{id}/schwachstellen/aktualisieren")
    public Map<String, Object> aktualisieren(@PathVariable long id, @RequestBody AktualisierenRequest body) {
        // The server is needed for the NOT_FOUND check and the hostname in the job titles.
        Server s = server(id);
        List<SchwachstellenDaten.Befund> offen = daten.offeneBefunde(id);
        // Loaded once and reused both by the supplier in the alle branch and by
        // Aktualisierung.planen.
        List<Bestand.Paket> pakete = daten.pakete(id);
        List<SchwachstellenDaten.Befund> gewaehlt = new ArrayList<>();
        List<Aktualisierung.Uebersprungen> fehlend = new ArrayList<>();
        // With alle, every unacknowledged open finding that Aktualisierung.aktualisierbar accepts
        // is chosen; the supplier hands back the list already loaded.
        if (body != null && Boolean.TRUE.equals(body.alle())) {
            for (SchwachstellenDaten.Befund b : offen) {
                if (b.quittiertAm() == null && Aktualisierung.aktualisierbar(b, () -> pakete)) gewaehlt.add(b);
            }
        } else {
            // Duplicates in the request collapse in the set; a null body or null list means no
            // ids.
            Set<Long> ids = new HashSet<>(body != null && body.befunde() != null ? body.befunde() : List.of());
            // Each match is removed from the set, so whatever remains names ids that are not open
            // on this node. Unlike the alle branch, quittiertAm is not checked here.
            for (SchwachstellenDaten.Befund b : offen) if (ids.remove(b.id())) gewaehlt.add(b);
            // Example: ids 5, 7 and 9 with 5 and 7 open on this node choose 5 and 7, and 9 is
            // reported as skipped with an empty package name.
            for (Long rest : ids) {
                fehlend.add(new Aktualisierung.Uebersprungen(rest, "",
                        "Der Befund ist nicht mehr offen oder gehört zu einem anderen Node."));
            }
        }
        // The plan turns the chosen findings into package names, Node.js majors and its own
        // skipped entries.
        Aktualisierung.Plan plan = Aktualisierung.planen(gewaehlt, pakete);
        // Ids that did not match come first, followed by the planner's skips.
        List<Aktualisierung.Uebersprungen> uebersprungen = new ArrayList<>(fehlend);
        uebersprungen.addAll(plan.uebersprungen());
        // If nothing can be updated, no job is queued and nothing is audited; the first skip
        // reason, if any, becomes the hint of the error.
        if (plan.leer()) {
            KastraException e = KastraException.of(ErrorCode.AKTUALISIEREN_NICHT_MOEGLICH);
            if (!uebersprungen.isEmpty()) e.hint(uebersprungen.get(0).grund());
            throw e;
        }
        String host = s.getHostname();
        List<Long> jobIds = new ArrayList<>();
        // All packages go into one job, their names joined by spaces in a single parameter.
        if (!plan.pakete().isEmpty()) {
            // The job title reads, for example, "3 Pakete auf host aktualisieren", or "1 Paket"
            // for a single one. The callback ignores its arguments and calls
            // nachAktualisierung(id) whatever the outcome.
            jobIds.add(apply.commandAsync(id, CommandType.COMMAND_PAKETE_AKTUALISIEREN,
                    Map.of("pakete", String.join(" ", plan.pakete())), AKTUALISIEREN_TIMEOUT,
                    plan.pakete().size() + (plan.pakete().size() == 1 ? " Paket" : " Pakete")
                            + " auf " + host + " aktualisieren",
                    (antwort, fehler) -> service.nachAktualisierung(id)));
        }
        // Node.js is reinstalled per major version, one job each, with the same callback as the
        // package job.
        for (String major : plan.nodejs()) {
            jobIds.add(apply.commandAsync(id, CommandType.COMMAND_NODE_INSTALL,
                    Map.of("version", major), NODE_TIMEOUT, "Node.js " + major + " auf " + host + " neu einspielen",
                    (antwort, fehler) -> service.nachAktualisierung(id)));
        }
        // Recorded as OK once the jobs are queued, not when they finish; the job ids returned to
        // the client track the outcome.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SCHWACHSTELLEN_AKTUALISIEREN",
                "server", String.valueOf(id), "OK", "Pakete: " + String.join(" ", plan.pakete())
                        + (plan.nodejs().isEmpty() ? "" : "; Node.js: " + String.join(", ", plan.nodejs())));
        // Builds the message, for example "2 Pakete und Node.js 18 und Node.js 20 auf host werden
        // aktualisiert." for two packages and majors 18 and 20.
        List<String> teile = new ArrayList<>();
        if (!plan.pakete().isEmpty()) {
            teile.add(plan.pakete().size() + (plan.pakete().size() == 1 ? " Paket" : " Pakete"));
        }
        for (String major : plan.nodejs()) teile.add("Node.js " + major);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jobIds", jobIds);
        out.put("meldung", String.join(" und ", teile) + " auf " + host
                + " werden aktualisiert.");
        out.put("pakete", plan.pakete());
        out.put("nodejs", plan.nodejs());
        // The skipped entries are flattened to plain maps with id, package and reason for the JSON
        // answer.
        List<Map<String, Object>> ueb = new ArrayList<>();
        for (Aktualisierung.Uebersprungen u : uebersprungen) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id());
            m.put("paket", u.paket());
            m.put("grund", u.grund());
            ueb.add(m);
        }
        out.put("uebersprungen", ueb);
        return out;
    }

    /** Einen Befund mit Begründung quittieren; der Grund ist Pflicht und wird
     * auf 1000 Zeichen gekürzt. */
    @PostMapping("/schwachstellen/befunde/{id}/quittieren")
    public Map<String, Object> quittieren(@PathVariable long id, @RequestBody QuittierenRequest body) {
        // An unknown id fails with NOT_FOUND before the reason is checked.
        SchwachstellenDaten.Befund b = daten.befund(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND));
        // A missing body or reason counts as empty; surrounding whitespace is removed first, so a
        // reason of only spaces is rejected too.
        String grund = body != null && body.grund() != null ? body.grund().strip() : "";
        if (grund.isEmpty()) {
            throw KastraException.of(ErrorCode.BEFUND_GRUND_FEHLT)
                    .hint("Kurz begründen, warum die Lücke hier nicht greift oder bewusst bleibt "
                            + "— der Grund steht später neben dem Befund.")
                    .field("grund", "Pflichtfeld");
        }
        // Example: a 1200-character reason keeps its first 1000 characters.
        if (grund.length() > 1000) grund = grund.substring(0, 1000);
        // Stored under the current user name, or the system name when no user is known.
        daten.quittieren(id, currentUser.usernameOrSystem(), grund);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SCHWACHSTELLE_QUITTIEREN", "schwachstelle_befund", String.valueOf(id), "OK",
                b.paket() + " " + b.kennung() + ": " + grund);
        // Read back from storage, so the answer shows the acknowledgement exactly as stored.
        return befundNeuGelesen(id);
    }

    /** Hebt die Quittierung eines Befunds auf. */
    @DeleteMapping("/schwachstellen/befunde/{id}/quittierung")
    public Map<String, Object> quittierungAufheben(@PathVariable long id) {
        // Read before removal, so the audit text can still name package and identifier; an unknown
        // id fails with NOT_FOUND.
        SchwachstellenDaten.Befund b = daten.befund(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND));
        daten.quittierungAufheben(id);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SCHWACHSTELLE_QUITTIERUNG_AUFHEBEN", "schwachstelle_befund", String.valueOf(id), "OK",
                b.paket() + " " + b.kennung());
        return befundNeuGelesen(id);
    }

    /**
     * Shared by both acknowledgement endpoints to answer with the finding in its current stored
     * state.
     */
    private Map<String, Object> befundNeuGelesen(long id) {
        SchwachstellenDaten.Befund b = daten.befund(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND));
        // A finding whose server no longer exists still renders, with an empty server name.
        Server s = servers.findById(b.serverId()).orElse(null);
        // Loads domains and packages directly without caches, since only one finding is built.
        return befund(b, s, daten.phpDomains(b.serverId()), daten.nodeDomains(b.serverId()),
                () -> daten.pakete(b.serverId()));
    }

    /**
     * Die Prüfliste: alle offenen, noch quittierbaren Befunde, nach CVE und
     * Paket gruppiert, als JSON-Datei zum Herunterladen.
     */
    @GetMapping("/schwachstellen/pruefliste")
    public Map<String, Object> pruefliste() {
        // Node rows for the display names of the findings and the node list further down.
        Map<Long, Server> nodes = new LinkedHashMap<>();
        for (Server s : servers.findAll()) nodes.put(s.getId(), s);

        // Per-server caches for usage reports and package lists, shared by the filter loop and the
        // node list.
        Map<Long, List<Pruefliste.Nutzung>> nutzung = new java.util.HashMap<>();
        Map<Long, List<Bestand.Paket>> pakete = new java.util.HashMap<>();
        // All skip counters are seeded with zero in a fixed order, so every key appears in the
        // file even when nothing was skipped for that reason.
        Map<String, Integer> ausgelassen = new LinkedHashMap<>();
        for (String k : List.of("schonQuittiert", "aktivAusgenutzt", "aktualisierbar",
                "fremd", "agentZuAlt", "andereKategorie")) {
            ausgelassen.put(k, 0);
        }

        // Erst nach Lücke (Kennung und Paket) gruppieren, dann die CVE-Texte
        // gesammelt holen.
        Map<String, List<SchwachstellenDaten.Befund>> jeLuecke = new TreeMap<>();
        // Keeps the usage set of each finding that goes on the list, keyed by finding id, for the
        // genutztVon column.
        Map<Long, Set<String>> genutzt = new java.util.HashMap<>();
        for (SchwachstellenDaten.Befund b : daten.offeneBefunde(null)) {
            // Acknowledged findings are counted and skipped first, before any usage or package
            // data is loaded for them.
            if (b.quittiertAm() != null) { ausgelassen.merge("schonQuittiert", 1, Integer::sum); continue; }
            // Usage is loaded once per server through the cache and matched to this finding.
            Set<String> von = Pruefliste.genutztVon(b, nutzung.computeIfAbsent(b.serverId(), daten::nutzung));
            // The package list is only loaded through the supplier when aktualisierbar needs it.
            boolean aktualisierbar = Aktualisierung.aktualisierbar(b, () -> pakete.computeIfAbsent(b.serverId(), daten::pakete));
            // A null result means the finding belongs on the list; anything else is the reason it
            // is left out.
            Pruefliste.Ausschluss a = Pruefliste.ausschluss(b, von, aktualisierbar);
            if (a != null) {
                String s;
                // UNBEKANNT is counted as agentZuAlt; every reason without its own case lands in
                // andereKategorie.
                switch (a) {
                    case AKTIV_AUSGENUTZT -> s = "aktivAusgenutzt";
                    case AKTUALISIERBAR -> s = "aktualisierbar";
                    case FREMD -> s = "fremd";
                    case UNBEKANNT -> s = "agentZuAlt";
                    default -> s = "andereKategorie";
                }
                ausgelassen.merge(s, 1, Integer::sum);
                continue;
            }
            genutzt.put(b.id(), von);
            // Identifier and package are joined by a NUL character into one key, so the TreeMap
            // groups findings per gap and sorts by identifier first. Example: "CVE-1" sorts before
            // "CVE-10", because NUL comes before "0". The same gap on three nodes becomes one
            // entry with three findings.
            jeLuecke.computeIfAbsent(b.kennung() + "\0" + b.paket(), schluessel -> new ArrayList<>()).add(b);
        }

        // Every list holds at least one finding, since lists are only created when a finding is
        // added.
        Set<String> kennungen = new HashSet<>();
        jeLuecke.values().forEach(l -> kennungen.add(l.get(0).kennung()));
        // One batch query fetches the texts for all distinct identifiers instead of one query per
        // gap.
        Map<String, Pruefliste.CveText> texte = daten.cveTexte(kennungen);

        List<Map<String, Object>> luecken = new ArrayList<>();
        int anzahlBefunde = 0;
        // Servers with at least one finding on the list, used for the luecken flag in the node
        // list.
        Set<Long> mitBefund = new HashSet<>();
        for (List<SchwachstellenDaten.Befund> liste : jeLuecke.values()) {
            // All findings of a group share identifier and package, so the first one supplies the
            // shared fields, the group title and the reference.
            SchwachstellenDaten.Befund erste = liste.get(0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kennung", erste.kennung());
            m.put("paket", erste.paket());
            m.put("technologie", Bestand.GRUPPEN_TITEL.getOrDefault(erste.gruppe(), erste.gruppe()));
            // Sorted and without duplicates, so a group title used on several nodes appears once.
            Set<String> von = new TreeSet<>();
            // Starts at "unbekannt" and keeps the value with the lowest rang. Example: with
            // findings ranked 2 and 0 the value ranked 0 wins; a level missing from STUFEN never
            // replaces an earlier listed one.
            String dringlichkeit = "unbekannt";
            List<Map<String, Object>> befunde = new ArrayList<>();
            for (SchwachstellenDaten.Befund b : liste) {
                // Never null, since genutzt got an entry for every finding that was grouped.
                genutzt.get(b.id()).forEach(g -> von.add(Bestand.GRUPPEN_TITEL.getOrDefault(g, g)));
                if (rang(b.dringlichkeit()) < rang(dringlichkeit)) dringlichkeit = b.dringlichkeit();
                // Die Befund-ID geht mit in die Liste: die Antwort quittiert per ID.
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", b.id());
                e.put("node", nodeName(nodes.get(b.serverId())));
                e.put("kategorie", b.kategorie());
                e.put("fassung", b.fassung());
                // leer turns blank values into null, so the removeIf below drops these keys
                // instead of writing empty strings.
                e.put("fix", leer(b.fixFassung()));
                e.put("pakete", leer(b.pakete()));
                // Removing through the values view deletes the whole entry, so null fields are
                // simply absent in the JSON.
                e.values().removeIf(Objects::isNull);
                befunde.add(e);
                mitBefund.add(b.serverId());
            }
            m.put("genutztVon", new ArrayList<>(von));
            m.put("dringlichkeit", dringlichkeit);
            Pruefliste.CveText t = texte.get(erste.kennung());
            // Without a stored text the gap has no cvss and no description keys.
            if (t != null) {
                m.put("cvss", t.cvss());
                // The description is cut to 800 characters, ellipsis included.
                m.put("beschreibung", leer(gekuerzt(t.beschreibung(), 800)));
            }
            m.put("verweis", leer(erste.verweis()));
            m.put("hinweis", leer(erste.hinweis()));
            m.put("befunde", befunde);
            m.values().removeIf(Objects::isNull);
            anzahlBefunde += befunde.size();
            luecken.add(m);
        }

        // Nur Nodes, deren Bestand schon gelesen wurde.
        List<Map<String, Object>> nodeListe = new ArrayList<>();
        // Every node is considered, but only those whose inventory has been read appear in the
        // list.
        for (Server s : nodes.values()) {
            // A node without a head gives an empty map, whose missing gelesen_am skips it on the
            // next line.
            Map<String, Object> k = daten.kopf(s.getId()).orElse(Map.of());
            if (k.get("gelesen_am") == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", nodeName(s));
            // Example: os_id "A", version_id "1" and codename "B" give "A 1 (B)"; strip removes
            // the leading or trailing spaces left by empty parts.
            m.put("system", (k.getOrDefault("os_id", "") + " "
                    + k.getOrDefault("version_id", "") + " (" + k.getOrDefault("codename", "") + ")").strip());
            m.put("kernel", leer((String) k.get("kernel_laufend")));
            m.put("imContainer", Boolean.TRUE.equals(k.get("im_container")));
            // Roles are sorted and deduplicated through a TreeSet; null roles give an empty list.
            m.put("rollen", s.getRoles() == null ? List.of() : new ArrayList<>(new java.util.TreeSet<>(s.getRoles())));
            // True when any usage entry of the node reports a genutzt value; nodes without
            // findings get their usage loaded into the cache here.
            m.put("nutzungGemeldet", nutzung.computeIfAbsent(s.getId(), daten::nutzung).stream().anyMatch(n -> n.genutzt() != null));
            m.put("luecken", mitBefund.contains(s.getId()));
            m.values().removeIf(Objects::isNull);
            nodeListe.add(m);
        }

        Instant jetzt = Instant.now();
        Map<String, Object> liste = new LinkedHashMap<>();
        // Fixed markers describing the file; antwortKopf is the header line that quittierliste's
        // error hints ask the answer to start with.
        liste.put("art", "kastra-schwachstellen-pruefliste");
        liste.put("fassung", 1);
        liste.put("erstellt", jetzt.toString());
        liste.put("antwortKopf", "kastra-quittierung v1");
        liste.put("anleitung", Pruefliste.anleitung());
        liste.put("nodes", nodeListe);
        liste.put("ausgelassen", ausgelassen);
        liste.put("luecken", luecken);

        String inhalt;
        try {
            // Pretty-printed so the downloaded file is readable and can be edited by hand.
            inhalt = json.writerWithDefaultPrettyPrinter().writeValueAsString(liste);
        } catch (JsonProcessingException e) {
            // A serialization failure becomes INTERNAL_ERROR with Jackson's message as detail.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Prüfliste ließ sich nicht erstellen.")
                    .detail(e.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The file name carries the server's local date in ISO form,
        // kastra-pruefliste-YYYY-MM-DD.json.
        out.put("datei", "kastra-pruefliste-" + java.time.LocalDate.now() + ".json");
        out.put("inhalt", inhalt);
        // The client gets the file content plus summary counts: gaps, findings across all gaps,
        // and skip reasons.
        out.put("luecken", luecken.size());
        out.put("befunde", anzahlBefunde);
        out.put("ausgelassen", ausgelassen);
        return out;
    }

    /**
     * Nimmt die ausgefüllte Antwort auf die Prüfliste entgegen und quittiert die
     * Befunde, die die Regeln erlauben. Jede Zeile und jeder Befund bekommt ein
     * eigenes Ergebnis; ein abgelehnter Befund bricht den Lauf nicht ab.
     */
    @PostMapping("/schwachstellen/quittierliste")
    public Map<String, Object> quittierliste(@RequestBody QuittierlisteRequest body) {
        // A missing body or text becomes the empty string, which then fails the header check.
        String text = body != null && body.text() != null ? body.text() : "";
        // Texts over 1,000,000 characters are refused before parsing, so nothing at all is
        // acknowledged.
        if (text.length() > 1_000_000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Text ist länger als eine Million Zeichen. Es wurde nichts quittiert.")
                    .field("text", "Zu lang").hint("Die Antwort in Teilen einfügen.");
        }
        // Only an explicit true applies the acknowledgements; null or false is a dry run that
        // reports what could be acknowledged.
        boolean uebernehmen = body != null && Boolean.TRUE.equals(body.uebernehmen());

        Pruefliste.Gelesen gelesen = Pruefliste.lesen(text);
        // Without the header line the text is refused as a whole.
        if (!gelesen.kopf()) {
            throw KastraException.of(ErrorCode.QUITTIERLISTE_LEER)
                    .field("text", "Die Zeile kastra-quittierung v1 fehlt")
                    .hint("Die Antwort beginnt mit der Zeile „kastra-quittierung v1"
                            + "“; darunter steht je Lücke eine Zeile Kennung | Paket | Befund-IDs | Grund.");
        }
        // A header with no rows below it is refused with its own hint.
        if (gelesen.zeilen().isEmpty()) {
            throw KastraException.of(ErrorCode.QUITTIERLISTE_LEER)
                    .field("text", "Keine Zeile unter kastra-quittierung v1")
                    .hint("Unter der Zeile „kastra-quittierung v1"
                            + "“ steht keine Lücke. Gibt es nichts zu quittieren, ist auch nichts einzufügen.");
        }

        // Node rows only for display names in the per-finding results.
        Map<Long, Server> nodes = new HashMap<>();
        for (Server s : servers.findAll()) nodes.put(s.getId(), s);
        Map<Long, List<Pruefliste.Nutzung>> nutzung = new HashMap<>();
        Map<Long, List<Bestand.Paket>> pakete = new HashMap<>();
        // Records the first row in which each id appeared, to reject later repetitions.
        Map<Long, Integer> gesehen = new HashMap<>();   // befund → erste Zeile
        String von = currentUser.usernameOrSystem();

        // fehlerhaft counts rows, the other counters count ids. quittierbar can only grow in a dry
        // run, quittiert only when applying.
        int quittierbar = 0, quittiert = 0, schonQuittiert = 0, abgelehnt = 0, fehlerhaft = 0;
        List<Map<String, Object>> zeilen = new ArrayList<>();
        for (Pruefliste.Zeile z : gelesen.zeilen()) {
            Map<String, Object> zm = new LinkedHashMap<>();
            zm.put("zeile", z.nummer());
            // The echoed row text is cut to 300 characters, ellipsis included.
            zm.put("text", gekuerzt(z.text(), 300));
            List<Map<String, Object>> befunde = new ArrayList<>();
            // An unreadable row reports its parse error, is counted once, and processes none of
            // its ids.
            if (z.fehler() != null) {
                zm.put("fehler", z.fehler());
                fehlerhaft++;
                zm.put("befunde", befunde);
                zeilen.add(zm);
                continue;
            }
            zm.put("kennung", z.kennung());
            zm.put("paket", z.paket());
            zm.put("grund", z.grund());
            // Each id gets its own result entry; a rejection only affects that id, never the rest
            // of the row or the run.
            for (long id : z.ids()) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", id);
                // Starts as "abgelehnt", so every path that only sets a message counts as a
                // rejection.
                String ergebnis = "abgelehnt";
                String meldung = null;
                // The id is recorded on first sight even if it later turns out unknown or
                // rejected, so any repeat is always a duplicate. Example: id 42 in rows 3 and 7
                // gives row 7 the message that it already stands in row 3.
                Integer frueher = gesehen.putIfAbsent(id, z.nummer());
                // Only the first occurrence is looked up in storage.
                Optional<SchwachstellenDaten.Befund> gefunden = frueher == null ? daten.befund(id) : Optional.empty();
                if (frueher != null) {
                    meldung = "Der Befund steht schon in Zeile " + frueher + ".";
                } else if (gefunden.isEmpty()) {
                    meldung = "Diesen Befund gibt es nicht.";
                } else {
                    SchwachstellenDaten.Befund b = gefunden.get();
                    e.put("node", nodeName(nodes.get(b.serverId())));
                    e.put("fassung", b.fassung());
                    // The identifier is compared ignoring case, the package exactly.
                    if (!b.kennung().equalsIgnoreCase(z.kennung()) || !b.paket().equals(z.paket())) {
                        // Eine ID quittiert nur, wenn sie zur Lücke ihrer Zeile gehört.
                        meldung = "Der Befund gehört zu " + b.kennung() + " in " + b.paket()
                                + ", nicht zu dieser Zeile.";
                    } else if (b.erledigtAm() != null) {
                        meldung = Pruefliste.Ausschluss.ERLEDIGT.meldung();
                    } else if (b.quittiertAm() != null) {
                        ergebnis = "schon_quittiert";
                        meldung = "Schon quittiert von " + b.quittiertVon()
                                + ": „" + b.quittiertGrund() + "“";
                    } else {
                        // The same usage, update and exclusion checks as pruefliste, so an id that
                        // was on the list passes here unless its state has changed since.
                        Set<String> genutzt = Pruefliste.genutztVon(b,
                                nutzung.computeIfAbsent(b.serverId(), daten::nutzung));
                        boolean aktualisierbar = Aktualisierung.aktualisierbar(b,
                                () -> pakete.computeIfAbsent(b.serverId(), daten::pakete));
                        Pruefliste.Ausschluss a = Pruefliste.ausschluss(b, genutzt, aktualisierbar);
                        if (a != null) {
                            meldung = a.meldung();
                        } else if (uebernehmen) {
                            daten.quittieren(id, von, z.grund());
                            audit.record(currentUser.userIdOrNull(), von, "SCHWACHSTELLE_QUITTIEREN",
                                    "schwachstelle_befund", String.valueOf(id), "OK",
                                    b.paket() + " " + b.kennung() + ": " + z.grund() + " (per Liste)");
                            ergebnis = "quittiert";
                        } else {
                            ergebnis = "quittierbar";
                        }
                    }
                }
                // Tallies by result; the default case covers "abgelehnt".
                switch (ergebnis) {
                    case "quittiert" -> quittiert++;
                    case "quittierbar" -> quittierbar++;
                    case "schon_quittiert" -> schonQuittiert++;
                    default -> abgelehnt++;
                }
                e.put("ergebnis", ergebnis);
                e.put("meldung", meldung);
                // Drops null fields such as a missing message or node, so they are absent from the
                // JSON.
                e.values().removeIf(Objects::isNull);
                befunde.add(e);
            }
            zm.put("befunde", befunde);
            zeilen.add(zm);
        }

        // A summary record is only written when applying; it is FAILED whenever nothing was
        // acknowledged, even if all ids were already acknowledged.
        if (uebernehmen) {
            audit.record(currentUser.userIdOrNull(), von, "SCHWACHSTELLEN_QUITTIERLISTE",
                    "schwachstelle_befund", "liste", quittiert > 0 ? "OK" : "FAILED",
                    quittiert + " quittiert, " + schonQuittiert + " schon quittiert, "
                            + abgelehnt + " abgelehnt, " + fehlerhaft + " Zeilen unlesbar");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uebernommen", uebernehmen);
        out.put("quittierbar", quittierbar);
        out.put("quittiert", quittiert);
        out.put("schonQuittiert", schonQuittiert);
        out.put("abgelehnt", abgelehnt);
        out.put("fehlerhaft", fehlerhaft);
        out.put("zeilen", zeilen);
        return out;
    }

    /**
     * Rank is the position in STUFEN, lower meaning earlier in that list; values not in STUFEN
     * rank after every listed level. Example: with four levels, the third ranks 2 and an unknown
     * value ranks 4.
     */
    private static int rang(String dringlichkeit) {
        int i = SchwachstellenEinstellungen.STUFEN.indexOf(dringlichkeit);
        return i < 0 ? SchwachstellenEinstellungen.STUFEN.size() : i;
    }

    /**
     * The label wins when it is not blank, otherwise the hostname; a missing server gives an empty
     * name.
     */
    private static String nodeName(Server s) {
        if (s == null) return "";
        return s.getLabel() != null && !s.getLabel().isBlank() ? s.getLabel() : s.getHostname();
    }

    /**
     * Example: a 350-character text with laenge 300 keeps 299 characters, drops trailing
     * whitespace and appends "…", so the result is at most 300 characters; null and short texts
     * are returned as they are.
     */
    private static String gekuerzt(String s, int laenge) {
        if (s == null || s.length() <= laenge) return s;
        return s.substring(0, laenge - 1).stripTrailing() + "…";
    }

    /** Alarm, Schwellen und Quellen lesen. */
    @GetMapping("/schwachstellen/einstellungen")
    public Map<String, Object> einstellungen() {
        // Returns the current settings; the same shape is the answer of the PUT endpoint.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("alarm", einstellungen.alarm());
        out.put("mindestdringlichkeit", einstellungen.mindestdringlichkeit());
        out.put("karenzStunden", einstellungen.karenzStunden());
        out.put("datenHoechstalterStunden", einstellungen.datenHoechstalterStunden());
        List<Map<String, Object>> quellen = new ArrayList<>();
        // One entry per source definition, in the order of QUELLEN, with the current address next
        // to its default.
        for (SchwachstellenEinstellungen.QuelleDef def : SchwachstellenEinstellungen.QUELLEN) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", def.name());
            m.put("titel", def.titel());
            m.put("adresse", einstellungen.adresse(def.name()));
            m.put("vorgabe", def.vorgabe());
            quellen.add(m);
        }
        out.put("quellen", quellen);
        return out;
    }

    /**
     * All checks run before any write, so a rejected request changes nothing.
     */
    @PutMapping("/schwachstellen/einstellungen")
    public Map<String, Object> einstellungenSetzen(@RequestBody EinstellungenRequest body) {
        // An empty body is refused outright.
        if (body == null) throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es kam nichts an. Es wurde nichts geändert.");
        // Unset fields are skipped; only a set field must hold a known value.
        if (body.alarm() != null && !SchwachstellenEinstellungen.ALARM.contains(body.alarm())) {
            throw ungueltig("alarm", "Unbekannter Wert \"" + body.alarm() + "\".",
                    "Möglich sind aus, kev und behebbar.");
        }
        if (body.mindestdringlichkeit() != null && !SchwachstellenEinstellungen.STUFEN.contains(body.mindestdringlichkeit())) {
            throw ungueltig("mindestdringlichkeit", "Unbekannte Dringlichkeit \"" + body.mindestdringlichkeit() + "\".",
                    "Möglich sind kritisch, hoch, mittel und niedrig.");
        }
        // Grace period must be 0 to 720 hours, both ends included.
        if (body.karenzStunden() != null && (body.karenzStunden() < 0 || body.karenzStunden() > 720)) {
            throw ungueltig("karenzStunden", "Die Karenz muss zwischen 0 und 720 Stunden liegen.", null);
        }
        // Maximum data age must be 24 to 720 hours, both ends included.
        if (body.datenHoechstalterStunden() != null
                && (body.datenHoechstalterStunden() < 24 || body.datenHoechstalterStunden() > 720)) {
            throw ungueltig("datenHoechstalterStunden",
                    "Das Höchstalter muss zwischen 24 und 720 Stunden liegen.", null);
        }
        // Adressen prüfen, bevor etwas gespeichert ist.
        Map<String, String> adressen = new LinkedHashMap<>();
        // Every entry needs a known name; a later entry with the same name overwrites the earlier
        // one in adressen.
        if (body.quellen() != null) {
            Set<String> bekannt = new HashSet<>();
            SchwachstellenEinstellungen.QUELLEN.forEach(q -> bekannt.add(q.name()));
            for (QuelleRequest q : body.quellen()) {
                if (q == null || q.name() == null || !bekannt.contains(q.name())) {
                    throw ungueltig("quellen", "Unbekannte Quelle.", null);
                }
                // The address is trimmed; empty is allowed and turns the source off.
                String a = q.adresse() == null ? "" : q.adresse().trim();
                if (!a.isEmpty() && !a.matches("https?://\\S+")) {
                    throw ungueltig("quellen." + q.name(), "Die Adresse muss mit http:// oder https:// beginnen.",
                            "Leer lassen schaltet die Quelle ab.");
                }
                adressen.put(q.name(), a);
            }
        }
        List<String> geaendert = new ArrayList<>();
        // Each set field is written under its own key and noted for the audit text.
        if (body.alarm() != null) { einstellungen.setzen("schwachstellen.alarm", body.alarm()); geaendert.add("alarm=" + body.alarm()); }
        if (body.mindestdringlichkeit() != null) { einstellungen.setzen("schwachstellen.mindestdringlichkeit", body.mindestdringlichkeit()); geaendert.add("mindestdringlichkeit=" + body.mindestdringlichkeit()); }
        if (body.karenzStunden() != null) { einstellungen.setzen("schwachstellen.karenzStunden", String.valueOf(body.karenzStunden())); geaendert.add("karenzStunden=" + body.karenzStunden()); }
        if (body.datenHoechstalterStunden() != null) { einstellungen.setzen("schwachstellen.datenHoechstalterStunden", String.valueOf(body.datenHoechstalterStunden())); geaendert.add("datenHoechstalterStunden=" + body.datenHoechstalterStunden()); }
        for (Map.Entry<String, String> a : adressen.entrySet()) {
            // An address is only written when it differs from the current one, so unchanged
            // sources leave no write and no audit entry.
            if (!a.getValue().equals(einstellungen.adresse(a.getKey()))) {
                einstellungen.setzen("schwachstellen.quelle." + a.getKey(), a.getValue());
                geaendert.add(a.getKey() + "=" + (a.getValue().isEmpty() ? "abgeschaltet" : a.getValue()));
            }
        }
        // Recorded even when nothing changed, with an empty list of changes.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SCHWACHSTELLEN_EINSTELLUNGEN", "setting", "schwachstellen", "OK", String.join(", ", geaendert));
        // Answers with the settings read back after the writes.
        return einstellungen();
    }

    /**
     * The error message gets the notice that nothing was stored, while the field error keeps the
     * plain message; the hint is optional.
     */
    private static KastraException ungueltig(String feld, String was, String hinweis) {
        KastraException e = KastraException.of(ErrorCode.VALIDATION_FAILED, was + " Es wurde nichts gespeichert.").field(feld, was);
        return hinweis == null ? e : e.hint(hinweis);
    }

    /**
     * Shared NOT_FOUND lookup for path ids.
     */
    private Server server(long id) {
        return servers.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND));
    }

    private List<Map<String, Object>> quellen() {
        // Status of each fetched source by name, and which sources the import currently needs.
        Map<String, SchwachstellenDaten.QuelleStand> staende = daten.quellen();
        Map<String, Boolean> benoetigt = importDienst.benoetigt();
        // Daten, deren Stand älter als das eingestellte Höchstalter ist, gelten
        // als veraltet.
        Instant grenze = Instant.now().minus(Duration.ofHours(einstellungen.datenHoechstalterStunden()));
        List<Map<String, Object>> out = new ArrayList<>();
        for (SchwachstellenEinstellungen.QuelleDef def : SchwachstellenEinstellungen.QUELLEN) {
            SchwachstellenDaten.QuelleStand q = staende.get(def.name());
            String adresse = einstellungen.adresse(def.name());
            // A source missing from the need map counts as not needed.
            boolean noetig = benoetigt.getOrDefault(def.name(), false);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", def.name());
            m.put("titel", def.titel());
            m.put("adresse", adresse);
            // A source is active exactly when its address is not empty.
            m.put("aktiv", !adresse.isEmpty());
            m.put("benoetigt", noetig);
            // A source that has never been fetched shows null dates, no error and zero counts.
            m.put("abgerufenAm", q == null ? null : q.abgerufenAm());
            m.put("standAm", q == null ? null : q.standAm());
            m.put("fehler", q == null ? null : leer(q.fehler()));
            m.put("eintraege", q == null ? 0 : q.eintraege());
            m.put("unverstanden", q == null ? 0 : q.unverstanden());
            // Nur aktive, benötigte und schon abgerufene Quellen können veralten.
            m.put("veraltet", q != null && !adresse.isEmpty() && noetig
                    && q.abgerufenAm() != null && (q.standAm() == null || q.standAm().isBefore(grenze)));
            out.add(m);
        }
        return out;
    }

    /**
     * Keys are seeded with zero in a fixed order so the JSON always holds all of them; a category
     * outside the list still gets counted, as a key appended at the end.
     */
    private static Map<String, Object> zaehler(List<SchwachstellenDaten.Befund> offen, int nodes) {
        Map<String, Integer> z = new LinkedHashMap<>();
        for (String k : List.of("kev", "behebbar", "lebensende", "nichtErfasst", "offen",
                "pro", "geringfuegig", "kernel", "quittiert")) {
            z.put(k, 0);
        }
        Set<Long> betroffen = new java.util.HashSet<>();
        for (SchwachstellenDaten.Befund b : offen) {
            // An acknowledged finding only counts as quittiert, neither in its category nor as
            // KEV.
            if (b.quittiertAm() != null) { z.merge("quittiert", 1, Integer::sum); continue; }
            // KEV is counted in addition to the category, so one finding can raise two counters.
            if (b.kev()) z.merge("kev", 1, Integer::sum);
            // The stored category name is mapped onto the camel-case counter key.
            String k = "nicht_erfasst".equals(b.kategorie()) ? "nichtErfasst" : b.kategorie();
            z.merge(k, 1, Integer::sum);
            // Collects distinct servers with a KEV or actionable finding. Example: two behebbar
            // findings on node 1 and one kernel finding on node 2 give nodesBetroffen 2.
            if (b.kev() || "behebbar".equals(b.kategorie()) || "kernel".equals(b.kategorie()) || "lebensende".equals(b.kategorie())) {
                betroffen.add(b.serverId());
            }
        }
        // Copied into an Object map so the integer node counts can be added next to the counters.
        Map<String, Object> out = new LinkedHashMap<>(z);
        out.put("nodes", nodes);
        out.put("nodesBetroffen", betroffen.size());
        return out;
    }

    private Map<String, Object> bestandKopf(long id) {
        Map<String, Object> out = new LinkedHashMap<>();
        // A node without a head gives an empty map, so every field below falls back to null,
        // false, an empty string or an empty list.
        Map<String, Object> k = daten.kopf(id).orElse(Map.of());
        out.put("gelesenAm", k.get("gelesen_am"));
        out.put("fehler", leer((String) k.get("fehler")));
        // Boolean.TRUE.equals yields false for a missing or non-boolean value.
        out.put("agentZuAlt", Boolean.TRUE.equals(k.get("agent_zu_alt")));
        out.put("osId", k.getOrDefault("os_id", ""));
        out.put("codename", k.getOrDefault("codename", ""));
        out.put("kernelLaufend", k.getOrDefault("kernel_laufend", ""));
        out.put("imContainer", Boolean.TRUE.equals(k.get("im_container")));
        out.put("neustartNoetig", Boolean.TRUE.equals(k.get("neustart_noetig")));
        List<Bestand.Paket> pakete = daten.pakete(id);
        // Counts system packages and foreign packages separately from the one inventory list.
        out.put("pakete", pakete.stream().filter(p -> "dpkg".equals(p.art())).count());
        out.put("fremd", pakete.stream().filter(p -> "fremd".equals(p.art())).count());
        List<Map<String, Object>> abdeckung = new ArrayList<>();
        for (Map<String, Object> a : daten.abdeckung(id)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("herkunft", a.get("herkunft"));
            m.put("abgleich", a.get("abgleich"));
            // The count comes as some Number type from storage and is normalised to int.
            m.put("pakete", ((Number) a.get("pakete")).intValue());
            abdeckung.add(m);
        }
        out.put("abdeckung", abdeckung);
        // The runtime JSON is parsed with "{}" as fallback; only an array under "ersetzt" is
        // passed on, anything else becomes an empty list.
        com.fasterxml.jackson.databind.JsonNode laufzeit = jsonAus(k.get("laufzeit"), "{}");
        out.put("ersetzt", json.convertValue(
                laufzeit.path("ersetzt").isArray() ? laufzeit.path("ersetzt") : json.createArrayNode(), List.class));
        // The stored gap list is parsed with "[]" as fallback and converted to plain Java
        // collections.
        out.put("luecken", json.convertValue(jsonAus(k.get("luecken"), "[]"), List.class));
        return out;
    }

    /**
     * Reads the head's "gruppen" JSON as name/title pairs; a missing name or title becomes an
     * empty string.
     */
    private Map<String, String> gruppenTitel(long id) {
        Map<String, String> out = new java.util.HashMap<>();
        Object g = daten.kopf(id).map(k -> k.get("gruppen")).orElse(null);
        for (com.fasterxml.jackson.databind.JsonNode n : jsonAus(g, "[]")) {
            out.put(n.path("name").asText(""), n.path("titel").asText(""));
        }
        return out;
    }

    /**
     * Parses the value's text; a null value uses the fallback text, a value that fails to parse
     * falls back as well, and if even the fallback fails the result is a JSON null node.
     */
    private com.fasterxml.jackson.databind.JsonNode jsonAus(Object wert, String leer) {
        try {
            return json.readTree(wert == null ? leer : wert.toString());
        } catch (Exception e) {
            try { return json.readTree(leer); } catch (Exception f) { return json.nullNode(); }
        }
    }

    // --- Hilfen ---

    private static Map<String, Object> befund(SchwachstellenDaten.Befund b, Server s,
                                              Map<String, List<String>> php,
                                              Map<String, List<String>> node,
                                              Supplier<List<Bestand.Paket>> bestand) {
        // Computed once and used both for the action text and the aktualisierbar flag, so both
        // always agree.
        boolean aktualisierbar = Aktualisierung.aktualisierbar(b, bestand);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id());
        m.put("serverId", b.serverId());
        // Same naming rule as nodeName: a non-blank label, else the hostname, else empty for a
        // missing server.
        m.put("serverName", s == null ? "" : (s.getLabel() == null || s.getLabel().isBlank() ? s.getHostname() : s.getLabel()));
        m.put("kategorie", b.kategorie());
        m.put("gruppe", b.gruppe());
        m.put("gruppenTitel", Bestand.GRUPPEN_TITEL.getOrDefault(b.gruppe(), b.gruppe()));
        m.put("paket", b.paket());
        m.put("pakete", b.pakete());
        m.put("fassung", b.fassung());
        m.put("fixFassung", b.fixFassung());
        // The identifier is exposed as "cve" and the reference as "link".
        m.put("cve", b.kennung());
        m.put("quelle", b.quelle());
        m.put("dringlichkeit", b.dringlichkeit());
        m.put("kev", b.kev());
        m.put("automatisch", b.automatisch());
        m.put("hinweis", b.hinweis());
        m.put("handeln", handeln(b, aktualisierbar));
        m.put("aktualisierbar", aktualisierbar);
        m.put("link", b.verweis());
        m.put("domains", domains(b, php, node));
        m.put("erstmalsGesehen", b.erstmalsGesehen());
        m.put("zuletztGesehen", b.zuletztGesehen());
        m.put("quittiertAm", b.quittiertAm());
        m.put("quittiertVon", b.quittiertVon());
        m.put("quittiertGrund", b.quittiertGrund());
        m.put("gemeldetAm", b.gemeldetAm());
        return m;
    }

    /** Domains, die den betroffenen PHP-Zweig ({@code php8.1}) oder Node.js-Major
     *  ({@code nodejs-20}) nutzen. */
    private static List<String> domains(SchwachstellenDaten.Befund b,
                                        Map<String, List<String>> php,
                                        Map<String, List<String>> node) {
        // The branch is the package name without its "php" prefix. Example: "php8.1" looks up
        // "8.1".
        if ("php".equals(b.gruppe()) && b.paket().startsWith("php")) {
            return php.getOrDefault(b.paket().substring(3), List.of());
        }
        // The major is the part after "nodejs-". Example: "nodejs-20" looks up "20".
        if ("nodejs".equals(b.gruppe()) && b.paket().startsWith("nodejs-")) {
            return node.getOrDefault(b.paket().substring("nodejs-".length()), List.of());
        }
        return List.of();
    }

    /**
     * Der Handlungstext eines Befunds, je nach Kategorie, Quelle und ob er sich
     * aktualisieren lässt.
     */
    static String handeln(SchwachstellenDaten.Befund b, boolean aktualisierbar) {
        // Package-private rather than private, so other code in this package can call it. An
        // unknown category yields an empty text.
        return switch (b.kategorie()) {
            case "kernel" -> "Den Node neu starten, im Neustartfenster unter Node › Sicherheitsupdates oder von Hand.";
            case "pro" -> "Ubuntu Pro einrichten (pro attach) oder die Lücke bewusst quittieren.";
            // For open findings KEV comes first; a go finding with a named supplier package gets
            // the wait text naming that package, all others the generic wait text.
            case "offen" -> b.kev()
                    ? "Die Lücke wird bereits ausgenutzt, ein Fix fehlt noch: den Dienst nach außen abschirmen oder abschalten, bis das Update kommt."
                    : "go".equals(b.quelle()) && !Aktualisierung.lieferant(b.paket()).isEmpty()
                    ? goAbwarten(Aktualisierung.lieferant(b.paket()))
                    : "Abwarten: sobald die Distribution einen Fix bringt, wird daraus ein behebbarer Befund.";
            case "lebensende" -> "Auf eine unterstützte Fassung wechseln.";
            case "nicht_erfasst" -> "Prüfen, woher diese Software kommt, und sie selbst aktuell halten "
                    + "— Kastra kann sie nicht abgleichen.";
            case "behebbar" -> {
                // For go sources the text names the package that supplies the fix, not the
                // affected module.
                if ("go".equals(b.quelle())) {
                    String paket = Aktualisierung.lieferant(b.paket());
                    yield aktualisierbar
                            ? "Aktualisieren spielt die neueste Fassung von " + paket
                                + " aus ihrer Paketquelle ein (apt-get install --only-upgrade " + paket
                                + "); die automatischen Sicherheitsupdates holen Pakete aus dieser Quelle nicht."
                            : goAbwarten(paket);
                }
                if ("maven".equals(b.quelle())) {
                    yield "Unter Laufzeiten › WildFly eine Fassung wählen, die den Fix enthält.";
                }
                if ("php".equals(b.quelle())) {
                    // The branch is the package name without its leading "php". Example: "php8.2"
                    // gives "8.2".
                    String zweig = b.paket().replaceFirst("^php", "");
                    // Without an updatable package the text first sends the user to set up the
                    // package source.
                    if (!aktualisierbar) {
                        yield "Unter Laufzeiten › PHP die Paketquelle einrichten: PHP " + zweig
                                + " stammt aus keiner Paketquelle mehr, apt hat nichts einzuspielen. "
                                + "Danach spielt Aktualisieren den Fix ein.";
                    }
                    yield "PHP " + zweig + " auf dem Node aktualisieren: "
                            + "apt-get install --only-upgrade 'php" + zweig + "-*'. "
                            + "Die automatischen Sicherheitsupdates holen PHP aus dieser Quelle nicht.";
                }
                if ("nodejs".equals(b.quelle())) {
                    yield "Node.js " + b.paket().replaceFirst("^nodejs-", "")
                            + " unter Node › Laufzeiten neu installieren; dabei kommt die neueste Fassung dieses Majors.";
                }
                if ("packagist".equals(b.quelle())) {
                    // These two groups get a hint to check the components page first.
                    if ("phpmyadmin".equals(b.gruppe()) || "roundcube".equals(b.gruppe())) {
                        yield "Unter Node › Komponenten nachsehen: bringt Kastra schon eine neuere "
                                + "Fassung mit, steht dort „Auf … aktualisieren“. Sonst Kastra aktualisieren, "
                                + "sobald eine Fassung mit dem Fix erscheint, oder die Lücke mit Begründung "
                                + "quittieren, wenn sie hier nicht greift.";
                    }
                    yield "Kastra aktualisieren, sobald eine Fassung mit dem Fix erscheint; bis dahin "
                            + "die Komponente abschalten, wenn sie nicht gebraucht wird.";
                }
                // Reached for every other source; automatic findings need no action, the rest need
                // a manual upgrade.
                yield b.automatisch()
                        ? "Nichts tun: die Sicherheitsupdates spielen den Fix "
                            + "in der nächsten Nacht ein. Sofort geht es mit "
                            + "apt-get install --only-upgrade " + b.paket() + " bzw. den genannten Paketen."
                        : "Auf dem Node apt-get update && apt-get upgrade ausführen "
                            + "— der Fix kommt nicht über die automatischen Sicherheitsupdates.";
            }
            default -> "";
        };
    }

    /** Der Abwarten-Text mit dem Paket, das den Fix liefern muss. */
    private static String goAbwarten(String paket) {
        // Shared by the open and fixable go branches, so both wait texts read alike.
        return "Abwarten, bis die Paketquelle eine neuere Fassung von " + paket
                + " anbietet, oder die Lücke mit Begründung quittieren, wenn sie hier nicht greift.";
    }

    /**
     * Null and blank become null, so the removeIf calls drop these keys. Example: "  " returns
     * null.
     */
    private static String leer(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
