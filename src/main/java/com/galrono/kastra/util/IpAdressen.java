/*
 * Checks IP address literals and networks without ever asking DNS: dotted IPv4 is parsed here,
 * IPv6 goes to InetAddress only once it consists of hex digits, colons and dots (so it is taken as
 * a literal). Also says whether an address lies in a network, whether an address is fit to be
 * published for a node (not loopback, link-local, unspecified or multicast), and which addresses a
 * node publishes: the manual one if set, else the usable reported ones.
 */
package com.galrono.kastra.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Prüfungen für IPv4-/IPv6-Adressen und Netze. */
public final class IpAdressen {

    private static final Pattern V4 = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    private static final Pattern V6 = Pattern.compile("[0-9A-Fa-f:.]+(%[0-9A-Za-z._-]+)?");

    private IpAdressen() {
    }

    /** Eine gültige IPv4- oder IPv6-Adresse ohne Präfix (IPv6 auch mit %Zone). */
    public static boolean gueltig(String adresse) {
        return parse(adresse) != null;
    }

    /** Eine Adresse oder ein Netz in CIDR-Schreibweise, z. B. 192.168.2.0/24. */
    public static boolean gueltigMitPraefix(String wert) {
        if (wert == null) {
            return false;
        }
        int s = wert.indexOf('/');
        if (s < 0) {
            return gueltig(wert);
        }
        InetAddress a = parse(wert.substring(0, s));
        return a != null && praefix(wert.substring(s + 1), a) >= 0;
    }

    /** Liegt die Adresse im Netz oder gleicht sie der Adresse? */
    public static boolean deckt(String netzOderAdresse, String adresse) {
        InetAddress a = parse(adresse);
        if (netzOderAdresse == null || a == null) {
            return false;
        }
        String n = netzOderAdresse.trim();
        int s = n.indexOf('/');
        InetAddress netz = parse(s < 0 ? n : n.substring(0, s));
        if (netz == null) {
            return false;
        }
        byte[] nb = netz.getAddress();
        byte[] ab = a.getAddress();
        if (nb.length != ab.length) {
            return false;
        }
        int bits = s < 0 ? nb.length * 8 : praefix(n.substring(s + 1), netz);
        if (bits < 0) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int maske = 0x80 >> (i % 8);
            if ((nb[i / 8] & maske) != (ab[i / 8] & maske)) {
                return false;
            }
        }
        return true;
    }

    /** Taugt die Adresse zur Veröffentlichung? Nicht Loopback, Link-local, unbestimmt oder Multicast. */
    public static boolean brauchbar(String adresse) {
        InetAddress a = parse(adresse);
        return a != null && !a.isLoopbackAddress() && !a.isLinkLocalAddress()
                && !a.isAnyLocalAddress() && !a.isMulticastAddress();
    }

    /** Die brauchbaren Adressen in ihrer Reihenfolge; null ergibt eine leere Liste. */
    public static List<String> brauchbar(String[] adressen) {
        List<String> out = new ArrayList<>();
        if (adressen != null) {
            for (String a : adressen) {
                if (brauchbar(a)) {
                    out.add(a.trim());
                }
            }
        }
        return out;
    }

    /** Die veröffentlichten Adressen einer Familie: die von Hand gesetzte, sonst die brauchbaren gemeldeten. */
    public static List<String> veroeffentlicht(String manuell, String[] gemeldet) {
        if (manuell != null && !manuell.isBlank()) {
            return List.of(manuell.trim());
        }
        return brauchbar(gemeldet);
    }

    /** Die Adresse als InetAddress, oder null, wenn sie kein Literal ist. */
    private static InetAddress parse(String adresse) {
        if (adresse == null) {
            return null;
        }
        String a = adresse.trim();
        try {
            if (V4.matcher(a).matches()) {
                return InetAddress.getByName(a);
            }
            // Only text with a colon reaches InetAddress, which then parses it as a literal and
            // never resolves it. The zone is cut off: it names a local interface, not an address.
            if (a.indexOf(':') >= 0 && V6.matcher(a).matches()) {
                int zone = a.indexOf('%');
                return InetAddress.getByName(zone < 0 ? a : a.substring(0, zone));
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }

    /** Die Präfixlänge passend zur Familie, sonst -1. */
    private static int praefix(String text, InetAddress a) {
        if (!text.matches("\\d{1,3}")) {
            return -1;
        }
        int p = Integer.parseInt(text);
        int max = a instanceof Inet4Address ? 32 : 128;
        return p <= max ? p : -1;
    }
}
