/*
 * Sends a Sieve script and its vacation settings to a node for checking and turns the outcome into
 * one of three results. The result is either nothing to report, a reason why the script stays
 * unchecked, or an exception when the node rejects the script. pruefen calls ApplyService.run with
 * the map from argumente and the 20-second limit. Only the code MAIL_SIEVE_UNGUELTIG is rethrown,
 * reworded by abgelehnt; every other KastraException is logged and mapped to a user-facing reason
 * by ungeprueft.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Prüft Sieve-Regeln auf dem Node.
 *
 * <p>Nur ein Skript, das der Node ausdrücklich ablehnt, führt zu einer Ausnahme. Ist der
 * Agent unerreichbar oder prüft er nicht, liefert {@link #pruefen} stattdessen den Grund,
 * warum das Skript ungeprüft bleibt.
 */
@Service
public class MailRegelPruefung {

    private static final Logger log = LoggerFactory.getLogger(MailRegelPruefung.class);

    /** Zeitlimit der Prüfung auf dem Node, in Sekunden. */
    static final int ZEITLIMIT_SEKUNDEN = 20;

    private final ApplyService apply;

    public MailRegelPruefung(ApplyService apply) {
        this.apply = apply;
    }

    /**
     * Prüft das Skript und sagt ehrlich, was herausgekommen ist.
     *
     * @return leer, wenn es nichts zu prüfen gab oder das Skript geprüft wurde und gilt —
     *     sonst der Grund, warum es nicht geprüft werden konnte
     * @throws KastraException mit {@code MAIL_SIEVE_UNGUELTIG}, wenn der Agent das Skript
     *     gelesen hat und es ablehnt. Das ist keine Störung, sondern eine Auskunft.
     */
    public Optional<String> pruefen(Long serverId, String adresse, String script,
                                    boolean abwesenheit, String betreff, String text) {
        // A blank or missing script needs no check, so the result is empty even when there is no
        // node.
        if (script == null || script.isBlank()) return Optional.empty();
        // This check comes after the blank case, so an empty script never reports a missing node.
        if (serverId == null) return Optional.of("es gibt keinen Node mit Mailserver");

        try {
            apply.run(serverId, CommandType.COMMAND_MAIL_SIEVE_PRUEFEN,
                    argumente(script, abwesenheit, betreff, text), ZEITLIMIT_SEKUNDEN);
            // Reaching this line means run returned without an exception, which counts as the
            // script being accepted.
            return Optional.empty();
        } catch (KastraException e) {
            // Rethrowing keeps a rejection fatal for the caller. Every other code falls through to
            // the unchecked path.
            if (e.code() == ErrorCode.MAIL_SIEVE_UNGUELTIG) throw abgelehnt(adresse, e);
            // Jeder andere Fehler: das Skript bleibt ungeprüft, abgelehnt wird es nicht.
            String grund = ungeprueft(e);
            // The unchecked outcome is logged together with the code because it is returned, not
            // thrown.
            log.info("Regeln von {} ungeprüft gespeichert: {} ({})", adresse, grund, e.code());
            return Optional.of(grund);
        }
    }

    /** Die Argumente für den Agenten; fehlender Betreff oder Text wird leer übergeben. */
    static Map<String, String> argumente(String script, boolean abwesenheit,
                                         String betreff, String text) {
        // Every value is a string. The flag becomes "true" or "false", and a null subject or text
        // becomes an empty string, so the map never holds null.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("script", script);
        args.put("abwesenheit", String.valueOf(abwesenheit));
        args.put("betreff", betreff == null ? "" : betreff);
        args.put("text", text == null ? "" : text);
        return args;
    }

    // ---------------------------------------------------------------------------------------
    // Formulierung für den Benutzer
    // ---------------------------------------------------------------------------------------

    /** Die Ablehnung für den Benutzer, mit Hinweis und Detail des Nodes. */
    static KastraException abgelehnt(String adresse, KastraException vomNode) {
        // Builds a new exception with the same code but a message that names the address. The hint
        // and detail are carried over from the node's exception.
        return KastraException.of(ErrorCode.MAIL_SIEVE_UNGUELTIG,
                        "Dovecot nimmt die Regeln von " + adresse
                                + " so nicht an. Es wurde nichts gespeichert; "
                                + "es gilt weiter der bisherige Stand.")
                .hint(vomNode.hint())
                .detail(vomNode.detail());
    }

    /** Warum die Regeln ungeprüft gespeichert wurden. */
    static String ungeprueft(KastraException e) {
        // Offline and timeout both count as unreachable, whatever the message says.
        if (e.code() == ErrorCode.AGENT_OFFLINE || e.code() == ErrorCode.AGENT_TIMEOUT) {
            return "der Node war nicht erreichbar";
        }
        String meldung = e.getMessage() == null ? "" : e.getMessage();
        // This case is chosen by the message text. A message containing "nicht unterstützt" means
        // the agent lacks the check; any other non-blank message is passed through unchanged.
        if (meldung.contains("nicht unterstützt")) {
            return "der Agent auf dem Node kennt die Prüfung noch nicht";
        }
        return meldung.isBlank() ? "der Node hat nicht geprüft" : meldung;
    }
}
