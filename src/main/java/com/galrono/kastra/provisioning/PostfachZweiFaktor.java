/*
 * Runs the second factor of mailboxes. It covers webmail login checks, short-lived page sessions,
 * TOTP setup and device moves, one-time recovery codes, app passwords, and the panel's mode switch
 * and reset. Every public entry runs its work in one programmatic transaction and returns any
 * notice mail from it; that mail is sent only afterwards. All code checks pass through pruefeCode,
 * which counts wrong codes per mailbox in process memory and locks after five within the window.
 * Setup takes two calls on one session: einrichtenBeginnen parks a draft secret in memory, and
 * einrichtenBestaetigen writes it only after a matching code.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.config.PanelAdresse;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.PostfachAppPasswort;
import com.galrono.kastra.domain.PostfachCode;
import com.galrono.kastra.domain.PostfachSchluessel;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.PostfachSelbstbedienung.Versand;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.PostfachAppPasswortRepository;
import com.galrono.kastra.repo.PostfachCodeRepository;
import com.galrono.kastra.repo.PostfachSchluesselRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.security.Minutenzaehler;
import com.galrono.kastra.security.TotpService;
import com.galrono.kastra.util.MailPassword;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Der zweite Faktor der Mailpostfächer.
 *
 * <p>Der Anbieter darf den zweiten Faktor im Panel nur zurücksetzen, nicht
 * selbst auf ein neues Gerät einrichten. Dafür braucht es das Postfach und sein
 * Passwort.</p>
 *
 * <p>Mailprogramme melden sich mit einem <em>App-Passwort</em> an.</p>
 *
 * <p>Die Anmeldung am Webmail prüft {@link #webmailPruefen}; das Feld
 * {@code ergebnis} nennt, wie es weitergeht:</p>
 * <ul>
 *   <li>{@code frei} die Anmeldung darf weiter</li>
 *   <li>{@code code} die Anmeldung braucht den zweiten Faktor</li>
 *   <li>{@code einrichten} der zweite Faktor ist Pflicht und fehlt; das Feld
 *       {@code sicherheit} nennt die Seite zum Einrichten</li>
 * </ul>
 *
 * <p>Der Dienst lädt alles, was er zeigt, innerhalb seiner Transaktion.</p>
 */
@Service
public class PostfachZweiFaktor {

    /** Höchstzahl der App-Passwörter je Postfach. */
    public static final int MAX_APP_PASSWOERTER = 10;

    /** Wiederherstellungscodes je Einrichtung. */
    static final int WIEDERHERSTELLUNGSCODES = 10;

    /** Wie lange die Seitensitzung gilt. */
    static final Duration SITZUNG_GUELTIG = Duration.ofMinutes(15);

    /** Anmeldungen an der Seite je Minute und Quelle. */
    static final int ANMELDUNGEN_JE_MINUTE = 5;

    /** Prüfungen des Webmails je Minute und Quelle. */
    static final int WEBMAIL_JE_MINUTE = 120;

    /** Falsche Codes je Postfach, dann ruht es für {@link #FEHLER_FENSTER}. */
    static final int FEHLVERSUCHE = 5;

    /**
     * Failures older than this drop out of the per-mailbox list. With FEHLVERSUCHE at 5, a fifth
     * wrong code within 15 minutes blocks further checks until the oldest of those five is 15
     * minutes old.
     */
    static final Duration FEHLER_FENSTER = Duration.ofMinutes(15);

    /** App-Passwörter aus Kleinbuchstaben ohne {@code i}, {@code l} und {@code o}. */
    private static final String APP_ZEICHEN = "abcdefghjkmnpqrstuvwxyz";
    /**
     * Length of a generated app password; 16 picks from the 23-letter alphabet give 23^16 possible
     * values.
     */
    private static final int APP_LAENGE = 16;

    /** Wiederherstellungscodes ohne {@code O/0 und I/1}. */
    private static final String CODE_ZEICHEN = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Formats the notice time in German for mail bodies; hinweis applies it to the current instant
     * in the system default time zone.
     */
    private static final DateTimeFormatter ZEITPUNKT =
            DateTimeFormatter.ofPattern("d.M.yyyy 'um' HH:mm 'Uhr'", Locale.GERMAN);

    /**
     * Collaborators injected through the constructor. The repositories hold domains, mailboxes,
     * recovery code hashes, app password hashes and session key hashes.
     */
    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final PostfachCodeRepository codes;
    private final PostfachAppPasswortRepository appPasswoerter;
    private final PostfachSchluesselRepository schluessel;
    private final TotpService totp;
    private final PasswordEncoder encoder;
    private final AuditService audit;
    private final ApplyService apply;
    private final KastraProperties props;
    private final AccessScope scope;
    private final CurrentUser currentUser;
    private final PostfachSelbstbedienung selbstbedienung;
    private final TransactionTemplate tx;

    /** Anmeldungen je Minute und Quelle; eine Drossel, kein Nachweis. */
    private final Minutenzaehler zaehler = new Minutenzaehler(10_000);

    /**
     * One generator serves app passwords, recovery codes and session keys alike.
     */
    private final SecureRandom zufall = new SecureRandom();

    /** Fehlversuche je Postfach, nur im Speicher des Prozesses. */
    private final Map<Long, Deque<Instant>> fehler = new ConcurrentHashMap<>();

    /** Offene Einrichtungen je Sitzung, bis {@link #einrichtenBestaetigen} sie übernimmt. */
    private final Map<String, Entwurf> entwuerfe = new ConcurrentHashMap<>();

    /**
     * A pending setup: the mailbox it belongs to, the secret not yet written to it, the instant it
     * lapses, taken from the session's own expiry, and the effective secret it was begun against,
     * or null. Drafts live only in this process's memory, keyed by the session key hash.
     */
    private record Entwurf(long mailboxId, String geheimnis, Instant bis, String vorher) {
    }

    public PostfachZweiFaktor(MailDomainRepository domains,
                              MailboxRepository mailboxes,
                              PostfachCodeRepository codes,
                              PostfachAppPasswortRepository appPasswoerter,
                              PostfachSchluesselRepository schluessel,
                              TotpService totp,
                              PasswordEncoder encoder,
                              AuditService audit,
                              ApplyService apply,
                              KastraProperties props,
                              AccessScope scope,
                              CurrentUser currentUser,
                              PostfachSelbstbedienung selbstbedienung,
                              PlatformTransactionManager transaktionen) {
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.codes = codes;
        this.appPasswoerter = appPasswoerter;
        this.schluessel = schluessel;
        this.totp = totp;
        this.encoder = encoder;
        this.audit = audit;
        this.apply = apply;
        this.props = props;
        this.scope = scope;
        this.currentUser = currentUser;
        this.selbstbedienung = selbstbedienung;
        // A single template built from the manager. Each tx.execute call runs its lambda in a
        // transaction and returns only after that transaction has ended, which the callers rely on
        // to send mails afterwards.
        this.tx = new TransactionTemplate(transaktionen);
    }

    /**
     * Zustand des zweiten Faktors: {@code aktiv}, {@code fehlt} (Pflicht, aber
     * nicht eingerichtet) oder leer.
     */
    public static String zustand(Mailbox box) {
        // The domain's mode decides first: null or aus yields an empty state even if the mailbox
        // still holds a secret.
        String modus = box.getMailDomain().getZweiFaktor();
        if (modus == null || "aus".equals(modus)) {
            return "";
        }
        // Both a secret and a confirmation time are needed for aktiv. In this class the two are
        // only set together in einrichtenBestaetigen and cleared together in entfernen.
        if (box.getTotpGeheimnis() != null && box.getTotpBestaetigtAm() != null) {
            return "aktiv";
        }
        // Without a confirmed secret, pflicht gives fehlt and any other mode gives an empty state.
        // Example: mode erlaubt with no secret gives empty; mode pflicht with no secret gives
        // fehlt.
        return "pflicht".equals(modus) ? "fehlt" : "";
    }

    /**
     * Zweiter Faktor eingerichtet, bestätigt und von der Maildomain nicht
     * abgeschaltet.
     */
    static boolean wirksam(Mailbox box) {
        // Everything that demands a code keys off this, so under mode aus a stored secret is
        // ignored and no code is asked for.
        return "aktiv".equals(zustand(box));
    }

    /** Der Zustand für Selbstbedienung und Panel. Nie das Geheimnis selbst. */
    public Map<String, Object> beschreibe(Mailbox box) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("modus", box.getMailDomain().getZweiFaktor());
        m.put("zustand", zustand(box));
        // The setup time is shown only while a secret exists; after entfernen both fields are null
        // anyway.
        m.put("eingerichtetAm", box.getTotpGeheimnis() != null ? box.getTotpBestaetigtAm() : null);
        // Ohne bestätigten zweiten Faktor zählen keine Codes.
        m.put("codesUebrig", box.getTotpBestaetigtAm() == null
                ? 0L
                : codes.countByMailboxIdAndVerbrauchtAmIsNull(box.getId()));

        // Lists app passwords in id order with id, name and creation time only; the stored hash is
        // never copied into the map.
        List<Map<String, Object>> liste = new ArrayList<>();
        for (PostfachAppPasswort p : appPasswoerter.findByMailboxIdOrderByIdAsc(box.getId())) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", p.getId());
            e.put("name", p.getName());
            e.put("angelegtAm", p.getAngelegtAm());
            liste.add(e);
        }
        m.put("appPasswoerter", liste);
        m.put("maxAppPasswoerter", MAX_APP_PASSWOERTER);
        return m;
    }

    /**
     * Prüft die Anmeldung am Webmail.
     *
     * <p>Ein unbekanntes Postfach und ein falsches Passwort geben dieselbe
     * Antwort. Fehlt nur der Code, antwortet der Aufruf ohne Fehlversuch.</p>
     *
     * @return {@code ergebnis} {@code frei} darf das Webmail die Sitzung öffnen,
     *         {@code code} braucht es den zweiten Faktor,
     *         {@code einrichten} wartet ein nachzuholendes Einrichten
     */
    public Map<String, Object> webmailPruefen(String postfach, String passwort, String code,
                                              String herkunft, String client) {
        // Throttles per client source before any database work. The count is kept under the w:
        // prefix, so webmail checks and page logins (z:) have separate budgets.
        begrenze("w:", client, WEBMAIL_JE_MINUTE);

        Map<String, Object> ergebnis = new LinkedHashMap<>();
        // The lambda fills ergebnis and returns the notice to send, or null. A wrong code throws
        // out of it, so no notice is sent then.
        Versand hinweis = tx.execute(status -> {
            // Throws the same login failure for an unknown, inactive or send-only mailbox as for a
            // wrong password.
            Mailbox box = anmelden(postfach, passwort);
            String z = zustand(box);
            // An empty state means the domain has the second factor off, or has it optional and
            // not set up; the password alone suffices then.
            if (z.isEmpty()) {
                ergebnis.put("ergebnis", "frei");
                return null;
            }
            if (z.equals("fehlt")) {
                // Die Maildomain schreibt den zweiten Faktor vor, das Postfach hat
                // ihn nicht: hier kommt nichts hinein.
                ergebnis.put("ergebnis", "einrichten");
                ergebnis.put("sicherheit", selbstbedienung.seitenAdresse(box.getMailDomain())
                        + "/postfach/sicherheit");
                return null;
            }
            // A missing code is not a wrong code: no failure is counted and the caller is told to
            // ask for one. Example: correct password, state aktiv, blank code gives ergebnis code.
            if (code == null || code.isBlank()) {
                ergebnis.put("ergebnis", "code");
                return null;
            }

            // Throws on a wrong code after counting the failure. A true result means a recovery
            // code was used up.
            boolean wiederherstellung = pruefeCode(box, code, "Webmail" + herkunftText(herkunft));
            ergebnis.put("ergebnis", "frei");
            audit.record(null, adresse(box), "MAILBOX_ZWEITER_FAKTOR", "mailbox",
                    String.valueOf(box.getId()), "OK",
                    "Anmeldung am Webmail" + (wiederherstellung ? " mit Wiederherstellungscode" : "")
                            + herkunftText(herkunft));
            // Only a recovery code triggers a notice mail; a normal app code returns null and
            // nothing is sent.
            return wiederherstellung ? hinweisCodeBenutzt(box) : null;
        });
        // Die Mail geht erst nach dem Commit hinaus.
        if (hinweis != null) {
            selbstbedienung.hinweisVersenden(hinweis);
        }
        return ergebnis;
    }

    /** {@code " von 203.0.113.7"} oder {@code ""}. Nur Hex-Ziffern, Punkte und Doppelpunkte bleiben. */
    static String herkunftText(String herkunft) {
        return herkunft == null || herkunft.isBlank() || herkunft.length() > 64 ? ""
                : " von " + herkunft.replaceAll("[^0-9A-Fa-f.:]", "");
    }

    /**
     * Öffnet eine Sitzung für die Seite Zwei-Faktor.
     *
     * <p>Ist der zweite Faktor wirksam, braucht es neben Adresse und Passwort
     * einen Code.</p>
     */
    public Map<String, Object> sitzungOeffnen(String postfach, String passwort, String code, String client) {
        // Page logins use their own z: counter with the lower limit of five per minute.
        begrenze("z:", client, ANMELDUNGEN_JE_MINUTE);

        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            Mailbox box = anmelden(postfach, passwort);
            boolean wiederherstellung = false;
            // Without an effective second factor, address and password alone open a session. With
            // one, a blank code throws before any failure is counted.
            if (wirksam(box)) {
                if (code == null || code.isBlank()) {
                    throw KastraException.of(ErrorCode.POSTFACH_CODE_NOETIG)
                            .hint("Gib den Code aus deiner Authenticator-App ein"
                                    + " oder einen Wiederherstellungscode.");
                }
                wiederherstellung = pruefeCode(box, code, "Seite Zwei-Faktor");
            }

            // The plain key goes only into the result and the store keeps its hash, so
            // sitzungsSchluessel later hashes the presented key to find the row.
            String key = neuerSchluessel();
            PostfachSchluessel s = new PostfachSchluessel();
            s.setMailbox(box);
            s.setArt("SITZUNG");
            s.setHash(PostfachSelbstbedienung.hash(key));
            s.setAdresse(adresse(box));
            // A session lapses 15 minutes after it opens; nothing in this class extends it on use.
            s.setGueltigBis(Instant.now().plus(SITZUNG_GUELTIG));
            schluessel.save(s);

            audit.record(null, adresse(box), "MAILBOX_SICHERHEIT", "mailbox",
                    String.valueOf(box.getId()), "OK",
                    "Anmeldung an der Seite Zwei-Faktor"
                            + (wiederherstellung ? " mit Wiederherstellungscode" : ""));

            ergebnis.put("sitzung", key);
            // The session key sits next to the address and the state from beschreibe in one flat
            // map.
            ergebnis.putAll(ansicht(box));
            return wiederherstellung ? hinweisCodeBenutzt(box) : null;
        });
        // Die Mail geht erst nach dem Commit hinaus.
        if (hinweis != null) {
            selbstbedienung.hinweisVersenden(hinweis);
        }
        return ergebnis;
    }

    /** Der Zustand des Postfachs hinter einer Seitensitzung. */
    public Map<String, Object> sitzungZustand(String sitzung) {
        // Any invalid, used or expired session throws the same sitzungAbgelaufen error before the
        // view is built.
        return tx.execute(status -> ansicht(sitzung(sitzung)));
    }

    /** Adresse und Maildomain des Postfachs hinter einer Seitensitzung. */
    public record SitzungsPostfach(String adresse, long mailDomainId) {
    }

    /**
     * Gives callers the address and domain id behind a session without handing out the Mailbox
     * entity.
     */
    public SitzungsPostfach sitzungsPostfach(String sitzung) {
        return tx.execute(status -> {
            Mailbox box = sitzung(sitzung);
            return new SitzungsPostfach(adresse(box), box.getMailDomain().getId());
        });
    }

    /** Beendet die Sitzung und verwirft ein offenes Einrichten. */
    public void sitzungSchliessen(String sitzung) {
        tx.executeWithoutResult(status -> {
            PostfachSchluessel s = sitzungsSchluessel(sitzung);
            // Marking the key as used makes every later sitzungsSchluessel lookup for it fail,
            // even before its expiry.
            s.setVerbrauchtAm(Instant.now());
            // Drops any pending setup for this session, so its draft secret can never be
            // confirmed.
            entwuerfe.remove(s.getHash());
        });
    }

    /**
     * Beginnt das Einrichten. Die Sitzung selbst weist noch nichts zu; erst
     * {@link #einrichtenBestaetigen} trägt das Geheimnis ein, und zwar nur, wenn
     * ein Code aus der App es bestätigt.
     *
     * @param code der aktuelle Code, wenn das Postfach schon einen zweiten Faktor
     *             hat; beim Einrichten auf ein neues Gerät ist er Pflicht
     */
    public Map<String, Object> einrichtenBeginnen(String sitzung, String code) {
        return tx.execute(status -> {
            PostfachSchluessel s = sitzungsSchluessel(sitzung);
            Mailbox box = s.getMailbox();
            // Setup is refused under mode aus; under erlaubt and pflicht it proceeds.
            pruefeFreigegeben(box);

            // Moving to a new device needs a current code or recovery code; a first setup needs
            // nothing beyond the session.
            if (wirksam(box)) {
                verlangeCode(box, code, "Gerätewechsel");
            }

            String geheimnis = totp.generateSecret();
            Instant jetzt = Instant.now();
            // Purges the drafts of all sessions whose expiry has passed, so the map does not keep
            // abandoned setups.
            entwuerfe.values().removeIf(alt -> alt.bis().isBefore(jetzt));
            // A second begin on the same session replaces the earlier draft, so only the newest
            // secret can be confirmed.
            entwuerfe.put(s.getHash(), new Entwurf(box.getId(), geheimnis, s.getGueltigBis(),
                    wirksam(box) ? box.getTotpGeheimnis() : null));

            Map<String, Object> m = new LinkedHashMap<>();
            m.put("geheimnis", geheimnis);
            // The URI carries issuer, address and secret for the authenticator app to import.
            m.put("uri", totp.provisioningUri(aussteller(), adresse(box), geheimnis));
            return m;
        });
    }

    /**
     * Completes setup. It writes the draft secret to the mailbox only if a code from it matches,
     * then replaces the recovery codes and mails a notice.
     */
    public Map<String, Object> einrichtenBestaetigen(String sitzung, String code) {
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            PostfachSchluessel s = sitzungsSchluessel(sitzung);
            Mailbox box = s.getMailbox();
            pruefeFreigegeben(box);

            Entwurf e = entwuerfe.get(s.getHash());
            // The draft must exist, belong to the session's mailbox and not have lapsed. Each
            // failure gives the same message and changes nothing.
            if (e == null || e.mailboxId() != box.getId() || e.bis().isBefore(Instant.now())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Es wird gerade kein zweiter Faktor eingerichtet. Es wurde nichts geändert.")
                        .hint("Beginne das Einrichten noch einmal.");
            }
            // The lock applies here too, because a wrong setup code counts as a failure below.
            pruefeGesperrt(box);

            // No last step is passed because the new secret has none yet. The returned step
            // becomes the mailbox's last step, which later checks hand back to the service.
            Long schritt = totp.schritt(e.geheimnis(), code, null);
            if (schritt == null) {
                fehlversuch(box, "Einrichten");
                throw codeFalsch();
            }

            // Read before the secret is overwritten: true means an old device's secret is being
            // replaced.
            boolean wechsel = wirksam(box);
            // A device move is only confirmed if begin checked a code against this same secret.
            if (wechsel && !box.getTotpGeheimnis().equals(e.vorher())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Es wird gerade kein zweiter Faktor eingerichtet. Es wurde nichts geändert.")
                        .hint("Beginne das Einrichten noch einmal.");
            }
            box.setTotpGeheimnis(e.geheimnis());
            box.setTotpBestaetigtAm(Instant.now());
            box.setTotpLetzterSchritt(schritt);
            mailboxes.save(box);
            entwuerfe.remove(s.getHash());

            // Every setup, first or move, discards the old recovery codes and returns ten new ones
            // in plain text.
            ergebnis.put("codes", neueCodes(box));
            audit.record(null, adresse(box), "MAILBOX_ZWEITER_FAKTOR", "mailbox",
                    String.valueOf(box.getId()), "OK", wechsel ? "auf ein neues Gerät gewechselt" : "eingerichtet");
            ausrollen(box, "Zweiter Faktor für " + adresse(box) + " eingerichtet");
            ergebnis.putAll(ansicht(box));
            // The notice is never null here, so the mail below is always sent once the transaction
            // has returned.
            return hinweis(box,
                    wechsel ? "Der zweite Faktor von " + adresse(box) + " liegt auf einem neuen Gerät"
                            : "Zweiter Faktor für " + adresse(box) + " eingerichtet",
                    (wechsel
                            ? "der zweite Faktor dieses Postfachs wurde auf ein neues Gerät umgezogen. "
                            + "Codes vom alten Gerät gelten nicht mehr."
                            : "für dieses Postfach ist jetzt ein zweiter Faktor eingerichtet. Im Webmail fragt die "
                            + "Anmeldung nach dem Code; Mailprogramme brauchen ein App-Passwort.")
                            + "\n\nDie bisherigen Wiederherstellungscodes gelten nicht mehr.");
        });
        // Die Mail geht erst nach dem Commit hinaus.
        selbstbedienung.hinweisVersenden(hinweis);
        return ergebnis;
    }

    /** Schaltet den zweiten Faktor ab. Fordert die Maildomain ihn, bleibt er. */
    public Map<String, Object> abschalten(String sitzung, String code) {
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            Mailbox box = sitzung(sitzung);

            // "erlaubt" schreibt ihn nicht vor: dann ist das Abschalten erlaubt.
            if ("pflicht".equals(box.getMailDomain().getZweiFaktor())) {
                // Mode pflicht forbids turning the second factor off; the hint points to setting
                // it up again instead.
                throw KastraException.of(ErrorCode.POSTFACH_ZWEI_FAKTOR_PFLICHT)
                        .hint("Zum Wechsel auf ein neues Gerät richte ihn neu ein;"
                                + " das alte Gerät gilt dann nicht mehr.");
            }
            // Covers both a missing secret and mode aus, where a stored secret is not effective.
            if (!wirksam(box)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Für dieses Postfach ist kein zweiter Faktor eingerichtet. Es wurde nichts geändert.");
            }
            // A code is needed even with a valid session. A recovery code also works and triggers
            // its own notice after commit.
            verlangeCode(box, code, "Abschalten");

            // Clears secret, confirmation and last step and deletes all recovery codes; app
            // passwords are left in place.
            entfernen(box);
            audit.record(null, adresse(box), "MAILBOX_ZWEITER_FAKTOR", "mailbox",
                    String.valueOf(box.getId()), "OK", "abgeschaltet");
            ausrollen(box, "Zweiter Faktor für " + adresse(box) + " abgeschaltet");
            ergebnis.putAll(ansicht(box));
            return hinweis(box, "Zweiter Faktor für " + adresse(box) + " abgeschaltet",
                    "der zweite Faktor dieses Postfachs wurde abgeschaltet. Das Passwort gilt jetzt "
                            + "wieder allein, auch in Mailprogrammen.");
        });
        // Die Mail geht erst nach dem Commit hinaus.
        selbstbedienung.hinweisVersenden(hinweis);
        return ergebnis;
    }

    /** Neue Wiederherstellungscodes; verlangt einen gültigen Code. */
    public Map<String, Object> codesErneuern(String sitzung, String code) {
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            Mailbox box = sitzung(sitzung);
            // Renewal is only accepted with an effective second factor.
            if (!wirksam(box)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Für dieses Postfach ist kein zweiter Faktor eingerichtet. Es wurde nichts geändert.");
            }
            verlangeCode(box, code, "Codes erneuern");

            // neueCodes deletes the old set first, so codes handed out earlier stop working in
            // this same transaction.
            ergebnis.put("codes", neueCodes(box));
            audit.record(null, adresse(box), "MAILBOX_ZWEITER_FAKTOR", "mailbox",
                    String.valueOf(box.getId()), "OK", "Wiederherstellungscodes erneuert");
            ergebnis.putAll(ansicht(box));
            return hinweis(box, "Neue Wiederherstellungscodes für " + adresse(box),
                    "für dieses Postfach wurden neue Wiederherstellungscodes erzeugt. Die bisherigen "
                            + "gelten nicht mehr.");
        });
        // Die Mail geht erst nach dem Commit hinaus.
        selbstbedienung.hinweisVersenden(hinweis);
        return ergebnis;
    }

    /**
     * Legt ein App-Passwort an.
     *
     * @return Id, Name und Klartext des App-Passworts samt Zustand; der Klartext
     *         ist der einzige Moment, in dem es zu sehen ist
     */
    public Map<String, Object> appPasswortAnlegen(String sitzung, String name) {
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            Mailbox box = sitzung(sitzung);
            // Only mode aus blocks this, so app passwords can also be created without a second
            // factor set up.
            pruefeFreigegeben(box);

            String n = name == null ? "" : name.strip();
            // The name is stripped, must be 1 to 60 characters long and may not hold control
            // characters such as line breaks. It is written into the notice mail and the audit
            // entry.
            if (n.isEmpty() || n.length() > 60 || n.chars().anyMatch(Character::isISOControl)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Der Name fehlt oder ist zu lang. Es wurde kein App-Passwort angelegt.")
                        .hint("Ein kurzer Name, an dem du das Gerät wiedererkennst,"
                                + " etwa \"Thunderbird\" oder \"Telefon\".")
                        .field("name", "1 bis 60 Zeichen");
            }
            // Existing passwords are counted before adding one; at ten the request is refused.
            if (appPasswoerter.countByMailboxId(box.getId()) >= MAX_APP_PASSWOERTER) {
                throw KastraException.of(ErrorCode.POSTFACH_APP_PASSWOERTER_VOLL)
                        .hint("Widerrufe zuerst eines, das du nicht mehr brauchst.");
            }

            // 16 letters from the 23-letter alphabet; only the hash below is stored.
            String passwort = zufall(APP_ZEICHEN, APP_LAENGE);
            PostfachAppPasswort p = new PostfachAppPasswort();
            p.setMailbox(box);
            p.setName(n);
            // Gehasht wie das Postfachpasswort.
            p.setHash(MailPassword.hash(passwort));
            appPasswoerter.save(p);

            audit.record(null, adresse(box), "MAILBOX_APP_PASSWORT", "mailbox",
                    String.valueOf(box.getId()), "OK", "angelegt: " + n);
            ausrollen(box, "App-Passwort für " + adresse(box) + " angelegt");
            ergebnis.put("id", p.getId());
            ergebnis.put("name", n);
            // The plain password leaves only in this response; nothing in this class can show it
            // again.
            ergebnis.put("passwort", passwort);
            ergebnis.putAll(ansicht(box));
            return hinweis(box, "Neues App-Passwort für " + adresse(box),
                    "für dieses Postfach wurde ein App-Passwort \"" + n + "\" angelegt."
                            + " Damit meldet sich ein Mailprogramm ohne zweiten Faktor an.");
        });
        // Die Mail geht erst nach dem Commit hinaus.
        selbstbedienung.hinweisVersenden(hinweis);
        return ergebnis;
    }

    /**
     * Self-service revocation passes the mailbox address as the actor, which makes widerrufen
     * record no panel user id.
     */
    public Map<String, Object> appPasswortWiderrufen(String sitzung, long id) {
        return tx.execute(status -> {
            Mailbox box = sitzung(sitzung);
            widerrufen(box, id, adresse(box));
            return ansicht(box);
        });
    }

    /** Verlangt den Code vor dem Ändern der Ersatzadresse. */
    public void fuerErsatzadresse(Mailbox box, String code) {
        fuerAenderung(box, code, "Ersatzadresse");
    }

    /** Verlangt vor einer Änderung einen Code, wenn der zweite Faktor wirksam ist. */
    public void fuerAenderung(Mailbox box, String code, String wofuer) {
        // Ohne wirksamen zweiten Faktor gibt es nichts zu fragen.
        if (!wirksam(box)) {
            return;
        }
        // Same checks as verlangeCode, differing only in the hint, which also mentions recovery
        // codes.
        if (code == null || code.isBlank()) {
            throw KastraException.of(ErrorCode.POSTFACH_CODE_NOETIG)
                    .hint("Gib den Code aus deiner Authenticator-App ein"
                            + " oder einen Wiederherstellungscode.");
        }
        // Der Hinweis geht erst nach dem Commit hinaus.
        if (pruefeCode(box, code, wofuer)) {
            // Callable from other services. nachDemCommit sends at once when no transaction is
            // active, otherwise after commit.
            nachDemCommit(hinweisCodeBenutzt(box));
        }
    }

    // --- Panel ---

    /** Stellt den zweiten Faktor der Maildomain um: aus, erlaubt oder pflicht. */
    public MailDomain modusSetzen(long mailDomainId, String modus) {
        return tx.execute(status -> {
            // Panel path: the domain must exist, and its subscription goes through the scope check
            // before anything else is read.
            MailDomain md = domains.findById(mailDomainId)
                    .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                            "Diese Maildomain gibt es nicht."));
            scope.require(md.getSubscription());

            // Input is trimmed and lowercased, so " Pflicht " becomes pflicht; null becomes empty
            // and fails the check below.
            String m = modus == null ? "" : modus.trim().toLowerCase(Locale.ROOT);
            if (!Set.of("aus", "erlaubt", "pflicht").contains(m)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Unbekannte Einstellung für den zweiten Faktor. Es wurde nichts geändert.")
                        .field("modus", "aus, erlaubt oder pflicht");
            }
            // Only domains in mode full accept a setting; every other mode is refused with the
            // send_only message.
            if (!"full".equals(md.getMode())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        md.getName() + " läuft im Modus send_only. Es wurde nichts geändert.")
                        .hint("Ein zweiter Faktor braucht Postfächer mit Empfang.");
            }

            // The previous value goes into the audit line in the form before -> after.
            String vorher = md.getZweiFaktor();
            md.setZweiFaktor(m);
            domains.save(md);

            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILDOMAIN_ZWEI_FAKTOR",
                    "mail_domain", String.valueOf(md.getId()), "OK", md.getName() + ": " + vorher + " -> " + m);

            // A rollout is queued only when the value changed and the domain has a server. Setting
            // the same mode again only saves and audits.
            if (!m.equals(vorher) && md.getServer() != null) {
                apply.applyAsync(md.getServer().getId(), null, null,
                        "Zweiter Faktor für " + md.getName() + ": " + m);
            }
            return md;
        });
    }

    /**
     * Setzt den zweiten Faktor eines Postfachs im Panel zurück.
     *
     * <p>Mehr kann das Panel nicht: es richtet kein neues Gerät ein.</p>
     */
    public void zuruecksetzenImPanel(long mailboxId) {
        Versand hinweis = tx.execute(status -> {
            Mailbox box = requirePostfach(mailboxId);
            // With no secret there is nothing to reset: no audit entry, no rollout and no mail.
            // The check looks at the secret alone, so a secret stored under mode aus is also
            // removed.
            if (box.getTotpGeheimnis() == null) {
                return null;
            }
            entfernen(box);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_ZWEITER_FAKTOR",
                    "mailbox", String.valueOf(mailboxId), "OK", adresse(box) + ": im Panel zurückgesetzt");
            ausrollen(box, "Zweiter Faktor für " + adresse(box) + " im Panel zurückgesetzt");
            // The mail text depends on the domain mode. Under pflicht the owner must set the
            // second factor up again before the next webmail login.
            return hinweis(box,
                    "Zweiter Faktor für " + adresse(box) + " zurückgesetzt",
                    "der zweite Faktor dieses Postfachs wurde im Panel zurückgesetzt. "
                            + ("pflicht".equals(box.getMailDomain().getZweiFaktor())
                            ? "Die Maildomain schreibt ihn vor: richte ihn vor der nächsten Anmeldung am Webmail neu ein."
                            : "Das Passwort gilt jetzt wieder allein, auch in Mailprogrammen."));
        });
        if (hinweis != null) {
            selbstbedienung.hinweisVersenden(hinweis);
        }
    }

    /**
     * Panel revocation passes the panel user's name as the actor, so the audit entry carries that
     * user's id.
     */
    public void appPasswortWiderrufenImPanel(long mailboxId, long id) {
        tx.executeWithoutResult(status -> {
            Mailbox box = requirePostfach(mailboxId);
            widerrufen(box, id, currentUser.usernameOrSystem());
        });
    }

    /** Der Zustand eines Postfachs für das Panel. */
    public Map<String, Object> beschreibeImPanel(long mailboxId) {
        return tx.execute(status -> beschreibe(requirePostfach(mailboxId)));
    }

    // --- Gemeinsame Bausteine ---

    private Mailbox requirePostfach(long mailboxId) {
        // A missing mailbox throws not-found here. Otherwise its domain's subscription is passed
        // to the scope check before the mailbox is returned.
        Mailbox box = mailboxes.findById(mailboxId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
        scope.require(box.getMailDomain().getSubscription());
        return box;
    }

    /** Nimmt ein App-Passwort zurück. {@code wer} landet im Nachweis. */
    private void widerrufen(Mailbox box, long id, String wer) {
        PostfachAppPasswort p = appPasswoerter.findById(id)
                // Ein Postfach kennt ausschließlich seine eigenen Passwörter: auf
                // die Id eines anderen zu zeigen, findet nichts.
                .filter(x -> x.getMailbox().getId().equals(box.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieses App-Passwort gibt es nicht. Es wurde nichts geändert."));
        // The row is deleted outright, so revoking the same id again hits the not-found error
        // above.
        appPasswoerter.delete(p);
        // Widerruft das Postfach selbst, gibt es keinen Panel-Benutzer.
        Long userId = wer.equals(adresse(box)) ? null : currentUser.userIdOrNull();
        audit.record(userId, wer, "MAILBOX_APP_PASSWORT", "mailbox", String.valueOf(box.getId()), "OK",
                "widerrufen: " + p.getName());
        ausrollen(box, "App-Passwort für " + adresse(box) + " widerrufen");
    }

    /**
     * Shared by self-service turn-off and panel reset. It clears all three second-factor fields
     * together, so zustand falls back to empty or fehlt.
     */
    private void entfernen(Mailbox box) {
        box.setTotpGeheimnis(null);
        box.setTotpBestaetigtAm(null);
        box.setTotpLetzterSchritt(null);
        mailboxes.save(box);
        // Mit dem Geheimnis verfallen auch die Wiederherstellungscodes.
        codes.loescheFuer(box.getId());
    }

    /**
     * Queues an asynchronous apply on the domain's server with the reason text. For a domain
     * without a server only the database change remains.
     */
    private void ausrollen(Mailbox box, String grund) {
        MailDomain md = box.getMailDomain();
        if (md.getServer() != null) {
            apply.applyAsync(md.getServer().getId(), null, null, grund);
        }
    }

    /**
     * Meldet das Postfach mit Adresse und Passwort an. Ohne aktives Postfach wird
     * gegen eine Attrappe geprüft, damit beide Fälle gleich ablaufen.
     */
    private Mailbox anmelden(String postfach, String passwort) {
        Mailbox box = finde(postfach).orElse(null);
        // Counts as active only if the mailbox and its domain are active and the domain runs in
        // mode full.
        boolean aktiv = box != null && box.isActive()
                && box.getMailDomain().isActive()
                && "full".equals(box.getMailDomain().getMode());
        // The hash comparison runs in every case, against ATTRAPPE when there is no usable
        // mailbox, so both paths do the same work. A null password is compared as empty.
        boolean passt = MailPassword.matches(passwort == null ? "" : passwort,
                aktiv ? box.getPasswordHash() : PostfachSelbstbedienung.ATTRAPPE);
        if (aktiv && passt) {
            return box;
        }
        throw KastraException.of(ErrorCode.POSTFACH_ANMELDUNG_FEHLGESCHLAGEN)
                .hint("Gib die vollständige Mailadresse und das Passwort ein,"
                        + " mit dem du dich am Webmail anmeldest.");
    }

    private Optional<Mailbox> finde(String postfach) {
        String a = postfach == null ? "" : postfach.trim().toLowerCase(Locale.ROOT);
        int at = a.lastIndexOf('@');
        if (at <= 0 || at == a.length() - 1 || a.length() > 254) {
            return Optional.empty();
        }
        // Looks up the domain by name first, then the local part within that domain's mailboxes; a
        // miss at either step gives an empty Optional.
        return domains.findByName(a.substring(at + 1))
                .flatMap(md -> mailboxes.findByMailDomainIdAndLocalPart(md.getId(), a.substring(0, at)));
    }

    private PostfachSchluessel sitzungsSchluessel(String sitzung) {
        // A blank key or one over 200 characters is rejected before hashing; the keys issued by
        // neuerSchluessel are 43 characters long.
        if (sitzung == null || sitzung.isBlank() || sitzung.length() > 200) {
            throw sitzungAbgelaufen();
        }
        // The presented key is trimmed and hashed the same way as in sitzungOeffnen, so only its
        // hash is ever looked up.
        PostfachSchluessel s = schluessel.findByHash(PostfachSelbstbedienung.hash(sitzung.trim()))
                .orElseThrow(PostfachZweiFaktor::sitzungAbgelaufen);
        Mailbox box = s.getMailbox();
        // Every reason a key stops working gives the same error: another kind of key, already
        // used, expired, or mailbox or domain deactivated.
        if (!"SITZUNG".equals(s.getArt())
                || s.getVerbrauchtAm() != null
                || s.getGueltigBis().isBefore(Instant.now())
                || !box.isActive() || !box.getMailDomain().isActive()) {
            throw sitzungAbgelaufen();
        }
        return s;
    }

    private Mailbox sitzung(String sitzung) {
        return sitzungsSchluessel(sitzung).getMailbox();
    }

    private static KastraException sitzungAbgelaufen() {
        // The hint derives its minute count from SITZUNG_GUELTIG, so it reads 15.
        return KastraException.of(ErrorCode.POSTFACH_SITZUNG_ABGELAUFEN)
                .hint("Melde dich noch einmal an. Eine Anmeldung auf dieser Seite gilt "
                        + SITZUNG_GUELTIG.toMinutes() + " Minuten.");
    }

    private void pruefeFreigegeben(Mailbox box) {
        // Only mode aus blocks; a null mode passes this check.
        if ("aus".equals(box.getMailDomain().getZweiFaktor())) {
            throw KastraException.of(ErrorCode.POSTFACH_ZWEI_FAKTOR_AUS)
                    .hint("Wer das Postfach verwaltet, kann es im Panel unter "
                            + "Mail → Postfächer freischalten.");
        }
    }

    private Map<String, Object> ansicht(Mailbox box) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The address comes first, then the entries of beschreibe, in insertion order.
        m.put("postfach", adresse(box));
        m.putAll(beschreibe(box));
        return m;
    }

    /** Verlangt einen gültigen Code aus der App oder einen Wiederherstellungscode. */
    private void verlangeCode(Mailbox box, String code, String wofuer) {
        // Used for device change, turn-off and renewal; the hint here asks for a fresh app code.
        if (code == null || code.isBlank()) {
            throw KastraException.of(ErrorCode.POSTFACH_CODE_NOETIG)
                    .hint("Gib einen frischen Code aus deiner Authenticator-App ein.");
        }
        // Der Hinweis geht erst nach dem Commit hinaus.
        if (pruefeCode(box, code, wofuer)) {
            nachDemCommit(hinweisCodeBenutzt(box));
        }
    }

    /**
     * Prüft einen Code und trägt ihn als gebraucht ein. Der zurückgegebene Wert
     * sagt, ob der Code ein Wiederherstellungscode war.
     */
    boolean pruefeCode(Mailbox box, String code, String wofuer) {
        // Checked before parsing, so a locked mailbox throws even for a correct code, and such
        // calls add no further failure.
        pruefeGesperrt(box);

        // All whitespace is removed first, so "123 456" is read as 123456.
        String eingabe = code == null ? "" : code.replaceAll("\\s", "");
        // Exactly six digits goes to the TOTP check only; any other input is tried as a recovery
        // code. A six-digit input that fails does not fall through to the recovery codes.
        if (eingabe.matches("\\d{6}")) {
            // The stored last step is handed to the service together with the secret, and a
            // matched step is written back as the new last step.
            Long schritt = totp.schritt(box.getTotpGeheimnis(), eingabe, box.getTotpLetzterSchritt());
            if (schritt != null) {
                box.setTotpLetzterSchritt(schritt);
                mailboxes.save(box);
                return false;
            }
        } else {
            // Trenner und Kleinbuchstaben in der Eingabe sind erlaubt.
            String normal = normalisiereCode(eingabe);
            // After normalising, a recovery code is ten characters. Example: "abcde-fghjk" becomes
            // ABCDEFGHJK, which has length ten and is compared; any other length goes straight to
            // the failure.
            if (normal.length() == WIEDERHERSTELLUNGSCODES) {
                // Ein Wiederherstellungscode gilt nur einmal.
                for (PostfachCode c : codes.findByMailboxIdAndVerbrauchtAmIsNull(box.getId())) {
                    // Each unused code is compared through the password encoder because only
                    // hashes are stored. The first match is marked used and returns true.
                    if (encoder.matches(normal, c.getHash())) {
                        c.setVerbrauchtAm(Instant.now());
                        codes.save(c);
                        return true;
                    }
                }
            }
        }

        // Reached for every mismatch. The failure is recorded before the exception, and the
        // in-memory list keeps it whatever happens to the transaction.
        fehlversuch(box, wofuer);
        throw codeFalsch();
    }

    private static KastraException codeFalsch() {
        // The same error covers a wrong app code and a used or unknown recovery code.
        return KastraException.of(ErrorCode.POSTFACH_CODE_FALSCH)
                .hint("Prüfe die Uhrzeit auf dem Gerät mit der Authenticator-App."
                        + " Ein Wiederherstellungscode gilt nur einmal.");
    }

    /** Sperrt das Postfach nach zu vielen falschen Codes im Fenster. */
    private void pruefeGesperrt(Mailbox box) {
        // No list means this mailbox has had no failures yet.
        Deque<Instant> liste = fehler.get(box.getId());
        if (liste == null) {
            return;
        }
        // ArrayDeque is not thread-safe, so trimming and counting happen under the list's own
        // lock, the same lock fehlversuch uses to append.
        synchronized (liste) {
            // Entries are appended in time order, so expired ones are always at the front and the
            // loop stops at the first fresh one.
            Instant grenze = Instant.now().minus(FEHLER_FENSTER);
            while (!liste.isEmpty() && liste.peekFirst().isBefore(grenze)) {
                liste.pollFirst();
            }
            // Example: failures at minutes 0, 2, 4, 6 and 8 block a check at minute 10. At minute
            // 16 the first has dropped out and four remain, so checks run again.
            if (liste.size() >= FEHLVERSUCHE) {
                throw KastraException.of(ErrorCode.POSTFACH_ZU_VIELE_VERSUCHE)
                        .hint("Nach " + FEHLVERSUCHE + " falschen Codes ist das Postfach für "
                                + FEHLER_FENSTER.toMinutes() + " Minuten gesperrt.");
            }
        }
    }

    private void fehlversuch(Mailbox box, String wofuer) {
        // computeIfAbsent creates the list atomically, so concurrent failures for one mailbox
        // share a single list.
        Deque<Instant> liste = fehler.computeIfAbsent(box.getId(), k -> new ArrayDeque<>());
        synchronized (liste) {
            liste.addLast(Instant.now());
        }
        // Each failure is audited as FAILED, together with the action it was for.
        audit.record(null, adresse(box), "MAILBOX_ZWEITER_FAKTOR", "mailbox",
                String.valueOf(box.getId()), "FAILED", "falscher Code: " + wofuer);
    }

    /** Erzeugt die Wiederherstellungscodes neu und gibt sie im Klartext zurück. */
    List<String> neueCodes(Mailbox box) {
        // The old codes are deleted first. Then ten fresh ones are generated, hashed with the
        // password encoder and saved one by one.
        codes.loescheFuer(box.getId());
        List<String> klartext = new ArrayList<>(WIEDERHERSTELLUNGSCODES);
        for (int i = 0; i < WIEDERHERSTELLUNGSCODES; i++) {
            // Ten characters from the 32-symbol alphabet; this raw form is what pruefeCode later
            // matches after normalising.
            String roh = zufall(CODE_ZEICHEN, 10);
            PostfachCode c = new PostfachCode();
            c.setMailbox(box);
            c.setHash(encoder.encode(roh));
            codes.save(c);
            // Shown with a hyphen after five characters, such as ABCDE-FGHJK; normalisiereCode
            // strips the hyphen again on input.
            klartext.add(roh.substring(0, 5) + "-" + roh.substring(5));
        }
        return klartext;
    }

    /** Was die Eingabe nach Tipperei noch wert ist: Großbuchstaben und Ziffern, ohne Trenner. */
    static String normalisiereCode(String code) {
        // Uppercases with the root locale and drops everything but A-Z and 0-9; null yields empty.
        return code == null ? "" : code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private String zufall(String zeichen, int laenge) {
        StringBuilder sb = new StringBuilder(laenge);
        for (int i = 0; i < laenge; i++) {
            // Each character is picked uniformly from the given alphabet by the shared
            // SecureRandom.
            sb.append(zeichen.charAt(zufall.nextInt(zeichen.length())));
        }
        return sb.toString();
    }

    /** Ein langer Code, keine von Menschen zu tippende Zeichenfolge. */
    private String neuerSchluessel() {
        byte[] roh = new byte[32];
        zufall.nextBytes(roh);
        // 32 random bytes encode to 43 URL-safe characters without padding, well under the
        // 200-character limit of sitzungsSchluessel.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(roh);
    }

    private void begrenze(String art, String client, int grenze) {
        // The counter key joins the prefix with Minutenzaehler.netz of the client, so the limit
        // applies per that value and per kind of check.
        if (!zaehler.erlaubt(art + Minutenzaehler.netz(client), grenze, false)) {
            throw KastraException.of(ErrorCode.POSTFACH_ZU_VIELE_VERSUCHE)
                    .hint("Warte eine Minute und versuche es dann noch einmal.");
        }
    }

    /** Der Name, unter dem die App den Eintrag führt. */
    private String aussteller() {
        String host = PanelAdresse.host(props);
        // Without a panel host the app entry is labelled Kastra Webmail; otherwise it is Kastra
        // followed by the host.
        return host.isEmpty() ? "Kastra Webmail" : "Kastra " + host;
    }

    // --- Benachrichtigung ---

    private void nachDemCommit(Versand versand) {
        // Outside active transaction synchronization the mail goes out at once, for example when
        // fuerAenderung is called without a surrounding transaction.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            selbstbedienung.hinweisVersenden(versand);
            return;
        }
        // Inside one, the mail waits for afterCommit, which Spring does not call on rollback, so a
        // rolled-back change sends nothing.
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        selbstbedienung.hinweisVersenden(versand);
                    }
                });
    }

    /**
     * The remaining count is read when the notice is built, inside the transaction that used the
     * code.
     */
    private Versand hinweisCodeBenutzt(Mailbox box) {
        return hinweis(box, "Wiederherstellungscode für " + adresse(box) + " benutzt",
                "für dieses Postfach wurde ein Wiederherstellungscode benutzt. Übrig sind "
                        + codes.countByMailboxIdAndVerbrauchtAmIsNull(box.getId())
                        + ". Ist das Gerät mit der Authenticator-App verloren, richte den zweiten Faktor neu ein.");
    }

    private Versand hinweis(Mailbox box, String betreff, String satz) {
        String host = PanelAdresse.host(props);
        // Every notice goes to the mailbox's own address. It closes with the time in the system
        // default zone and, if one is set, the panel host.
        return new Versand(adresse(box), betreff,
                "Hallo,\n\n" + satz + "\n\nZeitpunkt: "
                        + ZEITPUNKT.format(Instant.now().atZone(ZoneId.systemDefault())) + "\n\n"
                        + "Warst du das nicht, wende dich sofort an den, der dein Postfach verwaltet.\n\n"
                        + "-- \nKastra" + (host.isEmpty() ? "" : " auf " + host) + "\n"
                        + "Diese Mail wurde automatisch verschickt.\n");
    }

    /**
     * Rebuilds the address as local part, @ and domain name. It serves as audit actor, mail
     * recipient and the actor comparison in widerrufen.
     */
    static String adresse(Mailbox box) {
        return box.getLocalPart() + "@" + box.getMailDomain().getName();
    }
}
