/*
 * Stores security events (failed logins, probes, WAF hits, bans) in the sicherheit_ereignis table
 * that the reports and the attack-wave check read. Each event is filed under its full hour, with
 * the node it came from, the country and network of the address, and the mail domain, domain and
 * subscription its target belongs to, so customer views can be filtered. After a batch is written
 * an Eingetragen event names the hours, and Angriffswelle checks them once the transaction has
 * committed. Failed panel logins and panel bans come in through their own two methods.
 */
package com.galrono.kastra.bericht;

import com.galrono.kastra.util.IpAdressen;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Trägt Sicherheitsereignisse für Berichte und Angriffswellen ein. */
@Service
public class SicherheitEreignisse {

    /** Szenario einer falschen Anmeldung am Panel (Text in BerichtRechnung). */
    private static final String PANEL_SZENARIO = "kastra/panel-anmeldung";

    /**
     * Ein Ereignis. {@code land} darf leer sein, dann wird es aus der Adresse bestimmt.
     * quelle: firewall|mail|webmail|panel|crowdsec|waf|ftp; art: anmeldung|abtasten|waf|missbrauch|sonstiges;
     * zielArt: node|postfach|domain|maildomain|sftp|ftp|ssh|panel; massnahme: gezaehlt|gesperrt.
     */
    public record Ereignis(Instant stunde, String quelle, String art, String szenario, String adresse,
                           String land, String zielArt, String ziel, long anzahl, String massnahme,
                           Integer sperrdauerMin, String zeile) {}

    /** Nach dem Eintragen veröffentlicht: die betroffenen Stunden. */
    public record Eingetragen(Collection<Instant> stunden) {}

    /** Bezug eines Ziels auf Subscription, Domain und Maildomain. */
    private record Bezug(Long subscriptionId, Long vhostId, Long mailDomainId) {}

    private static final Bezug OHNE = new Bezug(null, null, null);

    private final JdbcTemplate jdbc;
    private final GeoOrtung geo;
    private final ApplicationEventPublisher events;

    public SicherheitEreignisse(JdbcTemplate jdbc, GeoOrtung geo, ApplicationEventPublisher events) {
        this.jdbc = jdbc;
        this.geo = geo;
        this.events = events;
    }

    /** Trägt die Ereignisse eines Nodes ein. Ereignisse ohne gültige Adresse werden übergangen. */
    @Transactional
    public void eintragen(long serverId, List<Ereignis> ereignisse) {
        speichern(serverId, ereignisse);
    }

    /** Eine fehlgeschlagene Anmeldung am Panel. */
    @Transactional
    public void panelVersuch(String adresse, String username) {
        speichern(null, List.of(new Ereignis(Instant.now(), "panel", "anmeldung", PANEL_SZENARIO, adresse, "",
                "panel", username == null ? "" : username, 1L, "gezaehlt", null, null)));
    }

    /** Eine Sperre nach wiederholten Fehlversuchen am Panel; die Versuche selbst sind schon gezählt. */
    @Transactional
    public void panelGesperrt(String adresse, Integer dauerMinuten) {
        speichern(null, List.of(new Ereignis(Instant.now(), "panel", "anmeldung", PANEL_SZENARIO, adresse, "",
                "panel", "", 0L, "gesperrt", dauerMinuten, null)));
    }

    private void speichern(Long serverId, List<Ereignis> ereignisse) {
        if (ereignisse == null || ereignisse.isEmpty()) {
            return;
        }
        List<Ereignis> gueltig = ereignisse.stream()
                // PostgreSQL's inet takes no IPv6 zone (%eth0), so such addresses are left out too.
                .filter(e -> e.adresse() != null && e.adresse().indexOf('%') < 0
                        && IpAdressen.gueltig(e.adresse().trim()))
                .toList();
        if (gueltig.isEmpty()) {
            return;
        }
        Map<String, String> laender = geo.laender(gueltig.stream().map(e -> e.adresse().trim()).toList());
        Map<String, Bezug> bezuege = new HashMap<>();
        Set<Instant> stunden = new LinkedHashSet<>();
        List<Object[]> zeilen = new ArrayList<>();
        for (Ereignis e : gueltig) {
            String adresse = e.adresse().trim();
            Instant stunde = (e.stunde() == null ? Instant.now() : e.stunde()).truncatedTo(ChronoUnit.HOURS);
            String zielArt = e.zielArt() == null ? "node" : e.zielArt();
            String ziel = e.ziel() == null ? "" : e.ziel();
            Bezug b = bezuege.computeIfAbsent(zielArt + "\u0000" + ziel, k -> bezug(zielArt, ziel));
            String land = e.land() != null && !e.land().isBlank() ? e.land() : laender.getOrDefault(adresse, "");
            stunden.add(stunde);
            zeilen.add(new Object[] {
                    Timestamp.from(stunde), serverId, b.subscriptionId(), b.vhostId(), b.mailDomainId(),
                    e.quelle(), e.art(), e.szenario() == null ? "" : e.szenario(), adresse, land,
                    adresse, adresse, zielArt, ziel, e.anzahl(),
                    e.massnahme() == null ? "gezaehlt" : e.massnahme(), e.sperrdauerMin(), e.zeile()});
        }
        // netz: the /24 (IPv4) or /64 (IPv6) around the address, as the reports group attackers by it.
        jdbc.batchUpdate("""
                INSERT INTO sicherheit_ereignis (stunde, server_id, subscription_id, vhost_id, mail_domain_id,
                    quelle, art, szenario, adresse, land, netz, ziel_art, ziel, anzahl, massnahme,
                    sperrdauer_min, zeile)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?::inet, ?,
                    network(set_masklen(?::inet, CASE family(?::inet) WHEN 4 THEN 24 ELSE 64 END))::text,
                    ?, ?, ?, ?, ?, ?)""", zeilen);
        events.publishEvent(new Eingetragen(stunden));
    }

    /** Ordnet ein Ziel seiner Maildomain bzw. Domain und Subscription zu. */
    private Bezug bezug(String zielArt, String ziel) {
        String name = ziel.trim().toLowerCase(Locale.ROOT);
        switch (zielArt) {
            case "postfach", "maildomain" -> {
                String domain = name.contains("@") ? name.substring(name.lastIndexOf('@') + 1) : name;
                return jdbc.query("SELECT id, subscription_id FROM mail_domain WHERE lower(name) = ? ORDER BY id LIMIT 1",
                        rs -> rs.next() ? new Bezug(zahl(rs.getObject(2)), null, rs.getLong(1)) : OHNE, domain);
            }
            case "domain" -> {
                return jdbc.query("SELECT id, subscription_id FROM vhost WHERE lower(hostname) = ? ORDER BY id LIMIT 1",
                        rs -> rs.next() ? new Bezug(zahl(rs.getObject(2)), rs.getLong(1), null) : OHNE, name);
            }
            default -> {
                return OHNE;
            }
        }
    }

    private static Long zahl(Object wert) {
        return wert == null ? null : ((Number) wert).longValue();
    }
}
