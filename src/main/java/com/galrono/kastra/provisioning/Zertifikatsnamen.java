/*
 * Decides which names go into a certificate request and whether a name resolves to the node that
 * will issue it. zeigtAuf and fuer both end in zeigtAufNode, which compares the A and AAAA answers
 * from DnsBefundService with the node's addresses. It lets the name pass whenever the node, its
 * addresses or DNS are unavailable.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Waehlt die Namen eines Zertifikats und prueft, ob ein Name per DNS auf den
 * Node zeigt, der das Zertifikat ausstellt.
 */
@Service
public class Zertifikatsnamen {

    private static final Logger log = LoggerFactory.getLogger(Zertifikatsnamen.class);

    private final WwwName www;
    private final DnsBefundService dnsBefund;
    private final VhostRepository vhosts;
    private final ServerRepository servers;

    public Zertifikatsnamen(WwwName www, DnsBefundService dnsBefund,
                            VhostRepository vhosts, ServerRepository servers) {
        this.www = www;
        this.dnsBefund = dnsBefund;
        this.vhosts = vhosts;
        this.servers = servers;
    }

    /**
     * Zeigt der Name auf den Node mit dieser Id? Ist DNS nicht abfragbar
     * ({@link DnsBefundService.Stand#GESTOERT} oder
     * {@link DnsBefundService.Stand#UNERREICHBAR}), gilt er als zeigend.
     */
    @Transactional(readOnly = true)
    public boolean zeigtAuf(String name, long serverId) {
        // An unknown server id gives a null node, so the name counts as pointing.
        return zeigtAufNode(name, servers.findById(serverId).orElse(null));
    }

    /**
     * Die Namen einer Zertifikatsanfrage.
     *
     * @param sans        die Namen fuer das Zertifikat
     * @param ausgelassen die Namen, die nicht auf den Node zeigen
     */
    public record Auswahl(List<String> sans, List<String> ausgelassen) {

        public String sansAlsText() {
            return String.join(",", sans);
        }
    }

    /**
     * Die Namen des Vhost; der {@code www}-Name nur, wenn er auf den Node zeigt.
     */
    @Transactional(readOnly = true)
    public Auswahl fuer(Vhost v) {
        // Starts from all names of the vhost; only the www name can be dropped, and it then moves
        // to ausgelassen.
        List<String> sans = new ArrayList<>(www.weitereNamen(v));
        List<String> ausgelassen = new ArrayList<>();
        String name = www.fuer(v);
        if (name != null && !zeigtAufNode(name, node(v))) {
            sans.remove(name);
            ausgelassen.add(name);
        }
        return new Auswahl(sans, ausgelassen);
    }

    /** Der Node des Vhost ueber sein Abonnement, moeglichst frisch aus der Datenbank. */
    private Server node(Vhost v) {
        // A vhost without an id is used as given; otherwise it is reloaded, falling back to the
        // passed object when no row is found.
        Vhost frisch = v.getId() == null ? v : vhosts.findById(v.getId()).orElse(v);
        return frisch.getSubscription() == null ? null : frisch.getSubscription().getServer();
    }

    /**
     * Zeigt der Name auf diesen Node? Ohne Node oder ohne bekannte Adressen gilt
     * er als zeigend.
     */
    private boolean zeigtAufNode(String name, Server node) {
        if (node == null) {
            return true;
        }
        // IPv4 and IPv6 addresses are collected separately, so each is compared with the answers
        // of its own record type.
        List<String> v4 = VhostService.addressesOf(node, null, true);
        List<String> v6 = VhostService.addressesOf(node, null, false);
        if (v4.isEmpty() && v6.isEmpty()) {
            return true;
        }
        DnsBefundService.Auskunft a = dnsBefund.abfrage(name, "A");
        DnsBefundService.Auskunft aaaa = dnsBefund.abfrage(name, "AAAA");
        // If only one of the two lookups fails, the other one still decides through trifft.
        if (gestoert(a) && gestoert(aaaa)) {
            // Ist DNS gerade nicht abfragbar, wird der Name nicht ausgeschlossen.
            return true;
        }
        // One match in either family is enough; a correct A record next to a stale AAAA record
        // still counts as pointing.
        boolean trifft = trifft(a.werte(), v4) || trifft(aaaa.werte(), v6);
        if (!trifft) {
            log.info("{} zeigt nicht auf den Node ({} / {}); der Name bleibt aus der "
                            + "Zertifikatsanfrage",
                    name, a.werte(), aaaa.werte());
        }
        return trifft;
    }

    private static boolean gestoert(DnsBefundService.Auskunft a) {
        return a.stand() == DnsBefundService.Stand.GESTOERT
                || a.stand() == DnsBefundService.Stand.UNERREICHBAR;
    }

    private static boolean trifft(List<String> werte, List<String> soll) {
        List<String> sollNorm = soll.stream().map(Zertifikatsnamen::normalisiere).toList();
        // Empty values never match, so a blank answer cannot meet a blank node address.
        return werte.stream().map(Zertifikatsnamen::normalisiere)
                .anyMatch(w -> !w.isEmpty() && sollNorm.contains(w));
    }

    private static String normalisiere(String wert) {
        if (wert == null || wert.isBlank()) {
            return "";
        }
        String v = wert.trim();
        try {
            // Address literals are brought to one form, so "2001:DB8::1" and
            // "2001:db8:0:0:0:0:0:1" compare equal. InetAddress resolves other values, and a value
            // it cannot resolve is compared lower-cased.
            return InetAddress.getByName(v).getHostAddress();
        } catch (UnknownHostException e) {
            return v.toLowerCase(Locale.ROOT);
        }
    }
}
