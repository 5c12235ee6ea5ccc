/*
 * Reads a node's package inventory through the agent (COMMAND_BESTAND), stores it, matches it
 * against the imported source data (Abgleich) and writes the findings. After matching it raises
 * the alarms for findings that need action (SCHWACHSTELLE) and for software without security
 * updates (LEBENSENDE), per the alarm settings, and clears each alarm once no such finding is
 * open any more. A scheduled run re-reads the nodes whose inventory is due; update jobs call
 * nachAktualisierung when they end.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Bestand lesen, abgleichen und melden.
 */
@Service
public class SchwachstellenService {

    private static final Logger log = LoggerFactory.getLogger(SchwachstellenService.class);
    private static final int HOLEN_TIMEOUT = 110;

    private final ApplyService apply;
    private final SchwachstellenDaten daten;
    private final SchwachstellenEinstellungen einstellungen;
    private final ServerRepository servers;
    private final AlertService alerts;
    private final Leadership leadership;
    private final ObjectMapper json = new ObjectMapper();

    public SchwachstellenService(ApplyService apply, SchwachstellenDaten daten,
                                 SchwachstellenEinstellungen einstellungen, ServerRepository servers,
                                 AlertService alerts, Leadership leadership) {
        this.apply = apply;
        this.daten = daten;
        this.einstellungen = einstellungen;
        this.servers = servers;
        this.alerts = alerts;
        this.leadership = leadership;
    }

    /** Holt den Bestand des Nodes und speichert ihn; ein Fehler wird vermerkt und geworfen. */
    public void holen(long serverId, int timeoutSeconds) {
        String payload;
        try {
            payload = apply.run(serverId, CommandType.COMMAND_BESTAND, Map.of(), timeoutSeconds)
                    .getPayload().toString(StandardCharsets.UTF_8);
        } catch (KastraException e) {
            // Ein Agent ohne diesen Befehl antwortet UNKNOWN_COMMAND.
            boolean zuAlt = e.detail() != null && e.detail().contains("UNKNOWN_COMMAND");
            daten.bestandFehler(serverId, e.getMessage(), zuAlt);
            throw zuAlt ? KastraException.of(ErrorCode.BESTAND_AGENT_ZU_ALT) : e;
        }
        JsonNode bestand;
        try {
            bestand = json.readTree(payload);
            if (bestand == null || !bestand.isObject()) throw new IllegalArgumentException("kein JSON-Objekt");
        } catch (Exception e) {
            daten.bestandFehler(serverId, "Bestand nicht lesbar: " + e.getMessage(), false);
            throw KastraException.of(ErrorCode.BESTAND_NICHT_LESBAR).detail(e.getMessage());
        }
        daten.bestandSpeichern(serverId, bestand);
    }

    /** Gleicht den gespeicherten Bestand ab, schreibt die Befunde und meldet, was zu melden ist. */
    public void abgleichen(long serverId) {
        Optional<Bestand.Node> node = daten.node(serverId);
        if (node.isEmpty()) return;
        Server server = servers.findById(serverId).orElse(null);
        if (server == null) return;
        List<Bestand.BefundNeu> befunde = Abgleich.abgleichen(node.get(), daten.wissen(),
                server.isUpdatesEnabled(), LocalDate.now());
        daten.befundeSchreiben(serverId, befunde, Instant.now());
        melden(server);
    }

    /** Nach einem Update-Job, ob er gelang oder nicht: neu lesen und abgleichen. */
    public void nachAktualisierung(long serverId) {
        try {
            holen(serverId, HOLEN_TIMEOUT);
            abgleichen(serverId);
        } catch (Exception e) {
            log.warn("Bestand von Node {} nach dem Update nicht neu gelesen: {}", serverId, e.getMessage());
        }
    }

    /** Stündlich: Nodes, deren Bestand fällig ist, neu lesen und abgleichen. */
    @Scheduled(cron = "0 17 * * * *")
    public void faelligePruefen() {
        if (!leadership.istFuehrung()) return;
        List<Long> ids = new ArrayList<>();
        for (Server s : servers.findAll()) if (apply.verbunden(s.getId())) ids.add(s.getId());
        if (ids.isEmpty()) return;
        Instant grenze = Instant.now().minus(Duration.ofHours(einstellungen.datenHoechstalterStunden()));
        for (long id : daten.faellig(ids, grenze)) nachAktualisierung(id);
    }

    /** Alarme für neue Befunde mit Handlungsbedarf nach Karenz; danach als gemeldet vermerken. Entwarnt, was nicht mehr offen ist. */
    private void melden(Server server) {
        String alarm = einstellungen.alarm();
        int schwelle = SchwachstellenEinstellungen.STUFEN.indexOf(einstellungen.mindestdringlichkeit());
        Instant karenz = Instant.now().minus(Duration.ofHours(einstellungen.karenzStunden()));
        List<Long> gemeldet = new ArrayList<>();
        List<String> luecken = new ArrayList<>(), lebensende = new ArrayList<>();
        // Bleibt kein solcher Befund offen, wird der Alarm entwarnt.
        boolean nochLuecke = false, nochLebensende = false;
        for (SchwachstellenDaten.Befund b : daten.offeneBefunde(server.getId())) {
            if (b.quittiertAm() != null) continue;
            int rang = SchwachstellenEinstellungen.STUFEN.indexOf(b.dringlichkeit());
            boolean dringend = rang >= 0 && rang <= schwelle;
            boolean melden = switch (alarm) {
                case "kev" -> b.kev();
                case "behebbar" -> b.kev() || ("behebbar".equals(b.kategorie()) && dringend);
                default -> false;
            };
            boolean ende = "lebensende".equals(b.kategorie()) && !"aus".equals(alarm);
            nochLebensende |= ende;
            nochLuecke |= !ende && melden;
            if (b.gemeldetAm() != null) continue;
            if (b.erstmalsGesehen() != null && b.erstmalsGesehen().isAfter(karenz)) continue;
            if (ende) {
                lebensende.add(b.paket());
                gemeldet.add(b.id());
            } else if (melden) {
                luecken.add(b.paket() + (b.kennung().isEmpty() ? "" : " " + b.kennung()));
                gemeldet.add(b.id());
            }
        }
        String host = server.getHostname();
        if (!luecken.isEmpty()) {
            alerts.alarm("SCHWACHSTELLE", "warning", "schwachstelle:" + server.getId(), host,
                    String.join(", ", luecken));
        }
        if (!lebensende.isEmpty()) {
            alerts.alarm("LEBENSENDE", "warning", "lebensende:" + server.getId(), host,
                    String.join(", ", lebensende));
        }
        if (!nochLuecke) alerts.entwarnung("SCHWACHSTELLE", "schwachstelle:" + server.getId(), host);
        if (!nochLebensende) alerts.entwarnung("LEBENSENDE", "lebensende:" + server.getId(), host);
        if (!gemeldet.isEmpty()) daten.gemeldet(gemeldet);
    }
}
