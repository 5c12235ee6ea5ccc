/*
 * Collects the source addresses that may reach MariaDB (tcp 3306) on a node from outside. Only
 * databases opened beyond localhost count: access mode "ueberall" opens to every IPv4 and IPv6
 * address, "adressen" to the database's allowed sources. The DB users of such databases add their
 * allowed hosts when these are IP addresses or networks; local names (localhost, loopback) and
 * MySQL wildcard patterns are no firewall sources and stay out. The result is sorted and free of
 * duplicates, so the derived firewall rule is the same from build to build; an empty set means
 * no rule.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.util.IpAdressen;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Die Hosts, die von außen auf die Datenbanken eines Nodes zugreifen dürfen.
 */
public final class RemoteDbAccess {

    /** Zugriffsarten, bei denen die Datenbank über localhost hinaus erreichbar ist. */
    private static final Set<String> ENTFERNT = Set.of("ueberall", "adressen");

    private RemoteDbAccess() {
    }

    /** Quelladressen und Netze für den MariaDB-Port dieses Nodes; leer, wenn keine. */
    public static SortedSet<String> hosts(DbInstanceRepository databases, DbUserRepository dbUsers, long serverId) {
        SortedSet<String> out = new TreeSet<>();
        for (DbInstance db : databases.findByServerId(serverId)) {
            if ("ueberall".equals(db.getAccessMode())) {
                out.add("0.0.0.0/0");
                out.add("::/0");
            } else if ("adressen".equals(db.getAccessMode()) && db.getAllowedSources() != null) {
                for (String quelle : db.getAllowedSources()) {
                    aufnehmen(out, quelle);
                }
            }
        }
        for (DbUser u : dbUsers.findByServerId(serverId)) {
            if (u.getDbInstance() == null || !ENTFERNT.contains(u.getDbInstance().getAccessMode())
                    || u.getAllowedHosts() == null) {
                continue;
            }
            for (String host : u.getAllowedHosts()) {
                aufnehmen(out, host);
            }
        }
        return out;
    }

    /** Nimmt eine Adresse oder ein Netz auf, sofern es eines ist und nicht auf den Node selbst zeigt. */
    private static void aufnehmen(SortedSet<String> out, String eintrag) {
        String wert = eintrag == null ? "" : eintrag.trim();
        if (wert.isEmpty() || !IpAdressen.gueltigMitPraefix(wert)) return;
        int schraeg = wert.indexOf('/');
        try {
            // A validated literal, so getByName parses it without a DNS lookup.
            if (InetAddress.getByName(schraeg < 0 ? wert : wert.substring(0, schraeg)).isLoopbackAddress()) return;
        } catch (UnknownHostException e) {
            return;
        }
        out.add(wert);
    }
}
