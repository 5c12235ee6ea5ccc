/*
 * Hands a mail archive over to the customer and then deletes its entries. paketVorbereiten checks
 * the archive and fixes the highest living number. seite pages the messages up to that number, and
 * paketEintragen records the package description with its SHA-256 as an access entry of kind ART.
 * bestaetigen accepts only the checksum of the newest such entry, fetches again, refuses if mail
 * arrived past the package, deletes in batches and ends the archive. Transactional steps are
 * called through the self proxy, so each runs in its own transaction; a plain this-call would
 * bypass Spring's proxy and its @Transactional settings.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivEintrag;
import com.galrono.kastra.domain.MailArchivLoeschung;
import com.galrono.kastra.domain.MailArchivZugriff;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.MailArchivEintragRepository;
import com.galrono.kastra.repo.MailArchivLoeschungRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivSperreRepository;
import com.galrono.kastra.repo.MailArchivZugriffRepository;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Herausgabe eines Mail-Archivs an den Kunden. Danach sind die Eintraege
 * geloescht und das Archiv beendet.
 *
 * <ol>
 *   <li>{@link #paketVorbereiten(long)} prueft, holt frische Eintraege ab und
 *       liefert den Stand, aus dem das Paket gebaut wird.</li>
 *   <li>{@link #seite(Vorbereitung, long)} liest die Nachrichten seitenweise.</li>
 *   <li>{@link #paketEintragen(Vorbereitung, long, long, String)} haelt das
 *       ausgegebene Paket samt SHA-256 fest.</li>
 *   <li>{@link #bestaetigen(long, String)} verlangt die SHA-256 des Pakets und
 *       loescht erst dann.</li>
 * </ol>
 */
@Service
public class MailArchivHerausgabe {

    private static final Logger log = LoggerFactory.getLogger(MailArchivHerausgabe.class);

    /** Art des Zugriffs in {@link MailArchivZugriff} fuer Herausgaben. */
    public static final String ART = "herausgabe";

    /** Anfang des Grundes der Loeschung nach der Herausgabe. */
    public static final String GRUND = "An den Kunden herausgegeben";

    /** Wie viele Nachrichten eine Seite traegt. */
    private static final int SEITE = 500;

    /** Wie viele Eintraege je Loeschgang. */
    private static final int STAPEL = 2000;

    /**
     * Must stay in step with paketText. The four groups are count, bisNr, bytes and checksum, and
     * the checksum must be 64 lowercase hex characters.
     */
    private static final Pattern PAKET =
            Pattern.compile("(\\d+) Mails bis Nr\\. (\\d+), (\\d+) Bytes, SHA-256 ([0-9a-f]{64})");
    /**
     * Used on input that pruefsumme has already lowercased and cut, so it only has to accept
     * exactly 64 lowercase hex characters.
     */
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    private final MailArchivRepository archive;
    private final MailArchivEintragRepository eintraege;
    private final MailArchivSperreRepository sperren;
    private final MailArchivZugriffRepository zugriffe;
    private final MailArchivLoeschungRepository loeschungen;
    private final MailArchivService service;
    private final MailArchivEinsicht einsicht;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<MailArchivHerausgabe> self;

    public MailArchivHerausgabe(MailArchivRepository archive, MailArchivEintragRepository eintraege,
            MailArchivSperreRepository sperren, MailArchivZugriffRepository zugriffe,
            MailArchivLoeschungRepository loeschungen, MailArchivService service,
            MailArchivEinsicht einsicht, AuditService audit, CurrentUser currentUser,
            ObjectProvider<MailArchivHerausgabe> self) {
        this.archive = archive; this.eintraege = eintraege; this.sperren = sperren;
        this.zugriffe = zugriffe; this.loeschungen = loeschungen; this.service = service;
        this.einsicht = einsicht; this.audit = audit; this.currentUser = currentUser;
        this.self = self;
    }

    /** Eintrag im Protokoll einer Herausgabe. */
    public record Paket(Instant am, String von, long nachrichten, long bisNr, long bytes, String sha256) {}

    /** Die Beschreibung einer Herausgabe, wie das Protokoll sie festhaelt. Eine Zeile. */
    static String paketText(long nachrichten, long bisNr, long bytes, String sha256) {
        // For example, paketText(3, 17, 2048, s) gives "Paket für die Herausgabe: 3 Mails bis Nr.
        // 17, 2048 Bytes, SHA-256 " followed by s, which PAKET later reads back.
        return "Paket f\u00fcr die Herausgabe: " + nachrichten + " Mails bis Nr. " + bisNr
                + ", " + bytes + " Bytes, SHA-256 " + sha256;
    }

    /** Holt ein Paket wieder aus seiner Beschreibung. {@code null}, wo keins steht. */
    static Paket paketAus(Instant am, String von, String detail) {
        // A null detail is matched as the empty string and so yields null. find searches anywhere
        // in the text, so the German prefix of paketText is not required.
        Matcher m = PAKET.matcher(detail == null ? "" : detail);
        if (!m.find()) return null;
        // A digit run beyond the long range makes Long.parseLong throw NumberFormatException
        // rather than return null.
        return new Paket(am, von, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                Long.parseLong(m.group(3)), m.group(4));
    }

    /**
     * Die eingegebene Pruefsumme, klein geschrieben. Die Ausgabe von sha256sum,
     * "summe" oder "summe  datei", geht beides durch; alles andere ergibt
     * {@code null}.
     */
    static String pruefsumme(String eingabe) {
        if (eingabe == null) return null;
        // Trimming first matters: an input such as " ABC...  paket.zip" becomes "abc...
        // paket.zip", and its first space then marks the end of the sum.
        String s = eingabe.trim().toLowerCase(Locale.ROOT);
        int luecke = s.indexOf(' ');
        // Only a space separates here. With a tab separator the whole string stays and fails
        // HEX64, so the result is null.
        if (luecke > 0) s = s.substring(0, luecke); // nur die Summe vor dem Dateinamen
        // Anything other than exactly 64 hex characters, for example 63 characters or a non-hex
        // letter, gives null, which bestaetigen turns into VALIDATION_FAILED.
        return HEX64.matcher(s).matches() ? s : null;
    }

    /** Stand, aus dem das Paket gebaut wird. */
    public record Vorbereitung(long serverId, long archivId, String domainName, long bisNr,
            long nachrichten, Long userId, String username) {}

    /**
     * Prueft Sichtbarkeit, Recht und Bereitschaft, holt frische Eintraege ab
     * und liefert den Stand fuer das Paket.
     */
    public Vorbereitung paketVorbereiten(long archivId) {
        // Order matters: visibility, then right, then readiness in its own read-only transaction.
        // Only after these checks pass does abholen fetch entries, so nothing is fetched for an
        // archive that may not be handed out.
        MailArchiv a = einsicht.requireSichtbar(archivId);
        einsicht.requireHerausgabeRecht(a);
        self.getObject().requireBereit(archivId);
        service.abholen(archivId);
        // Runs after abholen and in a fresh read-only transaction, so bisNr and the count already
        // include the entries just fetched.
        return self.getObject().vorbereitung(archivId);
    }

    @Transactional(readOnly = true)
    public Vorbereitung vorbereitung(long archivId) {
        // A missing archive ends in NoSuchElementException from orElseThrow.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // Null means no living entry at all; the package would be empty, so preparation stops with
        // MAIL_ARCHIV_HERAUSGABE_OFFEN.
        Long bis = eintraege.hoechsteLebende(archivId);
        if (bis == null) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    "Im Mail-Archiv von " + a.getDomainName()
                            + " liegt keine Mail. Es gibt nichts herauszugeben.")
                    .hint("Ein leeres Archiv, das nicht mehr erfasst, l\u00e4sst sich aufl\u00f6sen.");
        }
        // Captures the current user here so that paketEintragen, called later with this record,
        // logs the same user and bisNr the package was built for.
        return new Vorbereitung(a.getServer().getId(), archivId, a.getDomainName(), bis,
                eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId),
                currentUser.userIdOrNull(), currentUser.usernameOrSystem());
    }

    /** Eine Seite Nachrichten ab {@code abNr} bis zur Nr. des Pakets. */
    @Transactional(readOnly = true)
    public List<MailArchivEinsicht.Leseauftrag> seite(Vorbereitung v, long abNr) {
        // Reads at most SEITE (500) living entries between abNr and the package's bisNr. Anything
        // numbered above bisNr never enters the package, even if it arrived during paging.
        return eintraege.lebendeAb(v.archivId(), abNr, v.bisNr(), SEITE).stream()
                .map(e -> new MailArchivEinsicht.Leseauftrag(v.serverId(), v.archivId(),
                        e.getNr(), e.getTag(), e.getSha256(), MailArchivEinsicht.zeile(e)))
                .toList();
    }

    /** Haelt das ausgegebene Paket im Protokoll fest. */
    @Transactional
    public Paket paketEintragen(Vorbereitung v, long nachrichten, long bytes, String sha256) {
        // The access entry is the only store of the package: its detail text is what letztesPaket
        // parses back and what bestaetigen compares against.
        MailArchivZugriff z = new MailArchivZugriff();
        z.setArchivId(v.archivId());
        z.setUserId(v.userId());
        z.setUsername(v.username());
        z.setArt(ART);
        z.setDetail(paketText(nachrichten, v.bisNr(), bytes, sha256));
        // The saved instance is kept because the returned Paket takes its time from getAm of the
        // stored entry.
        z = zugriffe.save(z);
        audit.record(v.userId(), v.username(), "MAIL_ARCHIV_HERAUSGABE_PAKET", "mail_archiv",
                String.valueOf(v.archivId()), "OK",
                "Paket f\u00fcr die Herausgabe des Mail-Archivs von " + v.domainName()
                        + ": " + nachrichten + " Mails, SHA-256 " + sha256);
        // The count and bytes are what the caller reports, while bisNr comes from the
        // Vorbereitung. This lets the stored text and the returned Paket agree with each other.
        return new Paket(z.getAm(), v.username(), nachrichten, v.bisNr(), bytes, sha256);
    }

    /** Stand der Herausgabe eines Archivs. */
    @Transactional(readOnly = true)
    public Map<String, Object> stand(long archivId) {
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // The living count is read once and used both for the map and for deciding whether the
        // archive counts as handed over.
        long lebende = eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("erfasst", a.isErfasst());
        m.put("mailDomainId", a.getMailDomain() == null ? null : a.getMailDomain().getId());
        m.put("nachrichten", lebende);
        m.put("sperren", sperren.countByArchivIdAndAufgehobenAmIsNull(archivId));
        // Whether the current user may hand out, as judged by einsicht; the map reports it without
        // throwing.
        m.put("darfPaket", einsicht.darfHerausgeben(archivId));
        Paket p = letztesPaket(archivId);
        // Null when no package has been recorded, or when the newest access entry of kind ART does
        // not parse as one.
        m.put("paket", p == null ? null : paketKarte(p));
        // Handed over only when no living entries are left and the newest deletion carries the
        // GRUND reason.
        Herausgegeben h = herausgegeben(archivId, lebende);
        m.put("herausgegebenAm", h == null ? null : h.am());
        m.put("herausgegebenGrund", h == null ? null : h.grund());
        return m;
    }

    private static Map<String, Object> paketKarte(Paket p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("am", p.am());
        m.put("von", p.von());
        m.put("nachrichten", p.nachrichten());
        m.put("bisNr", p.bisNr());
        m.put("bytes", p.bytes());
        m.put("sha256", p.sha256());
        return m;
    }

    /** Das zuletzt eingetragene Paket, samt Pruefsumme. {@code null}, wo keins lag. */
    private Paket letztesPaket(long archivId) {
        // Ordered newest first and limited to one row, so only the latest access entry of kind ART
        // is examined. If its detail does not parse, the result is null even when an older entry
        // would.
        for (MailArchivZugriff z : zugriffe.findByArchivIdAndArtOrderByIdDesc(
                archivId, ART, Limit.of(1))) {
            return paketAus(z.getAm(), z.getUsername(), z.getDetail());
        }
        return null;
    }

    /** Zeitpunkt und Grund der Loeschung, mit der das Archiv herausgegeben wurde. */
    private record Herausgegeben(Instant am, String grund) {}

    /**
     * Any living entry means the archive is not handed over, whatever the deletion log says.
     */
    private Herausgegeben herausgegeben(long archivId, long lebende) {
        if (lebende > 0) return null;
        // Only the newest deletion decides. If its reason is null or lacks the GRUND prefix, the
        // result is null even when an older deletion had it.
        for (MailArchivLoeschung l : loeschungen.findByArchivIdOrderByIdDesc(archivId)) {
            if (l.getGrund() == null || !l.getGrund().startsWith(GRUND)) return null;
            return new Herausgegeben(l.getAm(), l.getGrund());
        }
        return null;
    }

    /** Wann das Archiv herausgegeben wurde, oder {@code null}. */
    @Transactional(readOnly = true)
    public Instant herausgegebenAm(long archivId) {
        // Same rule as in stand, with the living count read inside this read-only transaction.
        Herausgegeben h = herausgegeben(archivId, eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId));
        return h == null ? null : h.am();
    }

    /** Verlangt ein Archiv, das nicht mehr erfasst und noch nicht herausgegeben ist. */
    @Transactional(readOnly = true)
    public void requireBereit(long archivId) {
        // Throws NoSuchElementException when the archive is missing; callers rely on this running
        // before any deletion.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // Was noch erfasst, wuerde nach dem Paket weiter wachsen.
        if (a.isErfasst()) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_LAEUFT,
                    "Das Mail-Archiv von " + a.getDomainName()
                            + " erfasst noch. Es wurde nichts herausgegeben und nichts gel\u00f6scht.")
                    .hint("Schalte die Archivierung an der Maildomain ab. Sonst fehlte im Paket, was danach noch eingeht.");
        }
        // An archive with no living entries and a newest GRUND deletion is already handed over, so
        // a second handover is refused with CONFLICT.
        if (herausgegeben(archivId, eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId)) != null) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Das Mail-Archiv von " + a.getDomainName()
                            + " ist schon herausgegeben. Es ist leer, und es wurde nichts ge\u00e4ndert.");
        }
    }

    /**
     * Bestaetigt die Herausgabe mit der Pruefsumme des zuletzt eingetragenen
     * Pakets, loescht dessen Eintraege stapelweise auf dem Node und beendet
     * das Archiv.
     *
     * @param eingabe die eingegebene SHA-256 des Pakets
     * @return wie viele Eintraege geloescht wurden
     */
    public int bestaetigen(long archivId, String eingabe) {
        // Not transactional itself. Each check, count and deletion step runs in its own
        // transaction through the proxy, so completed batches stay deleted even if a later step
        // throws.
        MailArchiv a = einsicht.requireSichtbar(archivId);
        einsicht.requireHerausgabeRecht(a);
        // The checksum is normalised before anything is checked. Bad input stops here before any
        // fetching or deletion.
        String sha = pruefsumme(eingabe);
        if (sha == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das ist keine SHA-256. Es wurde nichts gel\u00f6scht.")
                    .hint("Erwartet werden 64 Zeichen aus 0-9 und a-f, so wie sha256sum sie f\u00fcr das angekommene Paket ausgibt.")
                    .field("sha256", "64 Zeichen aus 0-9 und a-f");
        }
        // Checks readiness, that the checksum matches the newest package, and that no lock is
        // open; it returns that package, whose bisNr bounds the deletion.
        Paket p = self.getObject().requirePaket(archivId, sha);
        // Noch einmal frisch abholen, um Nachgekommenes zu sehen.
        service.abholen(archivId);
        // Counts living entries numbered above the package's bisNr. For example, with bisNr 17 and
        // new entries 18 and 19, neu is 2 and nothing is deleted.
        long neu = self.getObject().dazugekommen(archivId, p.bisNr());
        if (neu > 0) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    "Seit dem Paket sind " + neu + " Mails ins Archiv von " + a.getDomainName()
                            + " gekommen. Sie w\u00e4ren nicht herausgegeben worden.")
                    .hint("Hole ein neues Paket und best\u00e4tige dessen Pr\u00fcfsumme; es l\u00f6st das alte ab.");
        }
        // The reason starts with GRUND, which is how herausgegeben later recognises this deletion,
        // and carries the confirmed checksum.
        String grund = GRUND + ", Paket SHA-256 " + sha;
        String wer = currentUser.usernameOrSystem();
        int gesamt = 0;
        // Stapelweise loeschen, bis keine Auftraege mehr kommen oder der Node nichts mehr loescht.
        for (int runde = 0; runde < 10_000; runde++) {
            // Always read from number 0 up to bisNr. Deleted entries stop being living, so each
            // round picks up what is still left.
            MailArchivService.Stapel st = self.getObject().stapel(archivId, p.bisNr());
            if (st.auftraege().isEmpty()) {
                break;
            }
            List<Long> weg = service.stapelLoeschen(archivId, st, grund);
            // An empty result means the node deleted nothing. Repeating would return the same
            // batch forever, so the loop stops and the rest check below decides.
            if (weg.isEmpty()) {
                log.warn("Mail-Archiv {}: der Node hat bei der Herausgabe keinen der {} Eintr\u00e4ge gel\u00f6scht",
                        archivId, st.auftraege().size());
                break;
            }
            // Adds the count that loeschungEintragen reports for the entries the node confirmed as
            // deleted.
            gesamt += service.loeschungEintragen(archivId, weg, grund, wer);
        }
        // A failed fetch here is only logged. The deletions have already happened, and the rest
        // count below still decides the outcome.
        try {
            service.abholen(archivId);
        } catch (RuntimeException e) {
            log.warn("Mail-Archiv {}: nach der Herausgabe nicht abgeholt: {}", archivId, e.toString());
        }
        // Was noch lebt, liess sich auf dem Node nicht loeschen; das Archiv bleibt dann bestehen.
        long rest = self.getObject().lebende(archivId);
        // Any surviving entry keeps the archive open. The error reports how many were deleted and
        // how many remain, and beenden is not called.
        if (rest > 0) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    gesamt + " Mails wurden gel\u00f6scht, " + rest
                            + " lie\u00dfen sich auf dem Node nicht l\u00f6schen. Das Archiv bleibt mit ihnen bestehen.")
                    .hint("Starte im Bereich Protokolle einen Pr\u00fcflauf und best\u00e4tige danach erneut.");
        }
        // Reached only when no living entries remain. The archive is then ended in its own
        // transaction.
        self.getObject().beenden(archivId, sha, gesamt);
        return gesamt;
    }

    /**
     * Verlangt ein bereites Archiv, ein eingetragenes Paket mit passender
     * Pruefsumme und keine offene Sperre.
     */
    @Transactional(readOnly = true)
    public Paket requirePaket(long archivId, String sha) {
        // Called directly, so it runs inside this read-only transaction rather than in one of its
        // own.
        requireBereit(archivId);
        MailArchiv a = archive.findById(archivId).orElseThrow();
        Paket p = letztesPaket(archivId);
        if (p == null) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    "F\u00fcr das Mail-Archiv von " + a.getDomainName()
                            + " wurde noch kein Paket vollst\u00e4ndig ausgegeben.")
                    .hint("Hole zuerst das Paket; seine Pr\u00fcfsumme steht danach hier.");
        }
        // Es zaehlt nur das zuletzt eingetragene Paket; ein neu geholtes loest das alte ab.
        if (!p.sha256().equals(sha)) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    "Die Pr\u00fcfsumme passt nicht zum zuletzt ausgegebenen Paket.")
                    .hint("Vergleiche mit sha256sum am angekommenen Paket. Jedes neu geholte Paket hat eine eigene Pr\u00fcfsumme und l\u00f6st das vorige ab.");
        }
        // Any open lock stops the handover before deleting. The message distinguishes one lock
        // from several.
        long offen = sperren.countByArchivIdAndAufgehobenAmIsNull(archivId);
        if (offen > 0) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_HERAUSGABE_OFFEN,
                    offen == 1 ? "Eine Sperre h\u00e4lt jede L\u00f6schung im Archiv an."
                            : offen + " Sperren halten jede L\u00f6schung im Archiv an.")
                    .hint("Hebe die Sperren im selben Bereich auf, wenn ihr Anlass mit der Herausgabe erledigt ist.");
        }
        return p;
    }

    /** Wie viel seit der Paket-Nr ins Archiv kam. */
    @Transactional(readOnly = true)
    public long dazugekommen(long archivId, long bisNr) {
        // Only numbers strictly greater than bisNr count, so the package's own last entry is not
        // counted as new.
        return eintraege.countByArchivIdAndGeloeschtAmIsNullAndNrGreaterThan(archivId, bisNr);
    }

    /** Wie viele Eintraege noch lebend sind. */
    @Transactional(readOnly = true)
    public long lebende(long archivId) {
        return eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId);
    }

    /** Der naechste Loeschstapel: lebende Eintraege bis zur Nr. des Pakets. */
    @Transactional(readOnly = true)
    public MailArchivService.Stapel stapel(long archivId, long bisNr) {
        // Needed only for the server id that tells the deletion service which node to address.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        List<Map<String, Object>> auftraege = new ArrayList<>();
        // At most STAPEL (2000) living entries up to bisNr. Each job carries the number, tag and
        // checksum of its entry.
        for (MailArchivEintrag e : eintraege.lebendeAb(archivId, 0L, bisNr, STAPEL)) {
            auftraege.add(Map.of("nr", e.getNr(), "tag", e.getTag(), "sha256", e.getSha256()));
        }
        return new MailArchivService.Stapel(a.getServer().getId(), auftraege);
    }

    /**
     * Schliesst die Herausgabe ab: loest das Archiv von der Maildomain, setzt
     * {@code ruhtSeit}, falls noch nicht gesetzt, und schreibt das Audit.
     */
    @Transactional
    public void beenden(long archivId, String sha, int geloescht) {
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // Remembered before detaching so the audit text can say that the mail domain no longer has
        // an archive.
        boolean hatteDomain = a.getMailDomain() != null;
        a.setMailDomain(null);
        // An existing ruhtSeit is kept; only a missing one gets the current time.
        if (a.getRuhtSeit() == null) {
            a.setRuhtSeit(Instant.now());
        }
        archive.save(a);
        // Records the user at the moment of ending together with the deleted count and the
        // confirmed checksum.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_HERAUSGEGEBEN", "mail_archiv", String.valueOf(archivId), "OK",
                "Mail-Archiv von " + a.getDomainName() + " an den Kunden herausgegeben und beendet: "
                        + geloescht + " Mails gel\u00f6scht, Paket SHA-256 " + sha
                        + (hatteDomain ? "; die Maildomain hat kein Archiv mehr" : ""));
    }
}
