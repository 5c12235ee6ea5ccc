/*
 * Stand-in for the DNS resolver that the panel's DNS check asks (kastra.dns.pruef-resolver): a
 * small DNS server on 127.0.0.1 (UDP and TCP) that answers from a zone file instead of the
 * internet. The file is BIND-like: $ORIGIN (each one names a zone this server knows) and $TTL,
 * then "name [ttl] [IN] type data" lines ("@" and names without a final dot are relative to the
 * origin, ";" starts a comment, a line starting with blanks keeps the previous name). Types: A,
 * AAAA, NS, CNAME, PTR, MX, TXT, SRV, SOA, CAA. A name with records gets them (a CNAME is followed
 * inside the file); a name in a zone without records of the type gets an empty answer, an unknown
 * name in a zone NXDOMAIN, a name outside every zone REFUSED. The file is read again when it
 * changes, so a run can edit it while the server runs.
 *
 * Run (no build step; Java 17 or later):
 *     java stubs/dns/Zonenauskunft.java --zone stubs/dns/beispiel.zone [--port 5353]
 * --port 0 picks a free port. The first output line is "Zonenauskunft bereit auf 127.0.0.1:<port>";
 * point the panel at it with --kastra.dns.pruef-resolver=127.0.0.1:<port>.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Beantwortet DNS-Anfragen aus einer Zonendatei. */
public class Zonenauskunft {

    private static final Map<String, Integer> TYPEN = Map.of("A", 1, "NS", 2, "CNAME", 5, "SOA", 6,
            "PTR", 12, "MX", 15, "TXT", 16, "AAAA", 28, "SRV", 33, "CAA", 257);

    /** Ein Eintrag der Zonendatei, Daten schon in Wire-Form. */
    record Eintrag(String name, int typ, int ttl, byte[] daten, String ziel) {
    }

    /** Der gelesene Stand der Datei. */
    record Zonen(Set<String> ursprung, List<Eintrag> eintraege) {
    }

    private final Path datei;
    private long gelesen = -1;
    private Zonen zonen;

    Zonenauskunft(Path datei) {
        this.datei = datei;
    }

    public static void main(String[] args) throws Exception {
        Path zone = null;
        int port = 5353;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--zone" -> zone = Path.of(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unbekannte Option " + args[i]);
            }
        }
        if (zone == null) {
            System.err.println("Aufruf: java Zonenauskunft.java --zone DATEI [--port 5353]");
            System.exit(2);
        }
        Zonenauskunft auskunft = new Zonenauskunft(zone);
        Zonen z = auskunft.stand();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, port));
        ServerSocket tcp = new ServerSocket(udp.getLocalPort(), 16, lo);
        System.out.println("Zonenauskunft bereit auf 127.0.0.1:" + udp.getLocalPort() + ", Zonen: "
                + String.join(" ", z.ursprung()));
        System.out.flush();
        Thread t = new Thread(() -> auskunft.tcp(tcp), "tcp");
        t.setDaemon(true);
        t.start();
        byte[] puffer = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(puffer, puffer.length);
            udp.receive(p);
            try {
                byte[] antwort = auskunft.antwort(java.util.Arrays.copyOf(p.getData(), p.getLength()), 512);
                udp.send(new DatagramPacket(antwort, antwort.length, p.getSocketAddress()));
            } catch (RuntimeException e) {
                System.err.println("Anfrage nicht lesbar: " + e);
            }
        }
    }

    private void tcp(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream aus = new DataOutputStream(s.getOutputStream());
                byte[] frage = new byte[in.readUnsignedShort()];
                in.readFully(frage);
                byte[] antwort = antwort(frage, 65535);
                aus.writeShort(antwort.length);
                aus.write(antwort);
                aus.flush();
            } catch (IOException | RuntimeException e) {
                System.err.println("TCP-Anfrage gescheitert: " + e);
            }
        }
    }

    /** Die Antwort auf eine Anfrage; länger als {@code max} Bytes wird sie gekürzt (TC). */
    synchronized byte[] antwort(byte[] frage, int max) {
        Zonen z;
        try {
            z = stand();
        } catch (IOException e) {
            z = zonen;
        }
        int pos = 12;
        StringBuilder name = new StringBuilder();
        while (frage[pos] != 0) {
            int len = frage[pos] & 0xff;
            name.append(new String(frage, pos + 1, len, StandardCharsets.US_ASCII)).append('.');
            pos += len + 1;
        }
        pos++;
        int qtyp = ((frage[pos] & 0xff) << 8) | (frage[pos + 1] & 0xff);
        byte[] frageteil = java.util.Arrays.copyOfRange(frage, 12, pos + 4);
        String qname = name.length() == 0 ? "." : name.toString().toLowerCase(Locale.ROOT);

        List<Eintrag> antworten = new ArrayList<>();
        int rcode = 0;
        if (z.ursprung().stream().noneMatch(u -> qname.equals(u) || qname.endsWith("." + u))) {
            rcode = 5;                                           // REFUSED: keine eigene Zone
        } else {
            String aktuell = qname;
            for (int tiefe = 0; tiefe < 8; tiefe++) {
                String n = aktuell;
                List<Eintrag> cname = z.eintraege().stream().filter(e -> e.name().equals(n) && e.typ() == 5).toList();
                if (!cname.isEmpty() && qtyp != 5) {
                    antworten.addAll(cname);
                    aktuell = cname.get(0).ziel();
                    continue;
                }
                z.eintraege().stream().filter(e -> e.name().equals(n) && e.typ() == qtyp).forEach(antworten::add);
                break;
            }
            boolean bekannt = z.eintraege().stream()
                    .anyMatch(e -> e.name().equals(qname) || e.name().endsWith("." + qname));
            if (!bekannt) rcode = 3;                             // NXDOMAIN
        }

        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        aus.write(frage[0]);
        aus.write(frage[1]);
        int flags = 0x8000 | 0x0400 | (frage[2] & 0x01) << 8 | 0x0080 | rcode;   // QR, AA, RD, RA
        kurz(aus, flags);
        kurz(aus, 1);
        kurz(aus, antworten.size());
        kurz(aus, 0);
        kurz(aus, 0);
        aus.writeBytes(frageteil);
        for (Eintrag e : antworten) {
            aus.writeBytes(name(e.name()));
            kurz(aus, e.typ());
            kurz(aus, 1);
            kurz(aus, e.ttl() >>> 16);
            kurz(aus, e.ttl() & 0xffff);
            kurz(aus, e.daten().length);
            aus.writeBytes(e.daten());
        }
        byte[] fertig = aus.toByteArray();
        if (fertig.length <= max) return fertig;
        // Too long for UDP: header and question only, with TC set, so the client asks over TCP.
        ByteArrayOutputStream kurz = new ByteArrayOutputStream();
        kurz.writeBytes(java.util.Arrays.copyOf(fertig, 12));
        kurz.writeBytes(frageteil);
        byte[] k = kurz.toByteArray();
        k[2] |= 0x02;
        k[6] = 0;
        k[7] = 0;
        return k;
    }

    /** Liest die Datei, wenn sie sich seit dem letzten Lesen geändert hat. */
    private Zonen stand() throws IOException {
        long mtime = Files.getLastModifiedTime(datei).toMillis();
        if (zonen == null || mtime != gelesen) {
            zonen = lesen(Files.readAllLines(datei, StandardCharsets.UTF_8));
            gelesen = mtime;
        }
        return zonen;
    }

    static Zonen lesen(List<String> zeilen) {
        Set<String> ursprung = new LinkedHashSet<>();
        List<Eintrag> eintraege = new ArrayList<>();
        String origin = ".";
        int standardTtl = 3600;
        String vorher = null;
        int nr = 0;
        for (String zeile : zeilen) {
            nr++;
            List<String> w = woerter(zeile);
            if (w.isEmpty()) continue;
            try {
                if (w.get(0).equalsIgnoreCase("$ORIGIN")) {
                    origin = absolut(w.get(1), ".");
                    ursprung.add(origin);
                    continue;
                }
                if (w.get(0).equalsIgnoreCase("$TTL")) {
                    standardTtl = Integer.parseInt(w.get(1));
                    continue;
                }
                int i = 0;
                String name;
                if (Character.isWhitespace(zeile.charAt(0))) {
                    if (vorher == null) throw new IllegalArgumentException("kein Name");
                    name = vorher;
                } else {
                    name = absolut(w.get(i++), origin);
                }
                vorher = name;
                int ttl = standardTtl;
                if (w.get(i).matches("\\d+")) ttl = Integer.parseInt(w.get(i++));
                if (w.get(i).equalsIgnoreCase("IN")) i++;
                String typ = w.get(i++).toUpperCase(Locale.ROOT);
                Integer code = TYPEN.get(typ);
                if (code == null) throw new IllegalArgumentException("Typ " + typ + " wird nicht unterstützt");
                List<String> d = w.subList(i, w.size());
                String ziel = typ.equals("CNAME") ? absolut(d.get(0), origin) : null;
                eintraege.add(new Eintrag(name, code, ttl, daten(typ, d, origin), ziel));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Zonendatei, Zeile " + nr + ": " + e.getMessage(), e);
            }
        }
        return new Zonen(ursprung, eintraege);
    }

    /** Die Daten eines Eintrags in Wire-Form. */
    private static byte[] daten(String typ, List<String> d, String origin) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            switch (typ) {
                case "A", "AAAA" -> o.writeBytes(InetAddress.getByName(d.get(0)).getAddress());
                case "NS", "CNAME", "PTR" -> o.writeBytes(name(absolut(d.get(0), origin)));
                case "MX" -> {
                    kurz(o, Integer.parseInt(d.get(0)));
                    o.writeBytes(name(absolut(d.get(1), origin)));
                }
                case "SRV" -> {
                    for (int k = 0; k < 3; k++) kurz(o, Integer.parseInt(d.get(k)));
                    o.writeBytes(name(absolut(d.get(3), origin)));
                }
                case "SOA" -> {
                    o.writeBytes(name(absolut(d.get(0), origin)));
                    o.writeBytes(name(absolut(d.get(1), origin)));
                    for (int k = 2; k < 7; k++) {
                        long v = Long.parseLong(d.get(k));
                        kurz(o, (int) (v >>> 16));
                        kurz(o, (int) (v & 0xffff));
                    }
                }
                case "TXT" -> {
                    for (String s : d) {
                        byte[] b = ohneAnfuehrung(s).getBytes(StandardCharsets.UTF_8);
                        for (int k = 0; k < b.length || k == 0; k += 255) {
                            int n = Math.min(255, b.length - k);
                            o.write(n);
                            o.write(b, k, n);
                        }
                    }
                }
                case "CAA" -> {
                    o.write(Integer.parseInt(d.get(0)));
                    byte[] tag = d.get(1).getBytes(StandardCharsets.US_ASCII);
                    o.write(tag.length);
                    o.writeBytes(tag);
                    o.writeBytes(ohneAnfuehrung(d.get(2)).getBytes(StandardCharsets.UTF_8));
                }
                default -> throw new IllegalArgumentException(typ);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return o.toByteArray();
    }

    /** Zerlegt eine Zeile in Wörter; Anführungen halten zusammen, ";" außerhalb beginnt einen Kommentar. */
    static List<String> woerter(String zeile) {
        List<String> out = new ArrayList<>();
        StringBuilder w = null;
        boolean drin = false;
        for (int i = 0; i < zeile.length(); i++) {
            char c = zeile.charAt(i);
            if (!drin && c == ';') break;
            if (!drin && Character.isWhitespace(c)) {
                if (w != null) out.add(w.toString());
                w = null;
                continue;
            }
            if (w == null) w = new StringBuilder();
            if (drin && c == '\\' && i + 1 < zeile.length()) {
                w.append(c).append(zeile.charAt(++i));
                continue;
            }
            if (c == '"') drin = !drin;
            w.append(c);
        }
        if (w != null) out.add(w.toString());
        return out;
    }

    private static String ohneAnfuehrung(String s) {
        if (!s.startsWith("\"")) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) c = s.charAt(++i);
            b.append(c);
        }
        return b.toString();
    }

    private static String absolut(String n, String origin) {
        String v = n.toLowerCase(Locale.ROOT);
        if (v.equals("@")) return origin;
        if (v.endsWith(".")) return v;
        return origin.equals(".") ? v + "." : v + "." + origin;
    }

    /** Ein Name in Wire-Form, ohne Kompression. */
    private static byte[] name(String n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String teil : n.split("\\.")) {
            if (teil.isEmpty()) continue;
            byte[] b = teil.getBytes(StandardCharsets.US_ASCII);
            o.write(b.length);
            o.writeBytes(b);
        }
        o.write(0);
        return o.toByteArray();
    }

    private static void kurz(ByteArrayOutputStream o, int v) {
        o.write((v >>> 8) & 0xff);
        o.write(v & 0xff);
    }
}
