/*
 * Stand-in for the Kastra node agent: facts and heartbeat figures read from this machine. Linux
 * sources: /etc/os-release, /proc/meminfo, /proc/loadavg, /proc/vmstat, /proc/stat (CPU shares
 * between two heartbeats); the JVM gives kernel,
 * architecture and CPU count; network interfaces give the addresses; the file store of / gives the
 * disk figures and the www file system type. A value the machine does not offer stays empty.
 * The installed runtimes come from the stand-in's state (RuntimeBefehle), the key of the package
 * state from its inventory (SchwachstellenBefehle).
 */
package com.galrono.kastra.agentstub;

import com.galrono.kastra.grpc.v1.Heartbeat;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Facts und Heartbeat-Werte dieser Maschine. */
final class Fakten {

    static final String VERSION = "stand-in-0.1.0";

    private Fakten() {
    }

    static String hostname() {
        try {
            String h = Files.readString(Path.of("/etc/hostname")).trim();
            if (!h.isEmpty()) return h;
        } catch (IOException ignored) {
            // fall back to the resolver
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    static NodeFacts lesen(String hostname) {
        Map<String, String> os = schluesselWerte(Path.of("/etc/os-release"), "=");
        NodeFacts.Builder f = NodeFacts.newBuilder()
                .setHostname(hostname)
                .setOsId(ohneAnfuehrung(os.getOrDefault("ID", "")))
                .setOsVersion(ohneAnfuehrung(os.getOrDefault("VERSION_ID", "")))
                .setKernel(System.getProperty("os.version", ""))
                .setArchitecture(architektur())
                .setCpuCores(Runtime.getRuntime().availableProcessors())
                .setMemoryTotalBytes(meminfo("MemTotal"))
                .setAgentVersion(VERSION)
                .setWwwFilesystem(dateisystem());
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLinkLocalAddress() || a.isLoopbackAddress()) continue;
                    String text = a.getHostAddress().replaceAll("%.*$", "");
                    if (a instanceof Inet4Address) f.addIpv4(text);
                    else if (a instanceof Inet6Address) f.addIpv6(text);
                }
            }
        } catch (IOException ignored) {
            // no addresses then
        }
        if (Files.exists(Path.of("/run/mysqld/mysqld.sock"))) f.setMariadbSocket("/run/mysqld/mysqld.sock");
        return f.build();
    }

    /** Die Facts samt den installierten Laufzeiten (RuntimeBefehle) und der Kennung des Paket-Stands (SchwachstellenBefehle). */
    static NodeFacts lesen(String hostname, Path stateDir) {
        return lesen(hostname).toBuilder().addAllRuntimes(RuntimeBefehle.installiert(stateDir))
                .setBestandKennung(SchwachstellenBefehle.kennung(stateDir)).build();
    }

    static Heartbeat heartbeat() {
        Heartbeat.Builder hb = Heartbeat.newBuilder()
                .setSentAt(Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond()))
                .setMemoryTotalBytes(meminfo("MemTotal"))
                .setMemoryAvailableBytes(meminfo("MemAvailable"))
                .setSwapTotalBytes(meminfo("SwapTotal"))
                .setSwapFreeBytes(meminfo("SwapFree"));
        try {
            String[] last = Files.readString(Path.of("/proc/loadavg")).trim().split("\\s+");
            hb.setLoad1(Double.parseDouble(last[0])).setLoad5(Double.parseDouble(last[1]))
                    .setLoad15(Double.parseDouble(last[2]));
        } catch (IOException | RuntimeException ignored) {
            // no load figures
        }
        try {
            FileStore fs = Files.getFileStore(Path.of("/"));
            hb.setDiskTotalBytes(fs.getTotalSpace()).setDiskFreeBytes(fs.getUsableSpace());
        } catch (IOException ignored) {
            // no disk figures
        }
        String oom = schluesselWerte(Path.of("/proc/vmstat"), " ").get("oom_kill");
        if (oom != null) hb.setOomKills(Long.parseLong(oom.trim()));
        cpu(hb);
        return hb.build();
    }

    /** CPU-Zähler der letzten Probe (user nice system idle iowait irq softirq steal); anfangs 0, die erste Probe gilt seit dem Systemstart. */
    private static long[] cpuVorher = new long[8];

    /** Anteile busy, iowait und steal seit dem letzten Heartbeat, aus der Zeile "cpu" von /proc/stat. */
    private static synchronized void cpu(Heartbeat.Builder hb) {
        try {
            String[] t = Files.readAllLines(Path.of("/proc/stat")).get(0).trim().split("\\s+");
            long[] jetzt = new long[8];
            long gesamt = 0;
            for (int i = 0; i < 8 && i + 1 < t.length; i++) {
                jetzt[i] = Long.parseLong(t[i + 1]);
                gesamt += jetzt[i] - cpuVorher[i];
            }
            if (gesamt > 0) {
                double idle = jetzt[3] - cpuVorher[3];
                double iowait = jetzt[4] - cpuVorher[4];
                hb.setCpuBusyRatio((gesamt - idle - iowait) / gesamt).setCpuIowaitRatio(iowait / gesamt)
                        .setCpuStealRatio((double) (jetzt[7] - cpuVorher[7]) / gesamt);
            }
            cpuVorher = jetzt;
        } catch (IOException | RuntimeException ignored) {
            // no CPU figures
        }
    }

    private static String architektur() {
        String a = System.getProperty("os.arch", "");
        return switch (a) {
            case "amd64" -> "x86_64";
            case "arm64" -> "aarch64";
            default -> a;
        };
    }

    private static String dateisystem() {
        Path www = Files.isDirectory(Path.of("/var/www")) ? Path.of("/var/www") : Path.of("/");
        try {
            return Files.getFileStore(www).type();
        } catch (IOException e) {
            return "";
        }
    }

    /** Ein Wert aus /proc/meminfo in Bytes (dort in kB), 0 wenn unbekannt. */
    private static long meminfo(String name) {
        String v = schluesselWerte(Path.of("/proc/meminfo"), ":").get(name);
        if (v == null) return 0;
        try {
            return Long.parseLong(v.trim().split("\\s+")[0]) * 1024;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> schluesselWerte(Path datei, String trenner) {
        Map<String, String> m = new HashMap<>();
        List<String> zeilen;
        try {
            zeilen = Files.readAllLines(datei);
        } catch (IOException e) {
            return m;
        }
        for (String z : zeilen) {
            int i = z.indexOf(trenner);
            if (i > 0) m.put(z.substring(0, i).trim(), z.substring(i + trenner.length()));
        }
        return m;
    }

    private static String ohneAnfuehrung(String s) {
        return s.trim().replaceAll("^\"|\"$", "");
    }
}
