/*
 * Admin-only endpoints for one node's CrowdSec, covering the on/off flag, whitelist, bans, alerts
 * and alert events. Each endpoint first resolves the server through require and then does one of
 * two things. Stored settings (the flag and the whitelist rows) are changed in the database,
 * audited, and followed by applyAsync so that the node is brought in line in the background. Live
 * data and bans go straight to the node through call, which runs a command via ApplyService and
 * parses the reply as JSON. The node's rows are turned into ordered maps with English keys, and
 * GeoOrtung fills in the country for each address.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.bericht.GeoOrtung;
import com.galrono.kastra.domain.FirewallSource;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.FirewallSourceRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.ClientAdresse;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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

/** CrowdSec eines Nodes: Zustand, Sperren, Vorfälle und Whitelist. */
@RestController
@RequestMapping("/api/v1/crowdsec/nodes/{serverId}")
@PreAuthorize("hasRole('ADMIN')")
public class CrowdsecController {

  /**
   * Accepts one to five digits followed by exactly one unit s, m, h or d, e.g. "30m", "168h" or
   * "99999d", while "1.5h", "4H" and "4 h" fail.
   */
  private static final Pattern DURATION = Pattern.compile("^\\d{1,5}[smhd]$");
  /**
   * The kind value that marks FirewallSource rows as whitelist entries; lookups and the delete
   * filter compare against it.
   */
  private static final String WHITELIST = "whitelist";

  private final ServerRepository servers;
  private final VhostRepository vhosts;
  private final FirewallSourceRepository sources;
  private final ApplyService apply;
  private final AuditService audit;
  private final CurrentUser currentUser;
  /**
   * A separate instance created here and used only to parse node replies.
   */
  private final ObjectMapper json = new ObjectMapper();

  private final GeoOrtung geo;

  public CrowdsecController(
      ServerRepository servers,
      VhostRepository vhosts,
      FirewallSourceRepository sources,
      ApplyService apply,
      AuditService audit,
      CurrentUser currentUser,
      GeoOrtung geo) {
    this.geo = geo;
    this.servers = servers;
    this.vhosts = vhosts;
    this.sources = sources;
    this.apply = apply;
    this.audit = audit;
    this.currentUser = currentUser;
  }

  /**
   * Der Zustand: ob CrowdSec für den Node eingeschaltet ist, die Whitelist und was auf dem Host
   * wirklich läuft.
   */
  @Transactional(readOnly = true)
  @GetMapping
  public Map<String, Object> get(@PathVariable long serverId) {
    // Throws NOT_FOUND before anything else, so an unknown id never reaches the database lists or
    // the node.
    Server server = require(serverId);
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("serverId", serverId);
    m.put("hostname", server.getHostname());
    m.put("enabled", server.isCrowdsecEnabled());
    // Comes from the database, so it shows the stored entries rather than what the node currently
    // applies.
    m.put(
        "whitelist",
        sources.findByServerIdAndKind(serverId, WHITELIST).stream()
            .map(CrowdsecController::describeSource)
            .toList());

    // Live vom Node.
    try {
      // Any RuntimeException from the node call falls back to false and empty values plus a note,
      // so the endpoint still answers when the node cannot be reached.
      JsonNode status = call(serverId, CommandType.COMMAND_CROWDSEC_STATUS, Map.of());
      // path() yields a missing node instead of null, so absent fields give false; an empty reply
      // becomes "{}" in call and therefore reads as not installed.
      m.put("installed", status.path("available").asBoolean(false));
      m.put("bouncerRunning", status.path("bouncer").asBoolean(false));
      List<String> collections = new ArrayList<>();
      // A missing collections field iterates over nothing and gives an empty list.
      status.path("collections").forEach(c -> collections.add(c.asText()));
      m.put("collections", collections);
    } catch (RuntimeException e) {
      m.put("installed", false);
      m.put("bouncerRunning", false);
      m.put("collections", List.of());
      m.put("note", "Der Zustand ließ sich nicht vom Node lesen: " + e.getMessage());
    }
    return m;
  }

  public record EnabledRequest(boolean enabled) {}

  /** Schaltet CrowdSec für den Node ein oder aus. */
  @Transactional
  @PutMapping("/enabled")
  public Map<String, Object> setEnabled(
      @PathVariable long serverId, @RequestBody EnabledRequest body) {
    Server server = require(serverId);
    // Only the stored flag changes here; the node itself changes through the background apply
    // started below.
    server.setCrowdsecEnabled(body.enabled());
    servers.save(server);
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        body.enabled() ? "CROWDSEC_ENABLE" : "CROWDSEC_DISABLE",
        "server",
        String.valueOf(serverId),
        "OK",
        server.getHostname());
    // Den Abgleich im Hintergrund anstoßen.
    apply.applyAsync(
        serverId, null, null, body.enabled() ? "CrowdSec aktiviert" : "CrowdSec deaktiviert");
    // get asks the node live, so the returned node state is whatever the node reports at this
    // moment, which need not yet reflect the change.
    return get(serverId);
  }

  /** Die aktuellen Sperren dieses Nodes. */
  @Transactional(readOnly = true)
  @GetMapping("/decisions")
  public List<Map<String, Object>> decisions(@PathVariable long serverId) {
    require(serverId);
    // The reply is iterated element by element, so an empty reply, parsed as "{}", gives an empty
    // list.
    JsonNode node = call(serverId, CommandType.COMMAND_CROWDSEC_DECISIONS, Map.of());
    List<Map<String, Object>> out = new ArrayList<>();
    for (JsonNode d : node) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", d.path("id").asLong());
      // The node's value field is exposed as address and its type field as action.
      m.put("address", d.path("value").asText());
      m.put("scope", d.path("scope").asText());
      m.put("action", d.path("type").asText());
      m.put("scenario", d.path("scenario").asText());
      m.put("origin", d.path("origin").asText());
      m.put("duration", d.path("duration").asText());
      // asText(null) returns null for a missing or JSON-null field instead of an empty string.
      m.put("until", d.path("until").asText(null));
      m.put("country", d.path("country").asText(null));
      m.put("as", d.path("as").asText(null));
      out.add(m);
    }
    // GeoOrtung receives the key under which each row holds its address.
    geo.landEintragen(out, "address");
    return out;
  }

  /** Die Vorfälle dieses Nodes. */
  @Transactional(readOnly = true)
  @GetMapping("/alerts")
  public List<Map<String, Object>> alerts(
      @PathVariable long serverId,
      @RequestParam(defaultValue = "168h") String since,
      @RequestParam(defaultValue = "50") int limit) {
    require(serverId);
    // since is checked before it is sent to the node, so only the pattern's form is forwarded; the
    // default "168h" passes.
    if (!DURATION.matcher(since).matches()) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED, "Der Zeitraum \"" + since + "\" ist nicht lesbar.")
          .hint("Erlaubt sind Angaben wie 24h oder 7d.");
    }
    // The limit is clamped to 1..500 before sending, so 0 becomes 1, 1000 becomes 500 and the
    // default 50 stays.
    JsonNode node =
        call(
            serverId,
            CommandType.COMMAND_CROWDSEC_ALERTS,
            Map.of("since", since, "limit", String.valueOf(Math.clamp(limit, 1, 500))));
    List<Map<String, Object>> out = new ArrayList<>();
    // Caches domain to vhost id within this request; computeIfAbsent stores no null result, so a
    // domain without a vhost is looked up again for every alert.
    Map<String, Long> kennungen = new HashMap<>();
    for (JsonNode a : node) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", a.path("id").asLong());
      m.put("address", a.path("value").asText());
      m.put("scope", a.path("scope").asText());
      m.put("scenario", a.path("scenario").asText());
      m.put("events", a.path("events").asInt());
      m.put("createdAt", a.path("createdAt").asText(null));
      m.put("duration", a.path("duration").asText(null));
      m.put("country", a.path("country").asText(null));
      m.put("as", a.path("as").asText(null));
      // The node's aktiv field becomes active, and it defaults to false when missing.
      m.put("active", a.path("aktiv").asBoolean(false));
      // An empty or missing log path is sent as null rather than "".
      String logPfad = a.path("logPfad").asText("");
      m.put("logPath", logPfad.isEmpty() ? null : logPfad);
      // Zu welcher Site der Vorfall gehört.
      String domain = a.path("domain").asText("");
      // Same empty-to-null rule; a null domain also skips the vhost lookup.
      domain = domain.isEmpty() ? null : domain;
      m.put("domain", domain);
      m.put(
          "vhostId",
          domain == null
              ? null
              : kennungen.computeIfAbsent(
                  domain,
                  h -> vhosts.findByHostname(h).map(Vhost::getId).orElse(null)));
      out.add(m);
    }
    // Das Land zu jeder Adresse eintragen.
    geo.landEintragen(out, "address");
    return out;
  }

  /** Die einzelnen Treffer eines Vorfalls: Weg, Methode, Antwort, Clientkennung. */
  @Transactional(readOnly = true)
  @GetMapping("/alerts/{alertId}")
  public List<Map<String, Object>> alertDetail(
      @PathVariable long serverId, @PathVariable long alertId) {
    require(serverId);
    // ereignisse itself does no server check, so callers within the package must resolve the
    // server first as done here.
    return ereignisse(serverId, alertId);
  }

  /** Die Ereignistreffer eines Vorfalls, vom Node geholt. */
  List<Map<String, Object>> ereignisse(long serverId, long alertId) {

    // The alert id is passed to the node as a string argument.
    JsonNode node =
        call(
            serverId,
            CommandType.COMMAND_CROWDSEC_ALERT_DETAIL,
            Map.of("id", String.valueOf(alertId)));
    List<Map<String, Object>> out = new ArrayList<>();
    for (JsonNode e : node) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("time", e.path("zeit").asText(null));
      m.put("method", e.path("methode").asText(null));
      m.put("path", e.path("pfad").asText(null));
      m.put("status", e.path("status").asText(null));
      m.put("userAgent", e.path("userAgent").asText(null));
      m.put("domain", e.path("domain").asText(null));
      Map<String, String> weitere = new LinkedHashMap<>();
      // fields() walks only object entries, so a missing or non-object weitere gives an empty map;
      // each value is reduced to its text form.
      e.path("weitere").fields().forEachRemaining(f -> weitere.put(f.getKey(), f.getValue().asText()));
      m.put("more", weitere);
      out.add(m);
    }
    return out;
  }

  public record BanRequest(String address, String duration, String reason) {}

  /** Eine Adresse aussperren. */
  @Transactional
  @PostMapping("/decisions")
  public Map<String, Object> ban(
      @PathVariable long serverId, @RequestBody BanRequest body, HttpServletRequest request) {
    require(serverId);
    // normalize rejects a null, blank or invalid address before the self-lockout check.
    String address = normalize(body.address());
    // Nicht die eigene Adresse aussperren.
    String own = clientAddress(request);
    if (address.equals(own) || IpAdressen.deckt(address, own)) {
      throw KastraException.of(
              ErrorCode.FIREWALL_WOULD_LOCK_OUT,
              "Die eigene Adresse " + address + " kann nicht gesperrt werden. Es wurde nichts geändert.")
          .hint("Sperre eine andere Adresse.");
    }
    // A missing or blank duration defaults to "4h"; the value is trimmed before the pattern check,
    // so " 30m " is accepted as "30m".
    String duration =
        (body.duration() == null || body.duration().isBlank()) ? "4h" : body.duration().trim();
    if (!DURATION.matcher(duration).matches()) {
      throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Dauer \"" + duration + "\" ist nicht lesbar.")
          .hint("Erlaubt sind Angaben wie 30m, 4h oder 7d.");
    }

    // If the node call fails it throws, so the audit entry below is only written after the ban
    // succeeded.
    call(
        serverId,
        CommandType.COMMAND_CROWDSEC_BAN,
        Map.of(
            "address",
            address,
            "duration",
            duration,
            "reason",
            (body.reason() == null || body.reason().isBlank())
                ? "Von Hand gesperrt"
                : body.reason().trim()));
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "CROWDSEC_BAN",
        "server",
        String.valueOf(serverId),
        "OK",
        address + " für " + duration);
    // The response echoes the normalized address and the effective duration, including the
    // default.
    return Map.of("status", "banned", "address", address, "duration", duration);
  }

  /** Eine Sperre aufheben. */
  @Transactional
  @DeleteMapping("/decisions")
  public Map<String, Object> unban(@PathVariable long serverId, @RequestParam String address) {
    require(serverId);
    // Normalized the same way as for a ban, so the node receives the same form of the address.
    String value = normalize(address);
    call(serverId, CommandType.COMMAND_CROWDSEC_UNBAN, Map.of("address", value));
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "CROWDSEC_UNBAN",
        "server",
        String.valueOf(serverId),
        "OK",
        value);
    return Map.of("status", "unbanned", "address", value);
  }

  // Die Whitelist des Nodes.

  public record WhitelistRequest(String address, String comment) {}

  @Transactional
  @PostMapping("/whitelist")
  public Map<String, Object> addWhitelist(
      @PathVariable long serverId, @RequestBody WhitelistRequest body) {
    Server server = require(serverId);
    String address = normalize(body.address());
    // A duplicate is detected by the normalized address for this server and whitelist kind and is
    // rejected with CONFLICT before anything is saved.
    if (sources.findByServerIdAndKindAndAddress(serverId, WHITELIST, address).isPresent()) {
      throw KastraException.of(
          ErrorCode.CONFLICT, "Die Adresse " + address + " steht bereits auf der Whitelist.");
    }
    FirewallSource source = new FirewallSource();
    source.setServerId(server.getId());
    source.setKind(WHITELIST);
    source.setAddress(address);
    source.setComment(body.comment());
    // Keeps the instance returned by save so the response carries the id assigned on saving.
    source = sources.save(source);
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "CROWDSEC_WHITELIST_ADD",
        "server",
        String.valueOf(serverId),
        "OK",
        address);
    // Den Abgleich im Hintergrund anstoßen.
    apply.applyAsync(serverId, null, null, "CrowdSec-Whitelist geändert");
    return describeSource(source);
  }

  @Transactional
  @DeleteMapping("/whitelist/{id}")
  public Map<String, Object> removeWhitelist(
      @PathVariable long serverId, @PathVariable long id) {
    // The entry must belong to this server and be of the whitelist kind, otherwise the same
    // NOT_FOUND is thrown, so another node's entry cannot be removed through this path.
    FirewallSource source =
        sources.findById(id)
            .filter(s -> serverId == s.getServerId() && WHITELIST.equals(s.getKind()))
            .orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Dieser Eintrag gehört nicht zur Whitelist dieses Nodes."));
    sources.delete(source);
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "CROWDSEC_WHITELIST_REMOVE",
        "server",
        String.valueOf(serverId),
        "OK",
        source.getAddress());
    // As after adding, the node picks up the changed whitelist through the background apply.
    apply.applyAsync(serverId, null, null, "CrowdSec-Whitelist geändert");
    return Map.of("status", "deleted", "id", id);
  }

  // Hilfen

  /** Führt eine CrowdSec-Aktion auf dem Node aus und gibt ihre Antwort als JSON zurück. */
  private JsonNode call(long serverId, CommandType type, Map<String, String> args) {
    // Runs the command through ApplyService with the argument map and 60, and decodes the reply
    // payload as UTF-8 text.
    String payload =
        apply.run(serverId, type, args, 60)
            .getPayload()
            .toString(StandardCharsets.UTF_8);
    try {
      // An empty payload is read as "{}", so callers get an empty object instead of a parse error.
      return json.readTree(payload.isEmpty() ? "{}" : payload);
    } catch (IOException e) {
      // The raw payload is attached as detail to the error.
      throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
          .detail(payload);
    }
  }

  private Server require(long serverId) {
    return servers
        .findById(serverId)
        .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
  }

  private static String normalize(String address) {
    // A null address is treated as empty, which fails validation with VALIDATION_FAILED.
    String value = address == null ? "" : address.trim();
    if (!IpAdressen.gueltigMitPraefix(value)) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED, "\"" + value + "\" ist keine gültige Adresse.")
          .hint("Erlaubt sind IPv4, IPv6 und Netze wie 192.168.2.0/24.");
    }
    return value;
  }

  /** Die Adresse, von der die Anfrage kommt. */
  private static String clientAddress(HttpServletRequest request) {
    // ClientAdresse decides how the caller's address is taken from the request.
    return ClientAdresse.von(request);
  }

  /**
   * Gives the same shape for the whitelist in get and for the response after adding an entry.
   */
  private static Map<String, Object> describeSource(FirewallSource s) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", s.getId());
    m.put("address", s.getAddress());
    m.put("comment", s.getComment());
    m.put("createdAt", s.getCreatedAt());
    return m;
  }
}
