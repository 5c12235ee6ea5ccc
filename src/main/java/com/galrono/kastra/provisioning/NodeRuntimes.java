/*
 * Reads the runtimes a node reported in its facts (Server.facts, JSON written by AgentMeldungen:
 * runtimes[] with type and version) and lists the versions of one runtime type as "major.minor",
 * sorted and without duplicates. Unreadable or missing facts give an empty list.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.Server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Die auf einem Node installierten Laufzeiten, wie der Agent sie meldet. */
public final class NodeRuntimes {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern FASSUNG = Pattern.compile("^(\\d+)\\.(\\d+)");

    private NodeRuntimes() {
    }

    /** Die Fassungen einer Laufzeit (etwa RUNTIME_PHP) aufsteigend, z. B. ["8.2", "8.3"]. */
    public static List<String> versionen(Server server, String typ) {
        if (server == null || server.getFacts() == null || typ == null) {
            return List.of();
        }
        Set<String> out = new LinkedHashSet<>();
        try {
            for (JsonNode r : JSON.readTree(server.getFacts()).path("runtimes")) {
                if (!typ.equalsIgnoreCase(r.path("type").asText(""))) {
                    continue;
                }
                // Verglichen und angezeigt wird nur Haupt- und Nebenfassung ("8.3.6" -> "8.3").
                Matcher m = FASSUNG.matcher(r.path("version").asText("").trim());
                if (m.find()) {
                    out.add(m.group(1) + "." + m.group(2));
                }
            }
        } catch (Exception e) {
            return List.of();
        }
        List<String> liste = new ArrayList<>(out);
        liste.sort(Comparator.comparingInt((String v) -> Integer.parseInt(v.substring(0, v.indexOf('.'))))
                .thenComparingInt(v -> Integer.parseInt(v.substring(v.indexOf('.') + 1))));
        return liste;
    }
}
