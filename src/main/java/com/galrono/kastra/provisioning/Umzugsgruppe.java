/*
 * The group of a domain move: what moves together with the start domain (main domains, extracted
 * subdomains, databases, subscriptions) and which conflicts keep it from moving. Only the result
 * record is in the build; the pre-check reads it. bilden computes it from the situation: the whole
 * family of the start domain, or with herausloesen only the start domain and its subdomains.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Die Gruppe eines Domain-Umzugs.
 */
public final class Umzugsgruppe {

    private Umzugsgruppe() {
    }

    /** Eine Domain der Gruppe. */
    public record Mitglied(long id, String hostname, long subscriptionId) {
    }

    /** Eine Datenbank der Gruppe. */
    public record DbMitglied(long id, String name, long subscriptionId) {
    }

    /** Was mitzieht. */
    public record Ergebnis(boolean herausloesen, Set<Long> subscriptions, Set<Long> domainIds,
            Set<Long> datenbankIds, List<Mitglied> hauptdomains, List<Mitglied> herausgeloest,
            List<DbMitglied> datenbanken, List<String> konflikte, boolean wildfly) {
    }

    /**
     * Bildet die Gruppe: ohne Herauslösen die ganze Familie der Startdomain (ab ihrer Hauptdomain),
     * mit Herauslösen nur die Startdomain und ihre Subdomains.
     */
    public static Ergebnis bilden(DomainMoveLage lage, boolean herausloesen) {
        DomainMoveLage.DomainInfo start = lage.domain(lage.startId());
        DomainMoveLage.DomainInfo wurzel = start;
        if (!herausloesen) {
            while (wurzel.parentId() != null && lage.domain(wurzel.parentId()) != null) {
                wurzel = lage.domain(wurzel.parentId());
            }
        }
        // Subdomains are collected level by level, so parents come before their children.
        Set<Long> ids = new LinkedHashSet<>(List.of(wurzel.id()));
        for (boolean neu = true; neu; ) {
            neu = false;
            for (DomainMoveLage.DomainInfo d : lage.domains()) {
                if (d.parentId() != null && ids.contains(d.parentId()) && ids.add(d.id())) neu = true;
            }
        }
        Set<Long> subs = new LinkedHashSet<>();
        List<Mitglied> haupt = new ArrayList<>();
        List<Mitglied> heraus = new ArrayList<>();
        boolean wildfly = false;
        for (DomainMoveLage.DomainInfo d : lage.domains()) {
            if (!ids.contains(d.id())) continue;
            subs.add(d.subscriptionId());
            wildfly |= d.wildfly();
            Mitglied m = new Mitglied(d.id(), d.hostname(), d.subscriptionId());
            if (herausloesen && d.id() == start.id()) heraus.add(m);
            else if (d.parentId() == null) haupt.add(m);
        }
        Set<Long> dbIds = new LinkedHashSet<>();
        List<DbMitglied> dbs = new ArrayList<>();
        List<String> konflikte = new ArrayList<>();
        for (DomainMoveLage.DbInfo db : lage.datenbanken()) {
            if (db.vhostIds().stream().noneMatch(ids::contains)) continue;
            dbIds.add(db.id());
            dbs.add(new DbMitglied(db.id(), db.name(), db.subscriptionId()));
            // A database that a domain outside the group uses too cannot go with an extracted part.
            for (Long v : db.vhostIds()) {
                DomainMoveLage.DomainInfo aussen = ids.contains(v) ? null : lage.domain(v);
                if (herausloesen && aussen != null) {
                    konflikte.add("Die Datenbank " + db.name() + " benutzt auch " + aussen.hostname());
                }
            }
        }
        return new Ergebnis(herausloesen, subs, ids, dbIds, haupt, heraus, dbs, konflikte, wildfly);
    }
}
