/*
 * Answers for the ACME zone (kastra.acme-dns.zone) that the panel's DNS serves for delegated
 * DNS-01 challenges: whether one is set up, whether a zone name is that zone, its SOA minimum and
 * TTL, and every TXT value currently stored for the delegation accounts. Values live in the table
 * acme_dns_wert (written by AcmeDnsService.wertAblegen, newest kept per account); each becomes a
 * TXT record "<subdomain of the account>.<acme zone>." in the zone's state, quoted like every TXT.
 * Values of disabled accounts are left out. Zone names are compared canonical (lower case, trailing dot).
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;

import java.util.List;
import java.util.Locale;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Die TXT-Einträge der ACME-Zone für die Delegationskonten.
 */
@Service
public class AcmeDnsEintraege {

    /** Ein TXT-Eintrag: vollständiger Name (mit Punkt) und Wert. */
    public record Eintrag(String name, String wert) {
    }

    private final KastraProperties props;
    private final JdbcTemplate jdbc;

    public AcmeDnsEintraege(KastraProperties props, JdbcTemplate jdbc) {
        this.props = props;
        this.jdbc = jdbc;
    }

    /** Ist eine ACME-Zone festgelegt? */
    public boolean eingerichtet() {
        return !zone().isEmpty();
    }

    /** Ist die Zone dieses Namens die ACME-Zone? */
    public boolean istAcmeZone(String zoneName) {
        String zone = zone();
        return !zone.isEmpty() && zone.equals(DnsService.canonical(zoneName));
    }

    /** SOA-minimum (negatives Caching) der ACME-Zone. */
    public int soaMinimum(String zoneName) {
        return props.getAcmeDns().getSoaMinimum();
    }

    /** TTL der ACME-TXT-Einträge. */
    public int ttl() {
        return props.getAcmeDns().getTtl();
    }

    /** Alle gespeicherten Werte aller eingeschalteten Konten, je Konto der älteste zuerst. */
    public List<Eintrag> alle() {
        if (!eingerichtet()) return List.of();
        return jdbc.query("SELECT a.subdomain::text AS subdomain, w.wert FROM acme_dns_wert w "
                        + "JOIN acme_dns_account a ON a.id = w.account_id "
                        + "WHERE NOT a.disabled ORDER BY a.subdomain::text, w.id",
                (rs, i) -> new Eintrag(name(rs.getString("subdomain")), DnsService.txtStuecke(rs.getString("wert"))));
    }

    /** Der kanonische Name der ACME-Zone, leer ohne Einrichtung. */
    String zone() {
        return DnsService.canonical(props.getAcmeDns().getZone());
    }

    /** Der Eintragsname eines Kontos: seine Subdomain unter der ACME-Zone. */
    String name(String subdomain) {
        return subdomain.trim().toLowerCase(Locale.ROOT) + "." + zone();
    }
}
