/*
 * Closes antivirus scans whose result will no longer arrive, and only when this instance holds
 * leadership. The check runs once when the application is ready and then every minute, the first
 * scheduled run after one minute. The closing itself is done by
 * AntivirusService.verwaisteAbschliessen, while grund holds the decision rule and returns one of
 * the two texts.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.cluster.Leadership;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Schliesst Suchlaeufe ab, deren Ergebnis nicht mehr ankommen wird, sofern
 * diese Instanz die Fuehrung hat.
 */
@Component
public class SuchlaufAufsicht {

    private static final Logger log = LoggerFactory.getLogger(SuchlaufAufsicht.class);

    /** Zuschlag auf die Frist eines Suchlaufs, bevor er als ohne Ergebnis gilt. */
    static final Duration RESERVE = Duration.ofMinutes(15);

    static final String NEUSTART =
            "Die Control Plane wurde neu gestartet, während dieser Suchlauf lief. Sein Ergebnis ist nicht"
            + " angekommen. Hat er etwas in die Quarantäne verschoben, trägt der Abgleich mit der"
            + " Quarantäne des Nodes es in die Liste der Funde nach: gleich nach diesem Abschluss und"
            + " danach stündlich, solange der Node noch sucht.";

    static final String OHNE_ERGEBNIS =
            "Der Suchlauf hat in seiner Frist kein Ergebnis geliefert und wurde hier abgeschlossen. Ob"
            + " der Node ihn zu Ende geführt hat, ist nicht bekannt. Was er in die Quarantäne verschoben"
            + " hat, trägt der Abgleich mit der Quarantäne des Nodes in die Liste der Funde nach.";

    private final AntivirusService antivirus;
    private final Leadership leadership;

    public SuchlaufAufsicht(AntivirusService antivirus, Leadership leadership) {
        this.antivirus = antivirus;
        this.leadership = leadership;
    }

    /** Warum ein Suchlauf keine Erwartung mehr weckt, oder {@code null}. */
    static String grund(Instant begonnen, String instanz, Set<String> lebende,
                        Instant jetzt, Duration frist) {
        // A vanished instance wins over the deadline, so a scan from a restarted instance always
        // gets NEUSTART.
        if (instanz != null && !lebende.contains(instanz)) {
            return NEUSTART;
        }
        // Example: started 10:00 with a 30-minute deadline, it counts as without result only after
        // 10:45; a null start never times out.
        if (begonnen != null && begonnen.plus(frist).plus(RESERVE).isBefore(jetzt)) {
            return OHNE_ERGEBNIS;
        }
        return null;
    }

    /** Prueft gleich nach dem Start. */
    @EventListener(ApplicationReadyEvent.class)
    public void beimStart() {
        pruefen();
    }

    /** Prueft danach jede Minute erneut. */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    public void regelmaessig() {
        pruefen();
    }

    private void pruefen() {
        // Non-leading instances return at once, so only one instance closes scans.
        if (!leadership.istFuehrung()) {
            return;
        }
        try {
            int zahl = antivirus.verwaisteAbschliessen();
            if (zahl > 0) {
                log.info("{} Suchlaeufe ohne fuehrende Instanz als abgebrochen vermerkt", zahl);
            }
        } catch (RuntimeException e) {
            // A failure is only logged; the next run a minute later tries again.
            log.warn("Haengende Suchlaeufe nicht pruefbar: {}", e.getMessage());
        }
    }
}
