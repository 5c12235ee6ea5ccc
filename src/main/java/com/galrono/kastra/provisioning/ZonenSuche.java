/*
 * Finds the DNS zone a domain lives in and the domains that live in a zone. Names are compared in
 * canonical form (DnsService.canonical: lower case, trailing dot). zoneFuer prefers the zone
 * attached to the vhost and otherwise walks the hostname's labels from the full name towards the
 * top, so the longest zone name that covers the hostname wins, also when the zone hangs at another
 * vhost. betroffene lists every vhost at or below the zone apex, owner included, except names that
 * a longer zone below this one covers; fremde keeps those of another subscription.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.DnsZoneRepository;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ordnet Domains und DNS-Zonen einander zu.
 */
@Service
public class ZonenSuche {

    private final DnsZoneRepository zones;
    private final EntityManager em;

    public ZonenSuche(DnsZoneRepository zones, EntityManager em) {
        this.zones = zones;
        this.em = em;
    }

    /** Die Zone, in der die Domain liegt, auch wenn sie an einer anderen Domain hängt. */
    @Transactional(readOnly = true)
    public Optional<DnsZone> zoneFuer(Vhost v) {
        if (v.getId() != null) {
            Optional<DnsZone> eigene = zones.findByVhostId(v.getId());
            if (eigene.isPresent()) return eigene;
        }
        return zoneFuer(v.getHostname());
    }

    /** Die Zone mit dem längsten Namen, der den Hostnamen abdeckt. */
    @Transactional(readOnly = true)
    public Optional<DnsZone> zoneFuer(String hostname) {
        String name = DnsService.canonical(hostname);
        // a.b.c. -> b.c. -> c.; the root "." is never a zone of its own.
        while (!name.isEmpty() && !name.equals(".")) {
            Optional<DnsZone> zone = zones.findByName(name);
            if (zone.isPresent()) return zone;
            int punkt = name.indexOf('.');
            name = punkt < 0 ? "" : name.substring(punkt + 1);
        }
        return Optional.empty();
    }

    /** Die Domain, der die Zone gehört; ohne Zone oder Eigner die Domain selbst. */
    public Vhost eigner(Vhost v, DnsZone zone) {
        if (zone == null || zone.getVhost() == null) return v;
        return zone.getVhost();
    }

    /**
     * Alle Domains in der Zone samt Eigner, ohne die, die eine tiefere eigene Zone haben;
     * nach Hostname sortiert.
     */
    @Transactional(readOnly = true)
    public List<Vhost> betroffene(DnsZone zone) {
        String apex = DnsService.canonical(zone.getName());
        if (apex.isEmpty()) return List.of();
        String ohnePunkt = apex.substring(0, apex.length() - 1);
        // LIKE only narrows the candidates (an underscore matches any character there); the exact
        // test below decides.
        List<Vhost> kandidaten = em.createQuery(
                        "select v from Vhost v where lower(v.hostname) = :name or lower(v.hostname) like :unter",
                        Vhost.class)
                .setParameter("name", ohnePunkt)
                .setParameter("unter", "%." + ohnePunkt)
                .getResultList();
        List<String> tiefer = new ArrayList<>();
        for (String z : em.createQuery("select z.name from DnsZone z where lower(z.name) like :unter", String.class)
                .setParameter("unter", "%." + apex)
                .getResultList()) {
            String n = DnsService.canonical(z);
            if (n.endsWith("." + apex)) tiefer.add(n);
        }
        List<Vhost> out = new ArrayList<>();
        for (Vhost v : kandidaten) {
            String host = DnsService.canonical(v.getHostname());
            if (!liegtIn(host, apex)) continue;
            if (tiefer.stream().anyMatch(t -> liegtIn(host, t))) continue;
            out.add(v);
        }
        out.sort(Comparator.comparing(Vhost::getHostname));
        return out;
    }

    /**
     * Die Domains der Zone, die zu einer anderen Subscription gehören als die Zone (ohne
     * Subscription an der Zone: als ihr Eigner).
     */
    @Transactional(readOnly = true)
    public List<Vhost> fremde(DnsZone zone) {
        Long eigene = zone.getSubscription() != null ? zone.getSubscription().getId()
                : zone.getVhost() != null ? zone.getVhost().getSubscription().getId() : null;
        List<Vhost> out = new ArrayList<>();
        for (Vhost v : betroffene(zone)) {
            Long sub = v.getSubscription() == null ? null : v.getSubscription().getId();
            if (!Objects.equals(eigene, sub)) out.add(v);
        }
        return out;
    }

    /** Name gleich der Zone oder darunter; beide kanonisch. */
    private static boolean liegtIn(String name, String zone) {
        return name.equals(zone) || name.endsWith("." + zone);
    }
}
