/*
 * Finds the failed restore tests that no later finished run of the same subscription has
 * superseded. offene walks a history that must be ordered newest first and lets the first finished
 * run per subscription decide.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.RestoreTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wo steht die Serie der Probeläufe einer Subscription?
 *
 * Der Stand ergibt sich aus der Historie der Probeläufe.
 *
 * Ein offener Befund ist ein FEHLGESCHLAGENER Lauf, nach dem es keinen
 * neueren abgeschlossenen Lauf derselben Subscription gibt. Laufende Läufe
 * und Läufe ohne Subscription zählen nicht.
 */
public final class ProbelaufStand {

    private ProbelaufStand() {
    }

    /**
     * Die Befunde, zu denen es keinen neueren abgeschlossenen Lauf gab.
     *
     * @param juengsteZuerst die Läufe, jüngster zuerst
     */
    public static List<RestoreTest> offene(List<RestoreTest> juengsteZuerst) {
        // Holds the subscriptions whose newest finished run has already been seen.
        Set<Long> entschieden = new HashSet<>();
        List<RestoreTest> offen = new ArrayList<>();
        for (RestoreTest t : juengsteZuerst) {
            // Running runs are skipped without claiming their subscription, so a newer run that is
            // still running does not close an older failure.
            if (t.getSubscription() == null || "RUNNING".equals(t.getStatus())) {
                continue;
            }
            if (!entschieden.add(t.getSubscription().getId())) {
                continue;            // nur der jüngste abgeschlossene Lauf je Subscription zählt
            }
            // Example: for one subscription, newest first, the runs SUCCESS and FAILED leave
            // nothing open, because the success claims the subscription. The runs FAILED and
            // SUCCESS return the failure. The result keeps the input order.
            if ("FAILED".equals(t.getStatus())) {
                offen.add(t);
            }
        }
        return offen;
    }
}
