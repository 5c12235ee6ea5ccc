/*
 * Stand-in for the Kastra node agent: the last applied NodeState. Where a real agent writes config
 * files, the stand-in splits the state into sections, one JSON file each under <state-dir>/applied:
 * every element of a repeated message field (subscriptions/<name>.json, ...), every set message
 * field (firewall.json, mail.json, ...) and node.json for the scalar rest. An ApplyState is compared
 * section by section with the files under applied/ (so files changed, deleted or added there by hand
 * are put right, as a real agent rewrites its managed files): changed and removed files give
 * written_paths, removed_paths and a line diff; the generation number alone is no change. The drift
 * check compares those files with the applied state. A dry run only compares.
 * A real apply writes the files and the whole state as JSON to <state-dir>/state.json, which is read
 * back on start so the applied generation survives a restart.
 */
package com.galrono.kastra.agentstub;

import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.NodeState;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Der zuletzt angewandte Soll-Zustand und der Vergleich mit einem neuen. */
final class Zustand {

    /** Felder, die ein Element eines wiederholten Abschnitts benennen, in dieser Reihenfolge. */
    private static final List<String> NAMENSFELDER =
            List.of("hostname", "name", "domain", "zone", "username", "address", "path", "id");

    private static final JsonFormat.Printer JSON = JsonFormat.printer();

    private final Path stateDir;
    private final Path ablage;
    private NodeState aktuell;

    Zustand(Path stateDir) throws IOException {
        this.stateDir = stateDir;
        this.ablage = stateDir.resolve("applied");
        Path datei = stateDir.resolve("state.json");
        if (Files.exists(datei)) {
            NodeState.Builder b = NodeState.newBuilder();
            JsonFormat.parser().ignoringUnknownFields().merge(Files.readString(datei), b);
            aktuell = b.build();
        }
    }

    /** Das Zustandsverzeichnis; Befehle legen darunter ihre eigenen Ablagen an. */
    Path stateDir() {
        return stateDir;
    }

    synchronized long generation() {
        return aktuell == null ? 0 : aktuell.getGeneration();
    }

    synchronized NodeState aktuell() {
        return aktuell;
    }

    /**
     * Vergleicht den neuen Zustand mit den Dateien unter applied/ (wie ein echter Agent mit seinen
     * Konfigurationsdateien, so werden auch Änderungen von Hand überschrieben) und übernimmt ihn,
     * außer im Probelauf.
     */
    synchronized ApplyResult anwenden(NodeState neu, boolean probelauf) throws IOException {
        Map<String, String> alt = abgelegt();
        Map<String, String> soll = abschnitte(neu);
        List<String> geschrieben = new ArrayList<>();
        List<String> entfernt = new ArrayList<>();
        StringBuilder diff = new StringBuilder();
        for (Map.Entry<String, String> e : soll.entrySet()) {
            String vorher = alt.get(e.getKey());
            if (!e.getValue().equals(vorher)) {
                geschrieben.add(datei(e.getKey()).toString());
                diff.append(Unterschied.zeilen(e.getKey() + ".json", vorher, e.getValue()));
            }
        }
        for (Map.Entry<String, String> e : alt.entrySet()) {
            if (!soll.containsKey(e.getKey())) {
                entfernt.add(datei(e.getKey()).toString());
                diff.append(Unterschied.zeilen(e.getKey() + ".json", e.getValue(), null));
            }
        }
        if (!probelauf) {
            for (Map.Entry<String, String> e : soll.entrySet()) {
                if (geschrieben.contains(datei(e.getKey()).toString())) schreiben(datei(e.getKey()), e.getValue());
            }
            for (String p : entfernt) Files.deleteIfExists(Path.of(p));
            schreiben(stateDir.resolve("state.json"), JSON.print(neu) + "\n");
            aktuell = neu;
        }
        return ApplyResult.newBuilder()
                .setChanged(!geschrieben.isEmpty() || !entfernt.isEmpty())
                .setDiff(diff.toString())
                .addAllWrittenPaths(geschrieben)
                .addAllRemovedPaths(entfernt)
                .build();
    }

    /** Die Abschnittsdateien unter applied/: Name ohne .json auf Inhalt. */
    private Map<String, String> abgelegt() throws IOException {
        Map<String, String> m = new TreeMap<>();
        for (Path p : Befehle.dateienUnter(ablage)) {
            String name = ablage.relativize(p).toString();
            if (name.endsWith(".json")) m.put(name.substring(0, name.length() - 5), Files.readString(p));
        }
        return m;
    }

    /** Wo die Dateien unter applied/ vom angewandten Zustand abweichen: geändert, fehlend, nicht verwaltet. */
    synchronized List<DriftItem> abweichungen() throws Exception {
        Map<String, String> soll = abschnitte(aktuell);
        Map<String, String> ist = abgelegt();
        List<DriftItem> items = new ArrayList<>();
        for (Map.Entry<String, String> e : soll.entrySet()) {
            DriftItem.Builder i = DriftItem.newBuilder().setPath(datei(e.getKey()).toString())
                    .setExpectedSha256(Befehle.sha256(e.getValue().getBytes(StandardCharsets.UTF_8)));
            String da = ist.get(e.getKey());
            if (da == null) {
                items.add(i.setMissing(true).setDiff(Unterschied.zeilen(e.getKey() + ".json", e.getValue(), null)).build());
            } else if (!da.equals(e.getValue())) {
                items.add(i.setActualSha256(Befehle.sha256(da.getBytes(StandardCharsets.UTF_8)))
                        .setDiff(Unterschied.zeilen(e.getKey() + ".json", e.getValue(), da)).build());
            }
        }
        for (Map.Entry<String, String> e : ist.entrySet()) {
            if (soll.containsKey(e.getKey())) continue;
            items.add(DriftItem.newBuilder().setPath(datei(e.getKey()).toString()).setUnmanaged(true)
                    .setActualSha256(Befehle.sha256(e.getValue().getBytes(StandardCharsets.UTF_8))).build());
        }
        return items;
    }

    private Path datei(String abschnitt) {
        return ablage.resolve(abschnitt + ".json").toAbsolutePath();
    }

    /** Der Zustand in Abschnitte zerlegt: relativer Dateiname ohne .json auf JSON-Text. */
    static Map<String, String> abschnitte(NodeState s) throws InvalidProtocolBufferException {
        Map<String, String> m = new TreeMap<>();
        if (s == null) return m;
        NodeState.Builder rest = s.toBuilder().clearGeneration();
        for (FieldDescriptor f : NodeState.getDescriptor().getFields()) {
            if (f.getJavaType() != FieldDescriptor.JavaType.MESSAGE || f.isMapField()) continue;
            if (f.isRepeated()) {
                for (int i = 0; i < s.getRepeatedFieldCount(f); i++) {
                    Message e = (Message) s.getRepeatedField(f, i);
                    String pfad = f.getName() + "/" + name(e, i);
                    if (m.containsKey(pfad)) pfad += "-" + i;
                    m.put(pfad, JSON.print(e) + "\n");
                }
            } else if (s.hasField(f)) {
                m.put(f.getName(), JSON.print((Message) s.getField(f)) + "\n");
            }
            rest.clearField(f);
        }
        m.put("node", JSON.print(rest.build()) + "\n");
        return m;
    }

    private static String name(Message e, int index) {
        for (String feld : NAMENSFELDER) {
            FieldDescriptor f = e.getDescriptorForType().findFieldByName(feld);
            if (f == null || f.isRepeated() || f.getJavaType() == FieldDescriptor.JavaType.MESSAGE) continue;
            String wert = String.valueOf(e.getField(f));
            if (!wert.isEmpty() && !wert.equals("0")) return wert.replaceAll("[^A-Za-z0-9._@-]", "_");
        }
        return String.valueOf(index);
    }

    private static void schreiben(Path ziel, String inhalt) throws IOException {
        Files.createDirectories(ziel.getParent());
        Path tmp = ziel.resolveSibling(ziel.getFileName() + ".tmp");
        Files.writeString(tmp, inhalt);
        Files.move(tmp, ziel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
