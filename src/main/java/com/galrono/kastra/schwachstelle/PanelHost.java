/*
 * Finds out whether the host the control plane runs on is itself enrolled as a node: it reads
 * this host's name and non-loopback addresses and compares them with the hostnames and addresses
 * of the nodes. Reading never throws; what cannot be read is left out.
 */
package com.galrono.kastra.schwachstelle;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Der eigene Host der Control Plane.
 */
public final class PanelHost {

    /** Ein Node: Hostname und Adressen. */
    public record Kandidat(String hostname, String[] ipv4, String[] ipv6) {
    }

    /** Name und Adressen dieses Hosts. */
    public record Eigen(String name, Set<String> adressen) {
    }

    private PanelHost() {
    }

    public static Eigen lesen() {
        String name = "";
        try {
            name = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            // weiter mit /etc/hostname
        }
        if (name == null || name.isBlank() || name.matches("[0-9.:]+")) {
            try {
                name = Files.readString(Path.of("/etc/hostname")).strip();
            } catch (Exception e) {
                name = "";
            }
        }
        Set<String> adressen = new HashSet<>();
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (!a.isLoopbackAddress()) adressen.add(a.getHostAddress().replaceFirst("%.*$", ""));
                }
            }
        } catch (Exception e) {
            // ohne Adressen vergleicht nur der Name
        }
        return new Eigen(name == null ? "" : name, adressen);
    }

    public static boolean istNode(Eigen eigen, List<Kandidat> kandidaten) {
        String name = eigen.name().toLowerCase(Locale.ROOT);
        String kurz = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        for (Kandidat k : kandidaten) {
            String h = k.hostname() == null ? "" : k.hostname().toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && (h.equals(name) || h.equals(kurz) || h.startsWith(kurz + "."))) return true;
            for (String[] liste : new String[][] {k.ipv4(), k.ipv6()}) {
                if (liste == null) continue;
                for (String a : liste) if (a != null && eigen.adressen().contains(a)) return true;
            }
        }
        return false;
    }
}
