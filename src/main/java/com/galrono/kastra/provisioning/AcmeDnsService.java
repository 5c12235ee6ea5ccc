/*
 * Panel side of the acme-dns style update: checks of the sender address and the TXT value, storing
 * a value for a delegation account and writing the account's current values to the node that
 * serves the ACME zone, and cleaning up when a domain is deleted. wertAblegen keeps the newest
 * kastra.acme-dns.werte values per account in acme_dns_wert (a repeated value moves to the top).
 * schreiben sends them with COMMAND_DNS_TXT_SETZEN to the server of the ACME zone and waits for
 * the answer, so a 200 only follows a written value; NodeStateBuilder adds the same values to the
 * zone on every later rollout. domainEntfaellt removes the domain's delegation accounts (with
 * their values) and the _acme-challenge CNAME into the ACME zone from the domain's own zone.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.util.IpAdressen;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ablage und Veröffentlichung der ACME-TXT-Werte delegierter Domains.
 */
@Service
public class AcmeDnsService {

    /** Ein DNS-01-Wert ist ein base64url-kodierter SHA-256: 43 Zeichen ohne Auffüllung. */
    private static final Pattern TXT = Pattern.compile("[A-Za-z0-9_-]{43}");

    /** Wartezeit auf den Node beim Schreiben, in Sekunden. */
    private static final int SCHREIBEN_TIMEOUT = 30;

    /** Was für ein Konto zu schreiben ist: Eintragsname und alle aktuellen Werte, neuester zuerst. */
    public record Auftrag(long kontoId, String name, List<String> werte) {
    }

    private final JdbcTemplate jdbc;
    private final AcmeDnsEintraege eintraege;
    private final KastraProperties props;
    private final ApplyService apply;
    private final ZonenSuche zonenSuche;
    private final DnsZoneRepository zones;

    public AcmeDnsService(JdbcTemplate jdbc, AcmeDnsEintraege eintraege, KastraProperties props,
                          ApplyService apply, ZonenSuche zonenSuche, DnsZoneRepository zones) {
        this.jdbc = jdbc;
        this.eintraege = eintraege;
        this.props = props;
        this.apply = apply;
        this.zonenSuche = zonenSuche;
        this.zones = zones;
    }

    /** Darf die Adresse für das Konto schreiben? Ohne Liste darf jede. */
    public static boolean adresseErlaubt(String[] allowFrom, String adresse) {
        if (allowFrom == null || allowFrom.length == 0) return true;
        if (adresse == null || adresse.isBlank()) return false;
        for (String netz : allowFrom) {
            if (netz != null && !netz.isBlank() && IpAdressen.deckt(netz.trim(), adresse)) return true;
        }
        return false;
    }

    /** Ist der (getrimmte) Wert ein gültiger DNS-01-Wert? */
    public static boolean txtGueltig(String txt) {
        return txt != null && TXT.matcher(txt).matches();
    }

    /** Legt den Wert für das Konto ab und behält nur die neuesten. */
    @Transactional
    public Auftrag wertAblegen(long kontoId, String txt) {
        if (!eintraege.eingerichtet()) {
            throw KastraException.of(ErrorCode.ACME_DNS_NICHT_EINGERICHTET);
        }
        String subdomain = jdbc.queryForObject(
                "SELECT subdomain::text FROM acme_dns_account WHERE id = ?", String.class, kontoId);
        // A value sent again becomes the newest instead of taking a second slot.
        jdbc.update("DELETE FROM acme_dns_wert WHERE account_id = ? AND wert = ?", kontoId, txt);
        jdbc.update("INSERT INTO acme_dns_wert (account_id, wert) VALUES (?, ?)", kontoId, txt);
        jdbc.update("DELETE FROM acme_dns_wert WHERE account_id = ? AND id NOT IN "
                        + "(SELECT id FROM acme_dns_wert WHERE account_id = ? ORDER BY id DESC LIMIT ?)",
                kontoId, kontoId, Math.max(1, props.getAcmeDns().getWerte()));
        List<String> werte = jdbc.queryForList(
                "SELECT wert FROM acme_dns_wert WHERE account_id = ? ORDER BY id DESC", String.class, kontoId);
        return new Auftrag(kontoId, eintraege.name(subdomain), werte);
    }

    /** Schreibt die Werte des Kontos auf den Node der ACME-Zone; kehrt erst danach zurück. */
    public void schreiben(Auftrag auftrag) {
        Long node = acmeNode();
        if (node == null) {
            throw KastraException.of(ErrorCode.ACME_DNS_KEIN_DNS_NODE);
        }
        try {
            apply.run(node, CommandType.COMMAND_DNS_TXT_SETZEN, Map.of(
                    "zone", eintraege.zone(),
                    "name", auftrag.name(),
                    "werte", String.join(",", auftrag.werte()),
                    "ttl", String.valueOf(eintraege.ttl())), SCHREIBEN_TIMEOUT);
        } catch (RuntimeException e) {
            throw KastraException.of(ErrorCode.ACME_DNS_SCHREIBEN_FEHLGESCHLAGEN)
                    .detail(auftrag.name() + ": " + e.getMessage()).cause(e);
        }
    }

    /** Räumt die Delegationen einer Domain ab, die gerade gelöscht wird. */
    @Transactional
    public void domainEntfaellt(Vhost v) {
        // The values go with their accounts (foreign key ON DELETE CASCADE).
        int konten = v.getId() == null ? 0
                : jdbc.update("DELETE FROM acme_dns_account WHERE vhost_id = ?", v.getId());
        String acme = eintraege.zone();
        DnsZone zone = zonenSuche.zoneFuer(v).orElse(null);
        if (zone != null && !acme.isEmpty()) {
            String name = "_acme-challenge." + DnsService.canonical(v.getHostname());
            boolean weg = zone.getRecords().removeIf(r -> "CNAME".equalsIgnoreCase(r.getType())
                    && name.equals(DnsService.canonical(r.getName()))
                    && DnsService.canonical(r.getContent()).endsWith("." + acme));
            if (weg) {
                zones.save(zone);
                if (zone.getServer() != null) {
                    apply.applyAsync(zone.getServer().getId(), null, null,
                            "ACME-Delegation von " + v.getHostname() + " entfernt");
                }
            }
        }
        Long node = konten > 0 ? acmeNode() : null;
        if (node != null) {
            apply.applyAsync(node, null, null, "ACME-Werte von " + v.getHostname() + " entfernt");
        }
    }

    /** Der Server, der die ACME-Zone führt, oder null. */
    private Long acmeNode() {
        String zone = eintraege.zone();
        if (zone.isEmpty()) return null;
        List<Long> ids = jdbc.queryForList(
                "SELECT server_id FROM dns_zone WHERE name = ? AND server_id IS NOT NULL", Long.class, zone);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
