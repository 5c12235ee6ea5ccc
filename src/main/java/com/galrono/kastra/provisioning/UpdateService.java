/*
 * Kastra's own updates. pruefe reads the version manifest from the version source that the setting
 * kastra.update.versionsquelle names (a file or URL on this machine; "{channel}" in it is replaced
 * by the channel of the kastra_update row) and stores the newer version or the error in that row.
 * The manifest is JSON: {"version": "0.2.0", "eingriff": true, "mindestens": "0.1.0"}; "eingriff"
 * marks a release that reaches into the node and needs an admin's confirmation (setting
 * update.bestaetigt = that version), "mindestens" is the oldest installed version it can update
 * directly. The last manifest read is kept in the setting update.manifest. starte creates a
 * rollout with one step per node that is behind; fuehreAus runs the steps one node after the other
 * through the agent's self-update command.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.domain.KastraUpdate;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Setting;
import com.galrono.kastra.domain.UpdateRollout;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.KastraUpdateRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SettingRepository;
import com.galrono.kastra.repo.UpdateRolloutNodeRepository;
import com.galrono.kastra.repo.UpdateRolloutRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prüft, ob eine neuere Kastra-Fassung vorliegt, und rollt sie Node für Node aus.
 */
@Service
public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

    /** Einstellung mit der zuletzt gelesenen Versionsauskunft. */
    static final String MANIFEST = "update.manifest";
    /** Einstellung mit der Fassung, die ein Admin bestätigt hat. */
    static final String BESTAETIGT = "update.bestaetigt";
    /** Wartezeit auf das Selbst-Update eines Agents. */
    private static final int SCHRITT_SEKUNDEN = 900;
    /** Die Fassungsnummer in einem Text, z. B. "0.1.0-SNAPSHOT" in "stand-in-0.1.0-SNAPSHOT". */
    private static final Pattern FASSUNG = Pattern.compile("(\\d+(?:\\.\\d+)*)(-\\S*)?");

    private final KastraUpdateRepository kastraUpdates;
    private final UpdateRolloutRepository rollouts;
    private final UpdateRolloutNodeRepository schritte;
    private final ServerRepository servers;
    private final SettingRepository settings;
    private final ApplyService apply;
    private final AlertService alerts;
    private final String versionsquelle;
    private final ObjectMapper json = new ObjectMapper();

    public UpdateService(KastraUpdateRepository kastraUpdates, UpdateRolloutRepository rollouts,
                         UpdateRolloutNodeRepository schritte, ServerRepository servers,
                         SettingRepository settings, ApplyService apply, AlertService alerts,
                         @Value("${kastra.update.versionsquelle:}") String versionsquelle) {
        this.kastraUpdates = kastraUpdates;
        this.rollouts = rollouts;
        this.schritte = schritte;
        this.servers = servers;
        this.settings = settings;
        this.apply = apply;
        this.alerts = alerts;
        this.versionsquelle = versionsquelle;
    }

    /** Die Einstellungen (Zeile 1); ohne Zeile die Vorgaben. */
    @Transactional(readOnly = true)
    public KastraUpdate einstellungen() {
        return kastraUpdates.findById((short) 1).orElseGet(KastraUpdate::new);
    }

    /**
     * Liest die Versionsauskunft und merkt sich die neuere Fassung. Wirft nicht: ein Fehler steht
     * danach in checkError.
     */
    @Transactional
    public KastraUpdate pruefe() {
        KastraUpdate k = einstellungen();
        try {
            JsonNode m = manifest(k.getChannel());
            String version = m.path("version").asText("").strip();
            if (version.isEmpty()) {
                throw new IllegalArgumentException("Die Auskunft nennt keine Fassung.");
            }
            einstellen(MANIFEST, m.toString());
            k.setAvailableVersion(rueckstaendig(version) ? version : null);
            k.setCheckError(null);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            k.setCheckError(ErrorCode.UPDATE_MANIFEST_INVALID.defaultMessage() + " " + e.getMessage());
        } catch (IOException e) {
            k.setCheckError(ErrorCode.UPDATE_MANIFEST_UNREACHABLE.defaultMessage() + " " + e);
        }
        return kastraUpdates.save(k);
    }

    /** Der laufende Rollout, falls einer läuft. */
    @Transactional(readOnly = true)
    public Optional<UpdateRollout> laufender() {
        return rollouts.findFirstByStatusOrderByIdDesc(UpdateRollout.RUNNING);
    }

    /** Die Schritte eines Rollouts in Reihenfolge. */
    @Transactional(readOnly = true)
    public List<UpdateRolloutNode> schritte(long rolloutId) {
        return schritte.findByRolloutIdOrderById(rolloutId);
    }

    /** Ist das Panel oder ein Node älter als {@code version}? */
    @Transactional(readOnly = true)
    public boolean rueckstaendig(String version) {
        String panel = panelFassung();
        if (panel != null && aelter(panel, version)) {
            return true;
        }
        return servers.findAll().stream().anyMatch(s -> nodeRueckstaendig(s, version));
    }

    /** Greift die verfügbare Fassung in den Node ein (laut Versionsauskunft)? */
    @Transactional(readOnly = true)
    public boolean brauchtBestaetigung(KastraUpdate k) {
        JsonNode m = gespeichertesManifest();
        return k.getAvailableVersion() != null && m != null
                && k.getAvailableVersion().equals(m.path("version").asText())
                && m.path("eingriff").asBoolean(false);
    }

    /** Hat ein Admin diese Fassung bestätigt? */
    @Transactional(readOnly = true)
    public boolean istBestaetigt(KastraUpdate k, String version) {
        return version != null && settings.findById(BESTAETIGT)
                .map(s -> version.equals(s.getValue())).orElse(false);
    }

    /** Meldet einmal je Fassung, dass das Update auf eine Bestätigung wartet. */
    public void meldeAusstehendeBestaetigung(KastraUpdate k) {
        String schluessel = "UPDATE_CONFIRM:" + k.getAvailableVersion();
        if (alerts.istOffen(schluessel)) {
            return;
        }
        alerts.alarm("UPDATE_CONFIRM", "warning", schluessel,
                "Kastra " + k.getAvailableVersion() + " wartet auf Bestätigung", null);
    }

    /** Legt den Rollout an: ein Schritt je Node, der älter als {@code version} ist. */
    @Transactional
    public UpdateRollout starte(String version, String user) {
        if (laufender().isPresent()) {
            throw KastraException.of(ErrorCode.UPDATE_IN_PROGRESS);
        }
        KastraUpdate k = einstellungen();
        if (version == null || !version.equals(k.getAvailableVersion())) {
            throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE).detail("verfügbar: " + k.getAvailableVersion());
        }
        if (brauchtBestaetigung(k) && !istBestaetigt(k, version)) {
            throw KastraException.of(ErrorCode.UPDATE_NOT_CONFIRMED);
        }
        List<Server> nodes = servers.findAll().stream()
                .filter(s -> !"DISABLED".equals(s.getStatus()) && nodeRueckstaendig(s, version))
                .sorted(Comparator.comparing(Server::getId)).toList();
        // Nur die Nodes werden hier aktualisiert; ohne rückständigen Node gibt es nichts zu tun.
        if (nodes.isEmpty()) {
            throw KastraException.of(ErrorCode.UPDATE_NOT_AVAILABLE);
        }
        JsonNode m = gespeichertesManifest();
        String mindestens = m == null ? "" : m.path("mindestens").asText("");
        for (Server s : nodes) {
            if (!mindestens.isBlank() && s.getAgentVersion() != null && aelter(s.getAgentVersion(), mindestens)) {
                throw KastraException.of(ErrorCode.UPDATE_STEP_TOO_LARGE)
                        .detail(s.getHostname() + ": " + s.getAgentVersion() + ", nötig mindestens " + mindestens);
            }
        }
        UpdateRollout r = new UpdateRollout();
        r.setVersion(version);
        r.setStartedBy(user);
        r = rollouts.saveAndFlush(r);
        for (Server s : nodes) {
            UpdateRolloutNode n = new UpdateRolloutNode();
            n.setRolloutId(r.getId());
            n.setServerId(s.getId());
            schritte.save(n);
        }
        return r;
    }

    /**
     * Führt die Schritte nacheinander aus; der erste Fehler beendet den Rollout als FAILED und
     * löst den Alarm UPDATE_FAILED aus.
     */
    @Async
    public void fuehreAus(long rolloutId) {
        UpdateRollout r = rollouts.findById(rolloutId).orElseThrow();
        String status = "DONE";
        for (UpdateRolloutNode n : schritte.findByRolloutIdOrderById(rolloutId)) {
            n.setStatus("RUNNING");
            schritte.save(n);
            try {
                apply.run(n.getServerId(), CommandType.COMMAND_AGENT_UPDATE,
                        Map.of("version", r.getVersion()), SCHRITT_SEKUNDEN);
                n.setStatus("DONE");
                schritte.save(n);
            } catch (RuntimeException e) {
                log.warn("Update von Node {} auf {} fehlgeschlagen: {}", n.getServerId(), r.getVersion(), e.getMessage());
                n.setStatus("FAILED");
                schritte.save(n);
                status = "FAILED";
                alerts.alarm("UPDATE_FAILED", "critical", "UPDATE_FAILED:" + r.getId(),
                        "Update auf Kastra " + r.getVersion() + " auf Node " + n.getServerId() + " fehlgeschlagen",
                        ErrorCode.UPDATE_FAILED.defaultMessage() + " " + e.getMessage());
                break;
            }
        }
        r.setStatus(status);
        r.setFinishedAt(Instant.now());
        rollouts.save(r);
    }

    /** Liest die Versionsauskunft von der eingestellten Quelle. */
    private JsonNode manifest(String channel) throws IOException {
        if (versionsquelle == null || versionsquelle.isBlank()) {
            throw new IOException("Keine Versionsquelle eingestellt (kastra.update.versionsquelle).");
        }
        String adresse = versionsquelle.replace("{channel}", channel == null ? "" : channel);
        try (InputStream in = URI.create(adresse).toURL().openStream()) {
            return json.readTree(in);
        }
    }

    private JsonNode gespeichertesManifest() {
        return settings.findById(MANIFEST).map(s -> {
            try {
                return json.readTree(s.getValue());
            } catch (JsonProcessingException | RuntimeException e) {
                return null;
            }
        }).orElse(null);
    }

    private void einstellen(String schluessel, String wert) {
        Setting s = settings.findById(schluessel).orElseGet(() -> {
            Setting neu = new Setting();
            neu.setKey(schluessel);
            return neu;
        });
        s.setValue(wert);
        s.setUpdatedAt(Instant.now());
        settings.save(s);
    }

    /** Ein Node ohne gemeldete Fassung zählt als rückständig. */
    private static boolean nodeRueckstaendig(Server s, String version) {
        return s.getAgentVersion() == null || s.getAgentVersion().isBlank() || aelter(s.getAgentVersion(), version);
    }

    /** Die Fassung des Panels aus dem Manifest des Jars; beim Start aus den Quellen unbekannt. */
    private static String panelFassung() {
        return UpdateService.class.getPackage().getImplementationVersion();
    }

    /**
     * Vergleicht Fassungen Teil für Teil numerisch ("0.10.0" ist neuer als "0.9.3"); bei gleichen
     * Zahlen ist eine Vorabfassung ("0.2.0-SNAPSHOT") älter als die fertige. Ohne Zahl gilt 0.
     */
    static boolean aelter(String a, String b) {
        Matcher x = FASSUNG.matcher(a);
        Matcher y = FASSUNG.matcher(b);
        boolean xDa = x.find();
        boolean yDa = y.find();
        String[] xs = xDa ? x.group(1).split("\\.") : new String[] {"0"};
        String[] ys = yDa ? y.group(1).split("\\.") : new String[] {"0"};
        for (int i = 0; i < Math.max(xs.length, ys.length); i++) {
            long xi = i < xs.length ? Long.parseLong(xs[i]) : 0;
            long yi = i < ys.length ? Long.parseLong(ys[i]) : 0;
            if (xi != yi) {
                return xi < yi;
            }
        }
        return xDa && yDa && x.group(2) != null && y.group(2) == null;
    }
}
