/*
 * Parses a node's quarantine listing and plans how it maps onto stored findings, without touching
 * a database or an agent. lesen turns the JSON answer into readable entries, odd entries and the
 * count of entries the node left unread. planen then compares those entries with Zeile rows by
 * quarantine id. It sorts them into entries to insert, entries to defer, rows newly missing, rows
 * present again and a total missing count; applying the plan is left to the caller.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Was ein Node gerade in seiner Quarantäne meldet, und der Plan, wie es mit den
 * Fundstücken der Plattform abgeglichen wird.
 *
 * Ohne Datenbank und ohne Agent, damit es sich für sich allein prüfen lässt.
 */
public record QuarantaeneBestand(List<Eintrag> eintraege, List<Unstimmig> unstimmig, int weitere) {

    /**
     * id and pfad are never blank; virus, sha256 and erkannt may be null.
     */
    public record Eintrag(String id, String subscription, String pfad, String virus, String sha256,
                          Instant erkannt) {
    }

    /** Ein Eintrag, der sich nicht zuordnen lässt, mit dem Grund dafür. */
    public record Unstimmig(String datei, String id, String grund) {
    }

    /**
     * A stored finding as planen sees it; fehlt tells whether it is already flagged missing.
     */
    public record Zeile(long id, String quarantaeneId, String status, Instant erkannt, boolean fehlt) {
    }

    /**
     * fehlt holds only rows not flagged before, while fehlend also counts rows that were already
     * flagged and are still absent.
     */
    public record Plan(List<Eintrag> nachtragen, List<Eintrag> zurueckgestellt, List<Long> fehlt,
                       List<Long> wiederDa, int fehlend) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Liest die Antwort des Nodes; wirft IllegalArgumentException, wenn sie kein JSON-Objekt ist. */
    public static QuarantaeneBestand lesen(String payload) {
        JsonNode node;
        try {
            node = JSON.readTree(payload);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Arrays, scalars and empty answers are rejected the same way as invalid JSON.
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("kein JSON-Objekt");
        }
        List<Eintrag> eintraege = new ArrayList<>();
        List<Unstimmig> unstimmig = new ArrayList<>();

        // path returns a missing node when the field is absent, so the loop then runs zero times
        // instead of failing.
        for (JsonNode e : node.path("eintraege")) {
            String id = e.path("id").asText("");
            String pfad = e.path("pfad").asText("");

            // Ein Eintrag ohne Kennung oder ohne Pfad wird als Unstimmigkeit gemeldet.
            if (id.isBlank() || pfad.isBlank()) {
                // When the id is blank, the file column falls back to the path.
                unstimmig.add(new Unstimmig(id.isBlank() ? pfad : id, id,
                        "Der Node hat einen Eintrag ohne Kennung oder ohne Pfad geliefert."));
                continue;
            }
            eintraege.add(new Eintrag(id, e.path("subscription").asText(""), pfad,
                    leerZuNull(e.path("virus").asText(null)), leerZuNull(e.path("sha256").asText(null)),
                    zeit(e.path("erkannt").asText(null))));
        }

        // Odd entries the node reported itself are added after the blank ones found here.
        for (JsonNode u : node.path("unstimmig")) {
            unstimmig.add(new Unstimmig(u.path("datei").asText(""), u.path("id").asText(""),
                    u.path("grund").asText("")));
        }

        // A negative weitere is clamped to 0, so it cannot make the list look incomplete in the
        // wrong direction.
        return new QuarantaeneBestand(List.copyOf(eintraege), List.copyOf(unstimmig),
                Math.max(0, node.path("weitere").asInt(0)));
    }

    /** Vollständig ist die Liste, wenn der Node keine Einträge ungelesen gelassen hat. */
    public boolean vollstaendig() {
        return weitere == 0;
    }

    /** Plant, was nachzutragen, zurückzustellen, als fehlend und als wieder da zu melden ist. */
    public Plan planen(Collection<Zeile> zeilen, Set<String> laufend, Instant gefragt) {
        // Quarantine ids the platform already stores; matching entries are neither inserted nor
        // deferred.
        Set<String> bekannt = new HashSet<>();
        for (Zeile z : zeilen) {
            bekannt.add(z.quarantaeneId());
        }

        Set<String> aufDemNode = new HashSet<>();
        List<Eintrag> nachtragen = new ArrayList<>();
        List<Eintrag> zurueckgestellt = new ArrayList<>();
        for (Eintrag e : eintraege) {
            // Doppelte und schon bekannte Einträge werden nicht nachgetragen.
            if (!aufDemNode.add(e.id()) || bekannt.contains(e.id())) {
                continue;
            }
            // Läuft für die Subscription gerade ein Suchlauf, wird zurückgestellt.
            if (laufend.contains(e.subscription())) {
                // A deferred entry is neither inserted nor counted as missing; a later run picks
                // it up once the scan is no longer running.
                zurueckgestellt.add(e);
                continue;
            }
            nachtragen.add(e);
        }

        Set<String> beschaedigt = new HashSet<>();
        for (Unstimmig u : unstimmig) {
            // An odd entry without an id adds the empty string here.
            beschaedigt.add(u.id());
        }
        List<Long> fehlt = new ArrayList<>();
        List<Long> wiederDa = new ArrayList<>();
        int fehlend = 0;

        for (Zeile z : zeilen) {
            // Only rows still QUARANTINED can be missing or present again; all other rows are left
            // out.
            if (!"QUARANTINED".equals(z.status())) {
                continue;
            }
            if (aufDemNode.contains(z.quarantaeneId())) {
                if (z.fehlt()) {
                    wiederDa.add(z.id());
                }
                continue;
            }
            // Neu als fehlend gilt nur, was in einer vollständigen Liste ohne
            // Unstimmigkeit zu dieser Kennung nicht steht.
            if (!vollstaendig() || beschaedigt.contains(z.quarantaeneId())) {
                if (z.fehlt()) {
                    fehlend++;
                }
                continue;
            }
            // Erst nach der Frage erkannte Fundstücke konnten noch nicht in der Liste stehen.
            if (z.erkannt() != null && gefragt != null && !z.erkannt().isBefore(gefragt)) {
                continue;
            }
            fehlend++;
            // A row already flagged counts toward fehlend but is not flagged again.
            if (!z.fehlt()) {
                // Schon gemeldet, nicht erneut.
                fehlt.add(z.id());
            }
        }

        return new Plan(List.copyOf(nachtragen), List.copyOf(zurueckgestellt), List.copyOf(fehlt),
                List.copyOf(wiederDa), fehlend);
    }

    /**
     * Zeiten vor diesem Zeitpunkt gelten als unbekannt.
     */
    private static final Instant FRUEHESTENS = Instant.parse("2000-01-01T00:00:00Z");

    /**
     * The text must carry an offset; a plain local time fails to parse and counts as unknown.
     */
    private static Instant zeit(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            Instant zeit = OffsetDateTime.parse(s).toInstant();
            return zeit.isBefore(FRUEHESTENS) ? null : zeit;
        } catch (DateTimeParseException e) {
            // Eine unlesbare Zeit gilt als unbekannt.
            return null;
        }
    }

    private static String leerZuNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
