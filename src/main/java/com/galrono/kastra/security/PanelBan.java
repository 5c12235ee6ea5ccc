/*
 * Counts failed panel logins per client address in a sliding window; once an address reaches five
 * within fifteen minutes, it asks FirewallController to ban that address on every stored server.
 * Each address owns a deque of attempt times in a concurrent map. The deque is locked while it is
 * changed or read, because several login threads may share it. SicherheitEreignisse is told about
 * each attempt and about each ban that took effect, and failures there are only logged. When the
 * map grows past its limit, aufraeumen drops stale addresses first and then the oldest ones.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.api.FirewallController;
import com.galrono.kastra.bericht.SicherheitEreignisse;
import com.galrono.kastra.domain.FirewallSource;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Zaehlt fehlgeschlagene Anmeldungen am Panel je Adresse und sperrt eine Adresse auf allen Nodes,
 * sobald sie innerhalb des Fensters die Schwelle erreicht.
 */
@Service
public class PanelBan {

    private static final Logger log = LoggerFactory.getLogger(PanelBan.class);

    /** So viele Anmeldefehler ... */
    private static final int SCHWELLE = 5;
    /** ... in diesem Fenster fuehren zur Sperre. */
    private static final Duration FENSTER = Duration.ofMinutes(15);
    /** Hoechstzahl gemerkter Adressen, ab der aufgeraeumt wird. */
    private static final int MAX_ADRESSEN = 10_000;

    /**
     * Keys are client addresses, and each deque holds attempt times oldest first, since new times
     * are only added at the end.
     */
    private final Map<String, Deque<Instant>> versuche = new ConcurrentHashMap<>();
    private final FirewallController firewall;
    private final ServerRepository servers;
    private final SicherheitEreignisse sicherheit;

    public PanelBan(FirewallController firewall, ServerRepository servers,
                    SicherheitEreignisse sicherheit) {
        this.firewall = firewall;
        this.servers = servers;
        this.sicherheit = sicherheit;
    }

    /** Vermerkt einen gescheiterten Anmeldeversuch und sperrt, wenn die Schwelle im Fenster erreicht ist. */
    public void fehlversuch(HttpServletRequest request, String username) {
        String adresse = ClientAdresse.von(request);
        if (adresse == null || adresse.isBlank()) {
            return;
        }

        // Ein Fehler beim Vermerken fuer die Berichte darf das Zaehlen nicht verhindern.
        try {
            sicherheit.panelVersuch(adresse, username);
        } catch (RuntimeException e) {
            log.warn("Anmeldeversuch von {} nicht fuer die Berichte vermerkt: {}", adresse, e.toString());
        }

        Instant jetzt = Instant.now();
        Deque<Instant> fenster = versuche.computeIfAbsent(adresse, k -> new ArrayDeque<>());
        int anzahl;
        synchronized (fenster) {
            fenster.addLast(jetzt);
            Iterator<Instant> it = fenster.iterator();
            // Only leading entries older than the window are removed, and the new entry itself
            // never is. Example: attempts at minutes 0, 4, 8 and 12 plus one at 14 keep all five
            // and reach the threshold, while a fifth attempt at minute 16 drops the one at 0 and
            // counts four.
            while (it.hasNext() && it.next().isBefore(jetzt.minus(FENSTER))) {
                it.remove();
            }
            anzahl = fenster.size();
        }

        // The size check runs after the deque lock is released, so cleanup, which locks each deque
        // in turn, does not run while this one is held.
        if (versuche.size() > MAX_ADRESSEN) {
            aufraeumen(jetzt);
        }

        if (anzahl < SCHWELLE) {
            return;
        }
        // Removing the entry restarts the count, so later failures open a new window instead of
        // triggering another ban at once.
        versuche.remove(adresse);

        String zeile = anzahl + " fehlgeschlagene Anmeldungen am Panel in " + FENSTER.toMinutes()
                + " Minuten, zuletzt für den Benutzernamen \"" + (username == null ? "" : username) + "\"";

        // Auf jedem Node einzeln sperren.
        int gesperrt = 0;
        // Stays null when no ban returns an expiry; otherwise it holds the value from the last
        // server that returned one.
        Integer dauer = null;
        for (Server server : servers.findAll()) {
            try {
                FirewallSource quelle = firewall.banAutomatically(
                        server.getId(), adresse, "panel", "Panel-Anmeldung fehlgeschlagen", zeile);
                // Restdauer der Sperre in Minuten fuer den Bericht, mindestens eine Minute.
                if (quelle != null && quelle.getExpiresAt() != null) {
                    // toMinutes truncates, so one is added: an expiry 29 min 30 s away gives 29 +
                    // 1 = 30, and an expiry already past gives a value below one that is raised to
                    // 1.
                    dauer = (int) Math.max(1, Duration.between(Instant.now(), quelle.getExpiresAt())
                            .toMinutes() + 1);
                }
                // A server counts as banned whenever the call returns without throwing, even when
                // it returns null.
                gesperrt++;
            } catch (RuntimeException e) {
                log.warn("Sperre fuer {} auf Node {} fehlgeschlagen: {}",
                        adresse, server.getId(), e.getMessage());
            }
        }
        // The ban is reported only when at least one server accepted it.
        if (gesperrt > 0) {
            try {
                sicherheit.panelGesperrt(adresse, dauer);
            } catch (RuntimeException e) {
                log.warn("Sperre von {} nicht fuer die Berichte vermerkt: {}", adresse, e.toString());
            }
        }
        if (gesperrt == 0) {
            log.error("Adresse {} konnte auf keinem Node gesperrt werden. Der Schutz gegen wiederholte "
                    + "Anmeldeversuche greift nicht.", adresse);
        }
    }

    /**
     * Haelt die Liste klein. Entfernt Adressen, deren letzter Versuch das Fenster verlassen hat. Sind es
     * danach immer noch zu viele, werden die aeltesten verworfen, bis die Haelfte der Hoechstzahl bleibt.
     */
    private void aufraeumen(Instant jetzt) {
        Instant grenze = jetzt.minus(FENSTER);
        versuche.entrySet().removeIf(e -> {
            Deque<Instant> d = e.getValue();
            synchronized (d) {
                // An address is dropped when its newest attempt lies outside the window, because
                // every older one does too.
                return d.isEmpty() || d.peekLast().isBefore(grenze);
            }
        });
        if (versuche.size() <= MAX_ADRESSEN) {
            return;
        }
        // Sorted by newest attempt, with empty deques first as EPOCH, the oldest are removed until
        // half the limit remains: with 12,000 left, 12,000 - 5,000 = 7,000 go. The keys are
        // collected into a list first, so the map is not changed while the stream still reads it.
        versuche.entrySet().stream()
                .sorted(Comparator.comparing(e -> {
                    Deque<Instant> d = e.getValue();
                    synchronized (d) {
                        return d.isEmpty() ? Instant.EPOCH : d.peekLast();
                    }
                }))
                .limit(versuche.size() - MAX_ADRESSEN / 2L)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(versuche::remove);
        log.warn("Mehr als {} Adressen mit Fehlversuchen: die aeltesten wurden verworfen. Das sieht nach "
                + "einem verteilten Rateversuch aus.", MAX_ADRESSEN);
    }
}
