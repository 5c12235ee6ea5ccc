/*
 * Leadership for timed jobs. The panel runs as a single instance, so this instance always leads.
 * Its id is a fresh UUID per start: work stamped with the id of an earlier start (a malware scan,
 * for example) belongs to a process that is gone and counts as orphaned.
 */
package com.galrono.kastra.cluster;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Führung unter den Panel-Instanzen; mit einer einzigen Instanz führt diese.
 */
@Component
public class Leadership {

    private final String instanceId = UUID.randomUUID().toString();

    /** Eine lebende Panel-Instanz. */
    public record Instanz(String id) {
        public String getId() {
            return id;
        }
    }

    /** Ob diese Instanz die zeitgesteuerten Aufgaben ausführt. */
    public boolean istFuehrung() {
        return true;
    }

    /** Kennung dieser Instanz für diesen Lauf. */
    public String instanceId() {
        return instanceId;
    }

    /** Die lebenden Instanzen: nur diese. */
    public List<Instanz> lebende() {
        return List.of(new Instanz(instanceId));
    }
}
