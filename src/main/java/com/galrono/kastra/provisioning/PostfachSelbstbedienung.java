/*
 * Lets a mailbox holder manage a fallback address and a password without the administrator. Every
 * public entry point first rate-limits per client network through the shared counter, then does
 * its database work inside a TransactionTemplate. Mail is built as a Versand inside the
 * transaction and sent only after it returns, either directly (versenden) or through the own
 * Spring proxy on the async executor. One-time links store only a SHA-256 hash of a random key,
 * tagged with its kind, the address it went to and an expiry, and gueltigerSchluessel is the
 * single place that accepts one. Password checks run against a dummy hash when no active mailbox
 * matches, and wrong old passwords in the webmail change are counted in memory per mailbox.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertSender;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.config.PanelAdresse;
import com.galrono.kastra.domain.MailAlias;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.PostfachSchluessel;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.MailAliasRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.PostfachSchluesselRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.security.Minutenzaehler;
import com.galrono.kastra.util.MailPassword;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Was ein Postfach ohne den Verwalter erledigen kann: die Ersatzadresse hinterlegen (ein Link bestätigt sie),
 * über "Passwort vergessen" einen Link zum Zurücksetzen an die bestätigte Ersatzadresse schicken, mit diesem
 * Link ein neues Passwort setzen und das Passwort im Webmail ändern.
 *
 * Ein Link zum Zurücksetzen geht nur an eine bestätigte Ersatzadresse und nur, wenn die Maildomain das
 * Zurücksetzen erlaubt (passwort_selbst).
 */
@Service
public class PostfachSelbstbedienung {

    private static final Logger log = LoggerFactory.getLogger(PostfachSelbstbedienung.class);

    /** Wie lange ein Link zum Bestätigen der Ersatzadresse gilt. */
    static final Duration BESTAETIGEN_GUELTIG = Duration.ofHours(24);

    /** Wie lange ein Link zum Zurücksetzen gilt. */
    static final Duration ZURUECKSETZEN_GUELTIG = Duration.ofMinutes(30);

    /** Wie viele Zurücksetzen-Links ein Postfach je Stunde bekommt. */
    static final int LINKS_JE_STUNDE = 3;

    /** Wie oft je Minute und Netz die öffentlichen Aufrufe angefasst werden dürfen. */
    static final int ANFRAGEN_JE_MINUTE = 5;

    /** So lang muss ein neues Passwort mindestens sein. */
    static final int MINDESTLAENGE = 10;

    /** So lang darf ein neues Passwort höchstens sein. */
    static final int HOECHSTLAENGE = 200;

    /** Wie oft je Minute und Netz ein Passwort im Webmail geändert werden darf. */
    static final int AENDERN_JE_MINUTE = 30;

    /** Nach so vielen falschen Passworteingaben im Fenster lässt sich das Passwort eines Postfachs nicht ändern. */
    static final int FEHLVERSUCHE = 5;

    /** Das Fenster, über das die Fehlversuche gezählt werden. */
    static final Duration FEHLER_FENSTER = Duration.ofMinutes(15);

    /** Wie viele Adressen die Suche über Weiterleitungen höchstens prüft, bevor sie aufgibt. */
    private static final int MAX_SCHRITTE = 50;

    /** Was als Mailadresse gelten darf. */
    private static final Pattern ADRESSE = Pattern
            .compile("^[A-Za-z0-9._%+'-]{1,64}@(?=.{1,253}$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$");

    /**
     * Gegen diesen Hash wird geprüft, wenn es kein passendes Postfach gibt. Das Prüfen kostet so dieselbe Zeit
     * wie bei einem echten Postfach, und die Antwortzeit verrät nicht, ob es das Postfach gibt.
     */
    static final String ATTRAPPE = MailPassword.hash("kastra-attrappe");

    /**
     * Formats change times in notification mails with day and month without leading zeros, a
     * four-digit year and 24-hour time, in the JVM's default zone as used by the callers.
     */
    private static final DateTimeFormatter ZEITPUNKT = DateTimeFormatter
            .ofPattern("d.M.yyyy 'um' HH:mm 'Uhr'", Locale.GERMAN);

    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final MailAliasRepository aliases;
    private final PostfachSchluesselRepository schluessel;
    private final AlertSender sender;
    private final AuditService audit;
    private final ApplyService apply;
    private final KastraProperties props;
    private final AccessScope scope;
    private final CurrentUser currentUser;
    private final WebmailNamen webmailNamen;
    private final ObjectProvider<PostfachSelbstbedienung> self;
    /**
     * Resolved only at the moment of use, right after the password has been verified.
     */
    private final ObjectProvider<PostfachZweiFaktor> zweiFaktor;
    /**
     * Shared by every begrenze call; each entry point prefixes its key with its own letter, so the
     * calls have separate per-network budgets.
     */
    private final Minutenzaehler zaehler = new Minutenzaehler(10_000);
    /**
     * Source of the 32 random bytes behind every link key.
     */
    private final SecureRandom zufall = new SecureRandom();
    // Fehlversuche je Postfach, nur im Speicher. Die Marken klingen ab.
    private final Map<Long, Deque<Instant>> fehler = new ConcurrentHashMap<>();

    /**
     * Programmatic rather than annotated transactions, so each public method can commit before it
     * sends mail and so the async calls start outside any transaction.
     */
    private final TransactionTemplate tx;

    public PostfachSelbstbedienung(MailDomainRepository domains, MailboxRepository mailboxes, MailAliasRepository aliases,
                                   PostfachSchluesselRepository schluessel, AlertSender sender, AuditService audit, ApplyService apply,
                                   KastraProperties props, AccessScope scope, CurrentUser currentUser,
                                   WebmailNamen webmailNamen, ObjectProvider<PostfachSelbstbedienung> self,
                                   ObjectProvider<PostfachZweiFaktor> zweiFaktor,
                                   PlatformTransactionManager transaktionen) {
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.aliases = aliases;
        this.schluessel = schluessel;
        this.sender = sender;
        this.audit = audit;
        this.apply = apply;
        this.props = props;
        this.scope = scope;
        this.currentUser = currentUser;
        this.webmailNamen = webmailNamen;
        this.self = self;
        this.zweiFaktor = zweiFaktor;
        // Built once from the injected transaction manager with default settings and shared by all
        // methods.
        this.tx = new TransactionTemplate(transaktionen);
    }

    // --- Ersatzadresse ---

    /** Eine Mail, die nach der Transaktion verschickt wird. */
    public record Versand(String an, String betreff, String text) {
    }

    /**
     * Setzt oder ändert die Ersatzadresse. Leer entfernt sie. Eine neue Adresse ist unbestätigt und bekommt
     * einen Link zum Bestätigen; die Mail dazu kommt als Versand zurück. Bleibt die Adresse dieselbe und ist
     * schon bestätigt, geschieht nichts.
     */
    public Versand ersatzSetzen(Mailbox box, String roh) {
        // Null means the input was blank and the address is to be removed; otherwise the value is
        // trimmed, has a lowercased domain and is known not to lead back into this mailbox.
        // Invalid input throws before anything changes.
        String neu = pruefeErsatz(box, roh);
        String alt = box.getErsatzAdresse();
        // Only a confirmed address that stays the same, ignoring case, is left alone. The same
        // address while still unconfirmed goes on and gets a fresh link, which is how a user asks
        // for the confirmation mail again.
        if (neu != null && neu.equalsIgnoreCase(alt) && box.getErsatzBestaetigtAm() != null) {
            return null;
        }
        Instant jetzt = Instant.now();
        // Runs before the new key is created, so the consumed set covers only earlier confirmation
        // keys. bestaetigen also rejects any key whose stored address no longer matches the
        // mailbox.
        schluessel.verbraucheOffene(box.getId(), "BESTAETIGEN", jetzt);
        box.setErsatzAdresse(neu);
        // Any change clears the confirmation, so linkZumZuruecksetzen sends no reset link to the
        // new address until its link has been clicked.
        box.setErsatzBestaetigtAm(null);
        mailboxes.save(box);
        if (neu == null) {
            return null;
        }
        // The method opens no transaction of its own; key and mailbox change are saved in the
        // caller's transaction, and the returned Versand must be sent by the caller after commit.
        String key = neuerSchluessel(box, "BESTAETIGEN", neu, jetzt.plus(BESTAETIGEN_GUELTIG));
        String postfach = adresse(box);
        return new Versand(neu, "Ersatzadresse für " + postfach + " bestätigen",
                "Hallo,\n\nfür das Postfach " + postfach + " wurde diese Adresse als Ersatzadresse hinterlegt. "
                + "Über sie lässt sich das Passwort des Postfachs zurücksetzen, wenn es vergessen ist.\n\n"
                + "Bestätige die Adresse über diesen Link. Er gilt 24 Stunden und nur einmal:\n\n"
                + link(box.getMailDomain(), "/postfach/bestaetigen", key) + "\n\n"
                + "Hast du das nicht veranlasst, lass den Link einfach liegen. Die Adresse zählt dann nicht, "
                + "und es geschieht nichts weiter.\n" + fuss());
    }

    /**
     * Der Aufruf für das Panel: wer das Postfach verwaltet, setzt die Adresse selbst, ohne Link und Mail, und
     * bestätigt sie gleich mit. Geprüft wird dasselbe wie im Selbstdienst: kein Ziel, das im Postfach landet.
     */
    public Mailbox ersatzImPanel(long mailboxId, String roh) {
        // Runs in its own transaction, so a failed check rolls back, and the audit entry is
        // written only when the change went through.
        return tx.execute(status -> {
            Mailbox box = mailboxes.findById(mailboxId)
                    .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
            // Access check on the subscription that owns the mail domain, made before the mode
            // check and before anything is written.
            scope.require(box.getMailDomain().getSubscription());
            // A send_only domain has no mailbox that receives mail, so a fallback address has
            // nothing to protect there.
            if (!"full".equals(box.getMailDomain().getMode())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                box.getMailDomain().getName() + " läuft im Modus send_only. Es wurde nichts gespeichert.")
                        .hint("Eine Ersatzadresse braucht ein Postfach mit Empfang.");
            }
            // Same validation as self-service, but the address is confirmed at once and no link or
            // mail is produced.
            ersatzUebernehmen(box, roh);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "MAILBOX_ERSATZADRESSE", "mailbox",
                    String.valueOf(mailboxId), "OK",
                    adresse(box) + " -> " + (box.getErsatzAdresse() == null ? "keine" : box.getErsatzAdresse()));
            return box;
        });
    }

    /** Setzt die Ersatzadresse gleich bestätigt, ohne Link an sie. */
    void ersatzUebernehmen(Mailbox box, String roh) {
        String neu = pruefeErsatz(box, roh);
        // Same early exit as in ersatzSetzen: an unchanged, already confirmed address is neither
        // saved nor re-stamped.
        if (neu != null && neu.equalsIgnoreCase(box.getErsatzAdresse()) && box.getErsatzBestaetigtAm() != null) {
            return;
        }
        Instant jetzt = Instant.now();
        // Any confirmation link still open from an earlier self-service request is consumed, since
        // the address is now set directly.
        schluessel.verbraucheOffene(box.getId(), "BESTAETIGEN", jetzt);
        box.setErsatzAdresse(neu);
        // A removal clears both fields; a new address counts as confirmed from now.
        box.setErsatzBestaetigtAm(neu == null ? null : jetzt);
        mailboxes.save(box);
    }

    /** Verschickt, was {@link #ersatzSetzen} vorbereitet hat. */
    public void versenden(Versand versand) {
        // Null is what ersatzSetzen returns when nothing needs a mail, such as a removal or an
        // unchanged confirmed address.
        if (versand == null) {
            return;
        }
        // Called after the transaction has committed, so a failed send leaves the new address
        // stored but unconfirmed. Entering it again runs ersatzSetzen once more and issues a fresh
        // link.
        try {
            sender.mail(versand.an(), versand.betreff(), versand.text());
        } catch (Exception e) {
            log.warn("Mail an die Ersatzadresse ging nicht hinaus: {}", e.getMessage());
            throw KastraException.of(ErrorCode.POSTFACH_MAIL_NICHT_VERSENDET)
                    .hint("Hinterlege die Adresse später noch einmal. Bleibt es dabei, prüft der Verwalter des "
                            + "Panels unter Einstellungen → Alarmierung den Mailserver.")
                    .detail(String.valueOf(e.getMessage()));
        }
    }

    /** Bestätigt die Ersatzadresse über den Link aus der Mail. Begrenzt je Netz. */
    public Map<String, Object> bestaetigen(String key, String client) {
        // Limited before the transaction, so a blocked request never touches the database.
        begrenze("b:", client);
        return tx.execute(status -> {
            PostfachSchluessel s = gueltigerSchluessel(key, "BESTAETIGEN");
            Mailbox box = s.getMailbox();
            // The key is bound to the address it was mailed to. If the address was changed since,
            // the old link fails even while still unexpired and unused.
            if (!s.getAdresse().equalsIgnoreCase(box.getErsatzAdresse())) {
                throw linkUngueltig();
            }
            Instant jetzt = Instant.now();
            // Marking this key used makes a second click fail in gueltigerSchluessel.
            s.setVerbrauchtAm(jetzt);
            schluessel.save(s);
            box.setErsatzBestaetigtAm(jetzt);
            mailboxes.save(box);
            // No panel user is involved here, so the actor id is null and the mailbox address
            // stands in as the name.
            audit.record(null, adresse(box), "MAILBOX_ERSATZ_BESTAETIGT", "mailbox",
                    String.valueOf(box.getId()), "OK", adresse(box) + " -> " + s.getAdresse());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("postfach", adresse(box));
            m.put("ersatzAdresse", s.getAdresse());
            // Tells the page whether a confirmed address can now be used for forgotten passwords,
            // which the domain's passwort_selbst setting decides.
            m.put("zuruecksetzenErlaubt", box.getMailDomain().isPasswortSelbst());
            m.put("webmail", webmail(box.getMailDomain()));
            return m;
        });
    }

    /**
     * Hinterlegt oder ändert die Ersatzadresse aus dem Webmail. Verlangt das Passwort des Postfachs und den
     * zweiten Faktor, wo er eingeschaltet ist. Ein unbekanntes oder abgeschaltetes Postfach antwortet wie ein
     * falsches Passwort.
     */
    public Map<String, Object> selbstHinterlegen(String postfach, String passwort, String ersatz, String code, String client) {
        // Runs in a transaction that returns the confirmation mail; the response map is filled
        // inside it.
        begrenze("h:", client);
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand versand = tx.execute(status -> {
            Mailbox box = finde(postfach).orElse(null);
            // Counts as active only if mailbox and domain are enabled and the domain receives
            // mail; anything else is answered like a wrong password.
            boolean aktiv = box != null && box.isActive() && box.getMailDomain().isActive()
                    && "full".equals(box.getMailDomain().getMode());
            // A hash comparison always runs, against the dummy hash when there is no active
            // mailbox, so response time does not show whether the mailbox exists. A null password
            // is compared as empty.
            boolean passt = MailPassword.matches(passwort == null ? "" : passwort,
                    aktiv ? box.getPasswordHash() : ATTRAPPE);
            if (!aktiv || !passt) {
                // Failed attempts are audited only for mailboxes that exist; an unknown address
                // leaves no trace.
                if (box != null) {
                    audit.record(null, adresse(box), "MAILBOX_ERSATZ_SELBST", "mailbox", String.valueOf(box.getId()),
                            "FAILED", "Passwort falsch");
                }
                // One error for unknown, disabled and wrong password alike, thrown inside the
                // transaction so nothing is saved.
                throw KastraException.of(ErrorCode.POSTFACH_ANMELDUNG_FEHLGESCHLAGEN)
                        .hint("Gib die vollständige Mailadresse und das Passwort ein, mit dem du dich am Webmail anmeldest.");
            }

            // Der zweite Faktor erst nach dem Passwort.
            zweiFaktor.getObject().fuerErsatzadresse(box, code);

            // Runs in this transaction, so its key and address change commit together with the
            // audit entry below.
            Versand v = ersatzSetzen(box, ersatz);
            audit.record(null, adresse(box), "MAILBOX_ERSATZ_SELBST", "mailbox", String.valueOf(box.getId()), "OK",
                    adresse(box) + " -> " + (box.getErsatzAdresse() == null ? "keine" : box.getErsatzAdresse()));
            ergebnis.put("postfach", adresse(box));
            ergebnis.put("ersatzAdresse", box.getErsatzAdresse());
            ergebnis.put("bestaetigt", box.getErsatzBestaetigtAm() != null);
            ergebnis.put("zuruecksetzenErlaubt", box.getMailDomain().isPasswortSelbst());
            ergebnis.put("webmail", webmail(box.getMailDomain()));
            return v;
        });
        // Sent after commit; if sending fails the caller gets an error even though the address is
        // stored as unconfirmed.
        versenden(versand);
        return ergebnis;
    }

    String pruefeErsatz(Mailbox box, String roh) {
        String wert = roh == null ? "" : roh.trim();
        if (wert.isEmpty()) {
            return null;
        }
        if (wert.length() > 254 || !ADRESSE.matcher(wert).matches()) {
            throw KastraException.of(ErrorCode.POSTFACH_ERSATZ_UNGUELTIG,
                            "\"" + wert + "\" ist keine Mailadresse. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird eine Adresse wie name@example.org.")
                    .field("ersatzAdresse", "keine Mailadresse");
        }
        // The last @ is used, since the local part pattern allows no @ and the match guarantees
        // exactly one.
        int at = wert.lastIndexOf('@');
        wert = wert.substring(0, at) + "@" + wert.substring(at + 1).toLowerCase(Locale.ROOT);

        // Die Ersatzadresse darf nicht in das Postfach führen, das sie absichert, auch nicht über
        // Weiterleitungen: wer sein Passwort vergessen hat, kommt an die Post in diesem Postfach nicht heran.
        String eigene = adresse(box);
        // The comparison is case-insensitive, so the mailbox's own address in any spelling is
        // caught by the first step of the search.
        if (landetIn(wert, eigene)) {
            throw KastraException.of(ErrorCode.POSTFACH_ERSATZ_UNGUELTIG, wert.equalsIgnoreCase(eigene)
                                            ? "Das ist die Adresse des Postfachs selbst. Es wurde nichts gespeichert."
                                            : "Post an " + wert + " landet im Postfach " + eigene + " selbst. Es wurde nichts gespeichert.")
                    .hint("Nimm eine Adresse bei einem anderen Anbieter oder ein anderes Postfach. Wer sein "
                            + "Passwort vergessen hat, kommt an die Post in diesem Postfach nicht heran.")
                    .field("ersatzAdresse", "landet im Postfach selbst");
        }
        return wert;
    }

    /**
     * Ob Post an {@code start} über Weiterleitungen und Catch-All im Postfach {@code ziel} landet.
     *
     * Ein Alias kann auf mehrere Ziele zeigen: {@link MailAlias#getDestination()} ist eine kommagetrennte
     * Liste, und jedes Ziel wird weiter verfolgt.
     */
    private boolean landetIn(String start, String ziel) {
        // Breadth-first search over addresses; gesehen holds every address already handled and
        // also bounds the work.
        Deque<String> offen = new ArrayDeque<>();
        Set<String> gesehen = new HashSet<>();
        offen.add(start.toLowerCase(Locale.ROOT));
        // At most MAX_SCHRITTE distinct addresses are examined; once that many are seen without
        // meeting the target, the search ends and reports false.
        while (!offen.isEmpty() && gesehen.size() < MAX_SCHRITTE) {
            String a = offen.poll();
            // Skipping addresses seen before stops alias loops such as a pointing to b and b back
            // to a.
            if (!gesehen.add(a)) continue;
            if (a.equalsIgnoreCase(ziel)) return true;
            int at = a.lastIndexOf('@');
            // Entries without an @, or with nothing before it, cannot be looked up and are
            // skipped.
            if (at <= 0) continue;
            String lokal = a.substring(0, at);
            // Addresses in domains this panel does not manage end the path here, since their mail
            // goes elsewhere.
            Optional<MailDomain> md = domains.findByName(a.substring(at + 1));
            // Nur Maildomains mit Empfang leiten Post weiter.
            if (md.isEmpty() || !"full".equals(md.get().getMode())) continue;

            // An existing mailbox makes the address known, which rules out the catch-all for it.
            boolean bekannt = mailboxes.findByMailDomainIdAndLocalPart(md.get().getId(), lokal).isPresent();
            for (MailAlias alias : aliases.findByMailDomainIdOrderBySource(md.get().getId())) {
                if (alias.getSource() != null && alias.getSource().equalsIgnoreCase(lokal)) {
                    bekannt = true;
                    ziele(alias.getDestination(), offen);
                }
            }
            // Der Catch-All zählt nur, wenn weder ein Postfach noch ein Alias die Adresse kennt.
            if (!bekannt) ziele(md.get().getCatchAllTarget(), offen);
        }
        return false;
    }

    /** Legt die kommagetrennten Ziele einer Weiterleitung in die Warteschlange. */
    private static void ziele(String liste, Deque<String> offen) {
        // A null list, such as a domain without a catch-all, adds nothing.
        if (liste == null) return;
        for (String z : liste.split(",")) {
            String t = z.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) offen.add(t);
        }
    }

    // --- Passwort vergessen fordert an ---

    /**
     * Schickt den Link zum Zurücksetzen an die Ersatzadresse. Antwortet immer gleich, ob es das Postfach gibt
     * oder nicht. Was nicht hinausgeht, steht im Audit und im Server-Log.
     *
     * Wartet nicht auf den Versand, damit die Antwortzeit nicht verrät, ob es das Postfach gibt.
     */
    public void vergessen(String postfach, String client) {
        // The limit is the only thing that can fail synchronously; everything after it gives the
        // same empty answer.
        begrenze("v:", client);
        // Goes through the proxy, so the lookup and sending run on the async executor and this
        // call returns before either is done. Null becomes an empty string.
        self.getObject().vergessenImHintergrund(postfach == null ? "" : postfach.trim());
    }

    @Async("alertExecutor")
    public void vergessenImHintergrund(String postfach) {
        Versand versand;
        try {
            // The key is committed before sending, so a failed send still leaves a valid link
            // counting toward the hourly limit.
            versand = tx.execute(status -> linkZumZuruecksetzen(postfach));
        } catch (RuntimeException e) {
            log.warn("Link zum Zurücksetzen für {} nicht angelegt: {}", postfach, e.getMessage());
            return;
        }
        // Null means there was no mailbox or a reason not to send; the audit already holds the
        // reason where a mailbox exists.
        if (versand == null) return;
        try {
            sender.mail(versand.an(), versand.betreff(), versand.text());
        } catch (Exception e) {
            log.warn("Link zum Zurücksetzen für {} ging nicht hinaus: {}", postfach, e.getMessage());
        }
    }

    private Versand linkZumZuruecksetzen(String postfach) {
        // An unknown address returns without audit, because there is no mailbox to record it
        // against.
        Mailbox box = finde(postfach).orElse(null);
        if (box == null) {
            return null;
        }
        MailDomain md = box.getMailDomain();
        String an = box.getErsatzAdresse();
        // The first matching reason wins, in this order: disabled mailbox or domain, send-only
        // domain, reset switched off, no confirmed address.
        String grund = !box.isActive() || !md.isActive() ? "Postfach abgeschaltet"
                : !"full".equals(md.getMode()) ? "Maildomain ohne Empfang"
                : !md.isPasswortSelbst() ? "Zurücksetzen für die Maildomain abgeschaltet"
                : an == null || box.getErsatzBestaetigtAm() == null ? "keine bestätigte Ersatzadresse"
                : null;
        Instant jetzt = Instant.now();
        // Counted only when nothing else blocks: with LINKS_JE_STUNDE at 3, three reset keys
        // created in the past hour make the fourth request refused until the oldest is older than
        // an hour.
        if (grund == null && schluessel.countByMailboxIdAndArtAndAngelegtAmAfter(box.getId(), "ZURUECKSETZEN",
                jetzt.minus(Duration.ofHours(1))) >= LINKS_JE_STUNDE) {
            grund = "schon " + LINKS_JE_STUNDE + " Links in der letzten Stunde";
        }
        // Refusals are audited as SKIPPED with the reason, visible to administrators but never to
        // the requester.
        if (grund != null) {
            audit.record(null, adresse(box), "MAILBOX_PASSWORT_LINK", "mailbox", String.valueOf(box.getId()),
                    "SKIPPED", grund);
            return null;
        }
        // Bound to the current fallback address; neuesPasswort rejects the key if that address
        // changes before use.
        String key = neuerSchluessel(box, "ZURUECKSETZEN", an, jetzt.plus(ZURUECKSETZEN_GUELTIG));
        // Throws when no panel address is set, which rolls back this transaction including the new
        // key.
        String ziel = link(md, "/postfach/neues-passwort", key);
        audit.record(null, adresse(box), "MAILBOX_PASSWORT_LINK", "mailbox", String.valueOf(box.getId()),
                "OK", "an " + an);
        String p = adresse(box);
        return new Versand(an, "Neues Passwort für " + p,
                "Hallo,\n\nfür das Postfach " + p + " wurde ein neues Passwort angefordert. "
                + "Über diesen Link setzt du es. Er gilt 30 Minuten und nur einmal:\n\n"
                + ziel + "\n\n"
                + "Hast du das nicht angefordert, lass den Link liegen. Das bisherige Passwort bleibt dann gültig.\n"
                + fuss());
    }

    // --- Passwort vergessen setzt ---

    /**
     * Setzt mit dem Link aus der Mail ein neues Passwort. Danach geht ein Hinweis an das Postfach selbst,
     * erst nach dem Commit und außerhalb der Transaktion.
     */
    public Map<String, Object> neuesPasswort(String key, String passwort, String client) {
        // Limited before the length check, so probing password lengths also uses up the budget.
        begrenze("n:", client);
        // Checked before the key is looked at, so a too-short password leaves the link unused, as
        // the hint says.
        if (passwort == null || passwort.length() < MINDESTLAENGE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Passwort ist zu kurz. Es wurde nichts geändert.")
                    .hint("Mindestens zehn Zeichen. Der Link bleibt gültig.")
                    .field("passwort", "mindestens zehn Zeichen");
        }
        if (passwort.length() > HOECHSTLAENGE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Passwort ist zu lang. Es wurde nichts geändert.")
                    .hint("Höchstens " + HOECHSTLAENGE + " Zeichen. Der Link bleibt gültig.")
                    .field("passwort", "höchstens " + HOECHSTLAENGE + " Zeichen");
        }
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            // Rejects unknown, wrong-kind, used or expired keys with the same error.
            PostfachSchluessel s = gueltigerSchluessel(key, "ZURUECKSETZEN");
            Mailbox box = s.getMailbox();
            MailDomain md = box.getMailDomain();
            // Der Link gilt nur, solange Postfach und Maildomain aktiv sind, das Zurücksetzen erlaubt ist und
            // die Ersatzadresse noch dieselbe bestätigte ist.
            if (!box.isActive() || !md.isActive() || !md.isPasswortSelbst()
                    || box.getErsatzBestaetigtAm() == null
                    || !s.getAdresse().equalsIgnoreCase(box.getErsatzAdresse())) {
                throw linkUngueltig();
            }
            Instant jetzt = Instant.now();
            // Replacing the hash also drops a provisional password, which is why the change flag
            // is cleared.
            box.setPasswordHash(MailPassword.hash(passwort));
            // Ein vorläufiges Passwort ist damit ersetzt.
            box.setPasswortWechseln(false);
            mailboxes.save(box);
            // Alle offenen Links zum Zurücksetzen verfallen.
            schluessel.verbraucheOffene(box.getId(), "ZURUECKSETZEN", jetzt);

            String p = adresse(box);
            audit.record(null, p, "MAILBOX_PASSWORD", "mailbox", String.valueOf(box.getId()), "OK",
                    p + " über Passwort vergessen, Link an " + s.getAdresse());
            // A domain without a server has nothing to push; otherwise the new password is applied
            // in the background.
            if (md.getServer() != null) {
                apply.applyAsync(md.getServer().getId(), null, null, "Passwort von " + p + " über Passwort vergessen neu gesetzt");
            }
            ergebnis.put("postfach", p);
            ergebnis.put("webmail", webmail(md));
            // Goes to the mailbox itself, with the fallback address shortened by verdeckt so the
            // mail does not reveal it in full.
            return new Versand(p, "Das Passwort von " + p + " wurde geändert",
                    "Hallo,\n\ndas Passwort dieses Postfachs wurde am "
                            + ZEITPUNKT.format(jetzt.atZone(ZoneId.systemDefault()))
                            + " über \"Passwort vergessen\" neu gesetzt. "
                            + "Der Link dazu ging an die Ersatzadresse " + verdeckt(s.getAdresse()) + ".\n\n"
                            + "Warst du das nicht, wende dich sofort an den, der dein Postfach verwaltet: "
                            + "dann hat jemand anderes Zugriff auf die Ersatzadresse.\n" + fuss());
        });
        // Der Hinweis geht erst hinaus, wenn die Änderung festgeschrieben ist.
        self.getObject().hinweisVersenden(hinweis);
        // The map was filled inside the transaction and is returned only once it committed.
        return ergebnis;
    }

    /** Verschickt einen Hinweis im Hintergrund; ein Fehler beim Versand landet nur im Log. */
    @Async("alertExecutor")
    public void hinweisVersenden(Versand versand) {
        // Runs on the alertExecutor thread, so the caller's response never waits for or fails on
        // the mail.
        try {
            sender.mail(versand.an(), versand.betreff(), versand.text());
        } catch (Exception e) {
            log.warn("Hinweis an {} ging nicht hinaus: {}", versand.an(), e.getMessage());
        }
    }

    // --- Passwort im Webmail ändern ---

    /**
     * Ändert das Passwort aus dem Webmail. Verlangt das bisherige Passwort und den zweiten Faktor, wo er
     * eingeschaltet ist. Falsche bisherige Passwörter werden je Postfach gezählt; nach {@link #FEHLVERSUCHE}
     * im {@link #FEHLER_FENSTER} ist das Ändern gesperrt.
     */
    public Map<String, Object> passwortAendern(String postfach, String passwort, String neu, String code, String herkunft, String client) {
        // Uses its own prefix and the higher AENDERN_JE_MINUTE limit instead of
        // ANFRAGEN_JE_MINUTE.
        begrenze("a:", client, AENDERN_JE_MINUTE);
        // Length is checked before any lookup, so a rejected new password never counts as a failed
        // attempt.
        pruefeNeues(neu);
        Map<String, Object> ergebnis = new LinkedHashMap<>();
        Versand hinweis = tx.execute(status -> {
            Mailbox box = finde(postfach).orElse(null);
            boolean aktiv = box != null && box.isActive() && box.getMailDomain().isActive()
                    && "full".equals(box.getMailDomain().getMode());
            // The lock is checked before the old password, so while locked even the right password
            // is refused. Unknown addresses have no counter.
            if (box != null) {
                pruefeGesperrt(box);
            }
            boolean passt = MailPassword.matches(passwort == null ? "" : passwort,
                    aktiv ? box.getPasswordHash() : ATTRAPPE);
            // Inactive mailboxes that exist also collect failed attempts, as does every wrong
            // password.
            if (!aktiv || !passt) {
                if (box != null) {
                    fehlversuch(box);
                    audit.record(null, adresse(box), "MAILBOX_PASSWORD", "mailbox", String.valueOf(box.getId()),
                            "FAILED", "Passwort ändern: bisheriges Passwort falsch" + PostfachZweiFaktor.herkunftText(herkunft));
                }
                throw KastraException.of(ErrorCode.POSTFACH_ANMELDUNG_FEHLGESCHLAGEN)
                        .hint("Gib das Passwort ein, mit dem du dich gerade angemeldet hast.")
                        .field("passwort", "stimmt nicht");
            }
            // Compared against the current hash, so reusing the same password fails; the hint
            // differs when the current one is provisional.
            if (MailPassword.matches(neu, box.getPasswordHash())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Das neue Passwort ist dasselbe wie das bisherige. Es wurde nichts geändert.")
                        .hint(box.isPasswortWechseln()
                                ? "Das bisherige Passwort ist vorläufig. Wähle ein eigenes."
                                : "Wähle ein anderes Passwort.")
                        .field("neu", "dasselbe wie bisher");
            }

            // Der zweite Faktor erst nach dem Passwort.
            zweiFaktor.getObject().fuerAenderung(box, code, "Passwort ändern");

            // One timestamp is used for consuming open links and for the notice text.
            Instant jetzt = Instant.now();
            // Read before the flag is cleared, for the audit text only.
            boolean vorlaeufig = box.isPasswortWechseln();
            box.setPasswordHash(MailPassword.hash(neu));
            box.setPasswortWechseln(false);
            mailboxes.save(box);
            // Offene Links zum Zurücksetzen verfallen.
            schluessel.verbraucheOffene(box.getId(), "ZURUECKSETZEN", jetzt);
            // A successful change clears this mailbox's counter.
            fehler.remove(box.getId());

            String p = adresse(box);
            audit.record(null, p, "MAILBOX_PASSWORD", "mailbox", String.valueOf(box.getId()), "OK",
                    p + " im Webmail geändert" + (vorlaeufig ? ", das vorläufige ist ersetzt" : "")
                            + PostfachZweiFaktor.herkunftText(herkunft));
            if (box.getMailDomain().getServer() != null) {
                apply.applyAsync(box.getMailDomain().getServer().getId(), null, null, "Passwort von " + p + " im Webmail geändert");
            }
            ergebnis.put("postfach", p);
            return new Versand(p, "Das Passwort von " + p + " wurde geändert",
                    "Hallo,\n\ndas Passwort dieses Postfachs wurde am "
                            + ZEITPUNKT.format(jetzt.atZone(ZoneId.systemDefault()))
                            + " im Webmail geändert. Mailprogramme melden sich ab jetzt mit dem neuen Passwort an.\n\n"
                            + "Warst du das nicht, wende dich sofort an den, der dein Postfach verwaltet: "
                            + "dann kennt jemand anderes dein Passwort.\n" + fuss());
        });
        // Wie beim Zurücksetzen: der Hinweis erst, wenn das neue Passwort festgeschrieben ist.
        self.getObject().hinweisVersenden(hinweis);
        return ergebnis;
    }

    /** Prüft die Länge des neuen Passworts. */
    static void pruefeNeues(String neu) {
        // Lengths are counted in Java chars: 9 fails, 10 passes, 200 passes, 201 fails.
        if (neu == null || neu.length() < MINDESTLAENGE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das neue Passwort ist zu kurz. Es wurde nichts geändert.")
                    .hint("Mindestens zehn Zeichen. Eine Folge aus vier Wörtern ist leichter zu "
                            + "merken und schwerer zu raten als acht Sonderzeichen.")
                    .field("neu", "mindestens zehn Zeichen");
        }
        if (neu.length() > HOECHSTLAENGE) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das neue Passwort ist zu lang. Es wurde nichts geändert.")
                    .hint("Höchstens " + HOECHSTLAENGE + " Zeichen.")
                    .field("neu", "höchstens " + HOECHSTLAENGE + " Zeichen");
        }
    }

    /**
     * The whole check runs on the deque's own lock, because the ConcurrentHashMap protects only
     * the map and not the deque inside it.
     */
    private void pruefeGesperrt(Mailbox box) {
        Deque<Instant> liste = fehler.get(box.getId());
        if (liste == null) {
            return;
        }
        synchronized (liste) {
            // Fehlversuche außerhalb des Fensters fallen heraus.
            Instant grenze = Instant.now().minus(FEHLER_FENSTER);
            // Entries are appended with the current time, so the oldest sits at the front and
            // pruning stops at the first one inside the window.
            while (!liste.isEmpty() && liste.peekFirst().isBefore(grenze)) {
                liste.pollFirst();
            }
            // Example: five failures within 15 minutes lock changes; once the oldest is older than
            // 15 minutes it is dropped here and four remain, so the next try is allowed.
            if (liste.size() >= FEHLVERSUCHE) {
                throw KastraException.of(ErrorCode.POSTFACH_ZU_VIELE_VERSUCHE)
                        .hint("Nach " + FEHLVERSUCHE + " falschen Passwörtern lässt sich das Passwort "
                                + FEHLER_FENSTER.toMinutes() + " Minuten lang nicht ändern. "
                                + "Die Anmeldung am Webmail berührt das nicht.");
            }
        }
    }

    private void fehlversuch(Mailbox box) {
        // computeIfAbsent creates the deque atomically, so two concurrent failures share one list.
        // Entries leave only through pruning in pruefeGesperrt or removal after a successful
        // change.
        Deque<Instant> liste = fehler.computeIfAbsent(box.getId(), k -> new ArrayDeque<>());
        synchronized (liste) {
            liste.addLast(Instant.now());
        }
    }

    /**
     * Default limit for the public calls.
     */
    private void begrenze(String art, String client) {
        begrenze(art, client, ANFRAGEN_JE_MINUTE);
    }

    private void begrenze(String art, String client, int grenze) {
        // The key joins the call's prefix with Minutenzaehler.netz(client), so each kind of call
        // has its own count per network.
        if (!zaehler.erlaubt(art + Minutenzaehler.netz(client), grenze, false)) {
            throw KastraException.of(ErrorCode.POSTFACH_ZU_VIELE_VERSUCHE)
                    .hint("Warte eine Minute und versuche es dann noch einmal.");
        }
    }

    private Optional<Mailbox> finde(String postfach) {
        // The whole address is lowercased, so lookups use a lowercased local part and domain.
        String a = postfach == null ? "" : postfach.trim().toLowerCase(Locale.ROOT);
        int at = a.lastIndexOf('@');
        if (at <= 0 || at == a.length() - 1 || a.length() > 254) {
            return Optional.empty();
        }
        return domains.findByName(a.substring(at + 1))
                .flatMap(md -> mailboxes.findByMailDomainIdAndLocalPart(md.getId(), a.substring(0, at)));
    }

    /** Prüft Art, Verbrauch und Ablauf eines Links an einem Ort. */
    private PostfachSchluessel gueltigerSchluessel(String key, String art) {
        // Blank or over-long keys are refused before hashing or any query.
        if (key == null || key.isBlank() || key.length() > 200) {
            throw linkUngueltig();
        }
        // Only the hash is stored, so the trimmed key is hashed the same way as in neuerSchluessel
        // and looked up by that value.
        PostfachSchluessel s = schluessel.findByHash(hash(key.trim()))
                .orElseThrow(PostfachSelbstbedienung::linkUngueltig);
        // Wrong kind, already used and expired all get the same error, so the caller cannot tell
        // them apart.
        if (!art.equals(s.getArt()) || s.getVerbrauchtAm() != null || s.getGueltigBis().isBefore(Instant.now())) {
            throw linkUngueltig();
        }
        return s;
    }

    /**
     * A fresh exception per call, shared by every reason a link is refused.
     */
    private static KastraException linkUngueltig() {
        return KastraException.of(ErrorCode.POSTFACH_LINK_UNGUELTIG)
                .hint("Fordere einen neuen Link an. Ein Link gilt nur einmal und nur für kurze Zeit.");
    }

    /** In der Datenbank steht nur der Hash des Schlüssels, der Klarschlüssel geht nur in den Link. */
    private String neuerSchluessel(Mailbox box, String art, String an, Instant gueltigBis) {
        // 32 random bytes become a 43-character URL-safe key without padding, which fits the
        // 200-character cap in gueltigerSchluessel.
        byte[] roh = new byte[32];
        zufall.nextBytes(roh);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(roh);
        PostfachSchluessel s = new PostfachSchluessel();
        s.setMailbox(box);
        s.setArt(art);
        // Only the hash is saved; the plain key exists solely in the returned string and in the
        // link built from it.
        s.setHash(hash(key));
        s.setAdresse(an);
        s.setGueltigBis(gueltigBis);
        schluessel.save(s);
        return key;
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
     */
    static String hash(String key) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // in practice.
            throw new IllegalStateException("SHA-256 fehlt in dieser Java-Laufzeit", e);
        }
    }

    /** Der Schlüssel steht im Fragment, nicht in der Query: so geht er bei keinem Aufruf an den Server. */
    private String link(MailDomain md, String pfad, String key) {
        // Lieber keine Mail als eine mit kaputtem Link.
        String panel = seitenAdresse(md);
        // Throwing here rolls back the surrounding transaction, so no key or address change is
        // saved without a usable link.
        if (panel.isEmpty()) {
            throw KastraException.of(ErrorCode.POSTFACH_MAIL_NICHT_VERSENDET,
                            "Die Adresse des Panels ist nicht eingestellt, ein Link in der Mail hätte kein "
                            + "Ziel. Es wurde nichts gespeichert.")
                    .hint("Setze KASTRA_PANEL_URL in /etc/kastra/control-plane.env und starte die Control "
                            + "Plane neu.");
        }
        // The key goes after the fragment marker, e.g. panel address plus
        // "/postfach/bestaetigen#k=" plus the key.
        return panel + pfad + "#k=" + key;
    }

    /** Die Signatur unter jeder Mail. */
    private String fuss() {
        // Without a configured host the signature simply names Kastra without a location.
        String host = PanelAdresse.host(props);
        return "\n-- \nKastra" + (host.isEmpty() ? "" : " auf " + host)
                + "\nDiese Mail wurde automatisch verschickt.\n";
    }

    /** Die Adresse der Seite, auf die die Links für diese Maildomain zeigen; leer, wenn keine eingestellt ist. */
    public String seitenAdresse(MailDomain md) {
        return webmailNamen.seitenAdresse(md);
    }

    private String webmail(MailDomain md) {
        // An empty name means no webmail host is set for the domain, and the panel's own webmail
        // path is used instead.
        String name = webmailNamen.fuer(md);
        return name.isEmpty() ? PanelAdresse.von(props) + "/webmail/" : "https://" + name + "/";
    }

    /** Die volle Adresse des Postfachs. */
    static String adresse(Mailbox box) {
        // Built from the stored local part and domain name; finde and the comparisons in landetIn
        // rely on this exact form.
        return box.getLocalPart() + "@" + box.getMailDomain().getName();
    }

    /** Kürzt eine Adresse auf ihr erstes Zeichen und die Domain. */
    static String verdeckt(String adresse) {
        int at = adresse.lastIndexOf('@');
        if (at <= 0) {
            return "…";
        }
        return adresse.charAt(0) + "…" + adresse.substring(at);
    }
}
