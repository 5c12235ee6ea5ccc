/*
 * Computes, from a list of moves and a lookup of mail domains, which domains have moved away from
 * one server and the mail hostname their mail should be forwarded to. A move counts only if it
 * forwards, left this server and still points at an active "full" domain now on a different
 * server. Results are normalized to lower case, kept once per domain and sorted by domain.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.domain.Server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Ermittelt für einen Server die Domains, die nach einem Mail-Umzug von ihm
 * weggezogen sind, und den Mailhost, an den ihre Post weitergereicht wird.
 */
public final class MailMoveNachsendung {

    private MailMoveNachsendung() {}

    /** Domain und Mailhost ihres neuen Servers. */
    public record Ziel(String domain, String ziel) {}

    /**
     * Die Nachsendeziele für die von diesem Server weggezogenen Domains, nach
     * Domain sortiert und je Domain nur einmal.
     *
     * @param umzuege    Umzüge, beliebiger Status
     * @param maildomain Maildomain zur Kennung; {@code null}, wenn es sie nicht gibt
     */
    public static List<Ziel> fuer(long serverId, List<MailMove> umzuege,
                                  Function<Long, MailDomain> maildomain) {
        List<Ziel> out = new ArrayList<>();
        // Tracks normalized domains already added. When several moves name one domain, the first
        // one in list order wins.
        Set<String> gesehen = new LinkedHashSet<>();
        for (MailMove m : umzuege) {
            // The Long source id is unboxed for the comparison, so equal numbers match.
            if (!m.sendetNach() || m.getSourceServerId() == null
                    || m.getSourceServerId() != serverId || m.getMailDomainId() == null) continue;
            MailDomain md = maildomain.apply(m.getMailDomainId());
            if (md == null || md.getServer() == null || md.getServer().getId() == null) continue;
            if (md.getServer().getId() == serverId) continue;  // kam zurück
            String ziel = mailname(md.getServer());
            // For example, " Example.ORG " becomes "example.org" before deduplication and sorting.
            String domain = md.getName() == null ? "" : md.getName().trim().toLowerCase();
            // Nachgesandt wird nur für aktive Domains im Modus "full".
            if (!md.isActive() || !"full".equals(md.getMode())) continue;
            // add returns false for a domain already seen, which skips the duplicate.
            if (ziel.isEmpty() || domain.isEmpty() || !gesehen.add(domain)) continue;  // je Domain nur einmal
            out.add(new Ziel(domain, ziel));
        }
        // Sorted by the normalized domain string in natural order.
        out.sort(Comparator.comparing(Ziel::domain));
        return out;
    }

    /**
     * Der Mailhostname des Servers, sonst sein Hostname; getrimmt und klein
     * geschrieben, leer ohne Server oder Namen.
     */
    public static String mailname(Server s) {
        if (s == null) return "";
        String n = s.getMailHostname();
        // A blank mail hostname falls back to the hostname. For example, hostname
        // "Srv1.Example.net" gives "srv1.example.net".
        if (n == null || n.isBlank()) n = s.getHostname();
        return n == null ? "" : n.trim().toLowerCase();
    }
}
