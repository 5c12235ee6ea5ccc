/*
 * Controls access to a customer's mail archive: listing archives, granting and revoking per-user
 * read and export rights, searching the entry list, building read and export orders for the node,
 * and splitting raw MIME bytes into a view. Archive-specific operations first resolve the archive
 * through requireSichtbar (customer scope). Anything touching mail contents also needs the
 * caller's own right from requireLesen, whose date range is merged into every query by rahmen.
 * Reading has two steps: leseauftrag checks and logs inside a transaction, then lesen runs the
 * node command and reports whether the node's SHA-256 matches the stored one. Searches, reads,
 * exports and ownership changes become rows in the access log; grants, revocations, ownership
 * changes and exports also go to the audit service.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivEintrag;
import com.galrono.kastra.domain.MailArchivRecht;
import com.galrono.kastra.domain.MailArchivZugriff;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.MailArchivEintragRepository;
import com.galrono.kastra.repo.MailArchivRechtRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivZugriffRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die Einsicht im Mail-Archiv:
 *
 * <ul>
 *   <li><b>Suchen</b> heißt: die Positionsliste durchsuchen; gelesen wird
 *       dabei nichts.</li>
 *   <li><b>Lesen</b> holt den Rohtext vom Node und prüft die SHA-256 des
 *       Gelesenen gegen die Positionsliste.</li>
 *   <li><b>Exportieren</b> stellt für jede ausgewählte Mail einen eigenen
 *       Leseauftrag zusammen.</li>
 * </ul>
 *
 * <p>Jeder Zugriff ist eine Zeile in {@code mail_archiv_zugriff}; Rechte,
 * Übergaben und Exporte stehen zusätzlich im Audit. Der Auftrag an den Node
 * ({@link #lesen}) läuft ohne Transaktion.</p>
 */
@Service
public class MailArchivEinsicht {

    /** Höchstzahl der Mails einer Herausgabe. */
    public static final int EXPORT_HOECHSTENS = 10_000;

    private final MailArchivRepository archive;
    private final MailArchivEintragRepository eintraege;
    private final MailArchivRechtRepository rechte;
    private final MailArchivZugriffRepository zugriffe;
    private final AppUserRepository benutzer;
    private final ApplyService apply;
    private final AccessScope scope;
    private final CurrentUser currentUser;
    private final AuditService audit;
    /**
     * Built here, not injected; only lesen uses it, to parse the node's JSON answer.
     */
    private final ObjectMapper json = new ObjectMapper();

    public MailArchivEinsicht(MailArchivRepository archive, MailArchivEintragRepository eintraege,
                              MailArchivRechtRepository rechte, MailArchivZugriffRepository zugriffe,
                              AppUserRepository benutzer, ApplyService apply, AccessScope scope,
                              CurrentUser currentUser, AuditService audit) {
        this.archive = archive;
        this.eintraege = eintraege;
        this.rechte = rechte;
        this.zugriffe = zugriffe;
        this.benutzer = benutzer;
        this.apply = apply;
        this.scope = scope;
        this.currentUser = currentUser;
        this.audit = audit;
    }

    /** Das Archiv, sofern der Aufrufer den Kunden sehen darf. */
    @Transactional(readOnly = true)
    public MailArchiv requireSichtbar(long archivId) {
        // The lookup comes before the scope check, so an unknown id yields NOT_FOUND whatever the
        // caller's scope.
        MailArchiv a = archive.findById(archivId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Dieses Mail-Archiv gibt es nicht."));
        scope.require(a.getCustomer());
        // Server und Kunde auflösen, solange die Transaktion noch offen ist.
        a.getServer().getHostname();
        // Touching these associations loads them now, so callers outside the read-only transaction
        // can still read server and customer names.
        a.getCustomer().getName();
        return a;
    }

    // ---------------- Listen ----------------

    @Transactional(readOnly = true)
    public List<Map<String, Object>> liste() {
        // Taken once, so every archive in the list is judged against the same day.
        LocalDate heute = LocalDate.now();
        List<Map<String, Object>> out = new ArrayList<>();
        // Loads all archives and filters by customer visibility in memory; archives of customers
        // the caller cannot see are skipped without error.
        for (MailArchiv a : archive.findAll()) {
            if (!scope.maySee(a.getCustomer())) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.getId());
            m.put("domainName", a.getDomainName());
            m.put("mailDomainId", a.getMailDomain() == null ? null : a.getMailDomain().getId());
            m.put("kunde", a.getCustomer().getName());
            m.put("serverName", a.getServer().getHostname());
            m.put("umfang", a.getUmfang());
            m.put("ruhtSeit", a.getRuhtSeit());
            // The count leaves out entries that have a deletion time set, matching what a search
            // can still find.
            m.put("nachrichten", eintraege.countByArchivIdAndGeloeschtAmIsNull(a.getId()));
            // The lesen/exportieren flags describe only the caller's own right. An archive can be
            // visible and still show lesen=false.
            MailArchivRecht r = eigenesRecht(a.getId(), heute);
            m.put("lesen", r != null);
            m.put("exportieren", r != null && r.isExportieren());
            out.add(m);
        }
        // Sorts by domain name as a string; a null name is compared as the text "null".
        out.sort((x, y) -> String.valueOf(x.get("domainName"))
                .compareTo(String.valueOf(y.get("domainName"))));
        return out;
    }

    // ---------------- Rechte ----------------

    /** Das erste heute geltende, nicht entzogene eigene Recht im Archiv. */
    private MailArchivRecht eigenesRecht(long archivId, LocalDate heute) {
        // Without a user id, for example in a system context, there is no own right and every
        // check built on this one refuses.
        Long uid = currentUser.userIdOrNull();
        if (uid == null) return null;
        // Among the caller's non-revoked rights, only those that gilt accepts for the given day
        // count, and the first one wins. rechtVergeben keeps at most one active right per user and
        // archive, so normally there is only one.
        return rechte.findByArchivIdAndUserIdAndEntzogenAmIsNull(archivId, uid).stream()
                .filter(r -> r.gilt(heute))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reports the caller's right for the interface. It does no visibility check; without a right
     * both flags are false and both range fields are null.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> meinRecht(long archivId) {
        MailArchivRecht r = eigenesRecht(archivId, LocalDate.now());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lesen", r != null);
        m.put("exportieren", r != null && r.isExportieren());
        m.put("zeitraumVon", r == null ? null : r.getZeitraumVon());
        m.put("zeitraumBis", r == null ? null : r.getZeitraumBis());
        return m;
    }

    /** Lesezugriff oder Fehler mit Hinweis. */
    private MailArchivRecht requireLesen(MailArchiv a) {
        // Throws MAIL_ARCHIV_KEIN_RECHT with a hint instead of returning null, so callers can use
        // the result directly.
        MailArchivRecht r = eigenesRecht(a.getId(), LocalDate.now());
        if (r == null) throw KastraException.of(ErrorCode.MAIL_ARCHIV_KEIN_RECHT)
                .hint("Wer das Archiv verwaltet, vergibt das Recht im Bereich Rechte -- auch an sich selbst.");
        return r;
    }

    /**
     * Die Herausgabe des ganzen Archivs braucht das Recht zu exportieren,
     * ganz ohne Begrenzung auf einen Zeitraum.
     */
    @Transactional(readOnly = true)
    public void requireHerausgabeRecht(MailArchiv a) {
        // A right with exportieren=true but a zeitraumVon set is refused here, even though the
        // same right passes exportauftrag.
        MailArchivRecht r = requireLesen(a);
        if (!r.isExportieren() || r.getZeitraumVon() != null || r.getZeitraumBis() != null)
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_KEIN_RECHT,
                            "Herausgegeben wird das ganze Archiv. Dafür braucht es das Recht zu "
                            + "exportieren, ohne Begrenzung auf einen Zeitraum.")
                    .hint("Wer das Archiv verwaltet, vergibt dieses Recht im Bereich Rechte -- "
                            + "auch an sich selbst.");
    }

    /** Darf der Aufrufer das Archiv vollständig herausgeben? (Ohne Zeitraum.) */
    @Transactional(readOnly = true)
    public boolean darfHerausgeben(long archivId) {
        // The same condition as requireHerausgabeRecht, returned as a flag instead of thrown, so
        // the interface can hide the action up front.
        MailArchivRecht r = eigenesRecht(archivId, LocalDate.now());
        return r != null && r.isExportieren()
                && r.getZeitraumVon() == null && r.getZeitraumBis() == null;
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> rechte(long archivId) {
        // Listing rights needs only visibility of the customer, not a right of one's own in the
        // archive.
        requireSichtbar(archivId);
        List<Map<String, Object>> out = new ArrayList<>();
        // Includes revoked rights, newest id first, so the list doubles as a history.
        for (MailArchivRecht r : rechte.findByArchivIdOrderByIdDesc(archivId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("benutzer", r.getUser().getUsername());
            m.put("anzeigename", r.getUser().getDisplayName());
            m.put("exportieren", r.isExportieren());
            m.put("zeitraumVon", r.getZeitraumVon());
            m.put("zeitraumBis", r.getZeitraumBis());
            m.put("gueltigBis", r.getGueltigBis());
            m.put("vergebenVon", r.getVergebenVon());
            m.put("vergebenAm", r.getVergebenAm());
            m.put("entzogenVon", r.getEntzogenVon());
            m.put("entzogenAm", r.getEntzogenAm());
            // Evaluated against today for each row, so a right whose gueltigBis has passed shows
            // gilt=false even though it is not revoked.
            m.put("gilt", r.gilt(LocalDate.now()));
            out.add(m);
        }
        return out;
    }

    /**
     * A grant request; null range dates and a null gueltigBis mean no limit on that side.
     */
    public record RechtAnfrage(String benutzer, boolean exportieren,
            LocalDate zeitraumVon, LocalDate zeitraumBis, LocalDate gueltigBis) {}

    @Transactional
    public Map<String, Object> rechtVergeben(long archivId, RechtAnfrage anfrage) {
        MailArchiv a = requireSichtbar(archivId);
        // A null name becomes the empty string, so the lookup fails with NOT_FOUND instead of a
        // NullPointerException; the name is trimmed first.
        AppUser u = benutzer.findByUsername(anfrage.benutzer() == null ? "" : anfrage.benutzer().trim())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Den Benutzer \"" + anfrage.benutzer() + "\" gibt es nicht. "
                                + "Es wurde kein Recht vergeben."));
        // The grantee must be able to see the archive's customer; otherwise the grant is refused
        // before anything is changed.
        if (!scope.maySee(u, a.getCustomer()))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Benutzer \"" + u.getUsername() + "\" gehört nicht zu diesem "
                                    + "Kunden. Es wurde kein Recht vergeben.");
        // The order is checked only when both bounds are set. Equal dates are allowed and give a
        // range of exactly one day.
        if (anfrage.zeitraumVon() != null && anfrage.zeitraumBis() != null
                && anfrage.zeitraumBis().isBefore(anfrage.zeitraumVon()))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das Ende des Zeitraums liegt vor seinem Anfang. Es wurde kein Recht vergeben.");
        // Je Benutzer ein aktives Recht: das neue ersetzt das alte.
        for (MailArchivRecht alt : rechte.findByArchivIdAndUserIdAndEntzogenAmIsNull(archivId, u.getId())) {
            // Every active right of this user in this archive is revoked before the new one is
            // saved, which keeps the one-active-right rule that eigenesRecht relies on.
            alt.setEntzogenAm(Instant.now());
            alt.setEntzogenVon(currentUser.usernameOrSystem());
            rechte.save(alt);
        }
        MailArchivRecht r = new MailArchivRecht();
        r.setArchivId(archivId);
        r.setUser(u);
        r.setExportieren(anfrage.exportieren());
        r.setZeitraumVon(anfrage.zeitraumVon());
        r.setZeitraumBis(anfrage.zeitraumBis());
        r.setGueltigBis(anfrage.gueltigBis());
        r.setVergebenVon(currentUser.usernameOrSystem());
        r = rechte.save(r);
        // A missing range bound is written as "…" by text(). A right with export and only
        // zeitraumVon set gives "Lesen und Exportieren für <user> im Archiv von <domain>, Mails
        // <von> bis …".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_RECHT", "mail_archiv", String.valueOf(archivId), "OK",
                "Lesen" + (r.isExportieren() ? " und Exportieren" : "")
                        + " für " + u.getUsername() + " im Archiv von " + a.getDomainName()
                        + (r.getZeitraumVon() == null && r.getZeitraumBis() == null ? ""
                        : ", Mails " + text(r.getZeitraumVon()) + " bis " + text(r.getZeitraumBis()))
                        + (r.getGueltigBis() != null ? ", gültig bis " + r.getGueltigBis() : ""));
        // Only the new right's id is returned.
        return Map.of("id", r.getId());
    }

    @Transactional
    public void rechtEntziehen(long archivId, long rechtId) {
        MailArchiv a = requireSichtbar(archivId);
        // The filter requires the right to belong to this archive and still be active. A right id
        // from another archive, or one already revoked, ends in the same NOT_FOUND.
        MailArchivRecht r = rechte.findById(rechtId)
                .filter(x -> x.getArchivId().equals(archivId) && x.getEntzogenAm() == null)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieses Recht gibt es nicht oder es ist schon entzogen."));
        r.setEntzogenAm(Instant.now());
        r.setEntzogenVon(currentUser.usernameOrSystem());
        rechte.save(r);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_RECHT", "mail_archiv", String.valueOf(archivId), "OK",
                "Recht von " + r.getUser().getUsername() + " im Archiv von " + a.getDomainName()
                        + " entzogen");
    }

    // ---------------- Sammel-Operationen ----------------

    /**
     * Übergabe des Archivs an einen anderen Kunden: das Archiv geht mit der
     * Mail-Domain mit. Benutzer, die den neuen Kunden nicht sehen, verlieren
     * ihr Recht. Was entzogen wird, wird gemeldet und protokolliert.
     */
    @Transactional
    public List<String> kundeWechseln(long mailDomainId, Customer neu, Long benutzerId, String anlass) {
        // Returns an empty list, without audit or log, when the domain has no archive, no new
        // customer is given, or the customer does not change.
        MailArchiv a = archive.findByMailDomainId(mailDomainId).orElse(null);
        if (a == null || neu == null || a.getCustomer().getId().equals(neu.getId())) return List.of();
        String alt = a.getCustomer().getName();
        // Saved before the rights loop, and that loop checks visibility against the new customer
        // only.
        a.setCustomer(neu);
        archive.save(a);
        List<String> entzogen = new ArrayList<>();
        for (MailArchivRecht r : rechte.findByArchivIdOrderByIdDesc(a.getId())) {
            // Only active rights whose user cannot see the new customer are revoked. Rights that
            // were already revoked are left untouched.
            if (r.getEntzogenAm() == null && !scope.maySee(r.getUser(), neu)) {
                r.setEntzogenAm(Instant.now());
                // Recorded as "system", not as the acting user, because the revocation follows
                // from the ownership change.
                r.setEntzogenVon("system");
                rechte.save(r);
                entzogen.add(r.getUser().getUsername());
            }
        }
        String text = "Archiv von " + a.getDomainName() + " geht " + anlass
                + " von " + alt + " an " + neu.getName() + " über"
                + (entzogen.isEmpty() ? "" : "; Leserecht entzogen: " + String.join(", ", entzogen));
        // A null or unknown benutzerId is recorded as "system" in both the audit and the access
        // log.
        String name = benutzerId == null ? "system"
                : benutzer.findById(benutzerId).map(AppUser::getUsername).orElse("system");
        audit.record(benutzerId, name, "MAIL_ARCHIV_KUNDE", "mail_archiv",
                String.valueOf(a.getId()), "OK", text);
        // Written here and not through zugriffEintragen, because the actor comes from benutzerId
        // and not from the current user.
        MailArchivZugriff z = new MailArchivZugriff();
        z.setArchivId(a.getId());
        z.setUserId(benutzerId);
        z.setUsername(name);
        z.setArt("uebergabe");
        z.setDetail(kurz(text, 2000));
        zugriffe.save(z);
        // Short messages for the caller to show: always the new owner, plus the revoked users if
        // there are any.
        List<String> notizen = new ArrayList<>();
        notizen.add("Mail-Archiv von " + a.getDomainName() + ": gehört jetzt " + neu.getName() + ".");
        if (!entzogen.isEmpty())
            notizen.add("Mail-Archiv von " + a.getDomainName() + ": Leserecht entzogen für "
                    + String.join(", ", entzogen) + " (sieht " + neu.getName() + " nicht).");
        return notizen;
    }

    /**
     * Shows a missing range bound as "…" in log and audit texts.
     */
    private static String text(LocalDate d) {
        return d == null ? "…" : d.toString();
    }

    // ---------------- Suche ----------------

    /**
     * Ein Suchauftrag. Zeitraum und Richtung sind optional; jeder Filter, der
     * gesetzt ist, kommt als UND dazu. Ohne Eingabe eines Zeitraums gilt der
     * Zeitraum, den das Recht erlaubt — die Suche zeigt nie mehr, als der
     * Aufrufer sehen darf.
     */
    public record Filter(LocalDate von, LocalDate bis, String richtung, String adresse,
                         String betreff, String anhang, String messageId, boolean mitSpam) {}

    /** Der verrechnete Zeitraum: Anfang inklusiv, Ende exklusiv. */
    private record Rahmen(Instant von, Instant bis) {}

    /**
     * Verrechnet den Zeitraum des Filters mit dem des Rechts: die engere
     * Grenze gewinnt. Das Ende ist der Beginn des Tages nach {@code bis}.
     */
    private static Rahmen rahmen(Filter f, MailArchivRecht r) {
        // Dates are turned into instants at local midnight in the JVM's default zone.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate von = spaeter(f.von(), r.getZeitraumVon());   // der engere Anfang gewinnt
        LocalDate bis = frueher(f.bis(), r.getZeitraumBis());   // das engere Ende gewinnt
        // A right ending on day D and a filter without bis give the start of day D+1 as the
        // exclusive end, so mails from all of D are included. With no bounds at all, the range
        // runs from the epoch to a fixed far-future instant.
        return new Rahmen(
                von == null ? Instant.EPOCH : von.atStartOfDay(zone).toInstant(),
                bis == null ? Instant.parse("9999-12-31T00:00:00Z")
                        : bis.plusDays(1).atStartOfDay(zone).toInstant());
    }

    /**
     * Null-tolerant maximum: a null on one side yields the other value, and both null yields null.
     */
    private static LocalDate spaeter(LocalDate a, LocalDate b) {
        return a == null ? b : b == null ? a : (a.isAfter(b) ? a : b);
    }

    /**
     * Null-tolerant minimum, with the same null handling as spaeter.
     */
    private static LocalDate frueher(LocalDate a, LocalDate b) {
        return a == null ? b : b == null ? a : (a.isBefore(b) ? a : b);
    }

    /**
     * Normalises text filters for the query: null becomes the empty string, and other values are
     * trimmed and lowercased.
     */
    private static String leer(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * Sucht, paginiert und protokolliert. Eine leere Suche wird genau wie
     * eine gezielte protokolliert.
     */
    @Transactional
    public Map<String, Object> suchen(long archivId, Filter f, int seite, int groesse) {
        // Visibility, then the right, are both checked before anything is queried or logged. A
        // refused search leaves no access-log row.
        MailArchiv a = requireSichtbar(archivId);
        MailArchivRecht r = requireLesen(a);
        Rahmen rahmen = rahmen(f, r);
        // The page size is held between 1 and 200: a groesse of 0 becomes 1, and 500 becomes 200.
        int g = Math.clamp(groesse, 1, 200);
        // A negative page becomes 0. The offset is s*g, so seite 2 with groesse 50 skips 100
        // entries.
        int s = Math.max(seite, 0);
        // The Message-ID is only trimmed, not lowercased like the other text filters.
        List<MailArchivEintrag> treffer = eintraege.suche(archivId,
                rahmen.von(), rahmen.bis(), leer(f.richtung()), leer(f.adresse()),
                leer(f.betreff()), leer(f.anhang()),
                f.messageId() == null ? "" : f.messageId().trim(), f.mitSpam(), g, s * g);
        // The total uses the same arguments as the page query, without limit and offset, so anzahl
        // counts every match and not just this page.
        long anzahl = eintraege.sucheZahl(archivId,
                rahmen.von(), rahmen.bis(), leer(f.richtung()), leer(f.adresse()),
                leer(f.betreff()), leer(f.anhang()),
                f.messageId() == null ? "" : f.messageId().trim(), f.mitSpam());
        // Logged inside the same transaction as the search, with the raw filter values and the
        // total count.
        zugriffEintragen(a.getId(), "suche", filterText(f) + " → " + anzahl + " Treffer");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("anzahl", anzahl);
        m.put("seite", s);
        m.put("groesse", g);
        m.put("eintraege", treffer.stream().map(MailArchivEinsicht::zeile).toList());
        return m;
    }

    /**
     * Lists only the filters that are set, with their untrimmed values. A filter with only betreff
     * "Rechnung" and mitSpam gives "Betreff Rechnung, mit Spam".
     */
    private static String filterText(Filter f) {
        List<String> teile = new ArrayList<>();
        if (f.von() != null || f.bis() != null)
            teile.add("Zeitraum " + text(f.von()) + " bis " + text(f.bis()));
        if (f.richtung() != null && !f.richtung().isBlank()) teile.add("Richtung " + f.richtung());
        if (f.adresse() != null && !f.adresse().isBlank()) teile.add("Adresse " + f.adresse());
        if (f.betreff() != null && !f.betreff().isBlank()) teile.add("Betreff " + f.betreff());
        if (f.anhang() != null && !f.anhang().isBlank()) teile.add("Anhang " + f.anhang());
        if (f.messageId() != null && !f.messageId().isBlank()) teile.add("Message-ID " + f.messageId());
        if (f.mitSpam()) teile.add("mit Spam");
        return teile.isEmpty() ? "ohne Filter" : String.join(", ", teile);
    }

    /**
     * Package-private so that other classes in the package can reuse it. It also fills
     * Leseauftrag.zeile for reads and exports.
     */
    static Map<String, Object> zeile(MailArchivEintrag e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nr", e.getNr());
        m.put("zeit", e.getZeit());
        m.put("richtung", e.getRichtung());
        m.put("absender", e.getAbsender());
        m.put("empfaenger", e.getEmpfaenger());
        m.put("von", e.getVon());
        m.put("an", e.getAn());
        m.put("betreff", e.getBetreff());
        m.put("groesse", e.getGroesse());
        m.put("anhaenge", e.getAnhaenge());
        m.put("spam", e.isSpam());
        m.put("umschlag", e.getUmschlag());
        m.put("aufbewahrenBis", e.getAufbewahrenBis());
        m.put("sha256", e.getSha256());
        return m;
    }

    // ---------------- Lesen ----------------

    /** Was der Node zum Lesen einer Mail braucht, samt erwarteter SHA-256 und Listenzeile. */
    public record Leseauftrag(long serverId, long archivId, long nr, String tag, String sha256,
                              Map<String, Object> zeile) {}

    /**
     * Der Auftrag, eine Mail zu holen. Prüft Recht und Zeitraum und
     * protokolliert den Zugriff; das Lesen selbst übernimmt {@link #lesen}.
     */
    @Transactional
    public Leseauftrag leseauftrag(long archivId, long nr, String art) {
        // Same gate as suchen: a visible customer and an own right, checked before the entry is
        // looked up.
        MailArchiv a = requireSichtbar(archivId);
        MailArchivRecht r = requireLesen(a);
        MailArchivEintrag e = eintraege.findByArchivIdAndNr(archivId, nr);
        // A deleted entry is treated exactly like a missing one.
        if (e == null || e.getGeloeschtAm() != null)
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Diese Mail gibt es im Archiv nicht oder sie ist nach Ablauf ihrer Frist gelöscht.");
        // Der Zeitraum des Rechts gilt auch beim Lesen einzelner Mails.
        Rahmen rahmen = rahmen(new Filter(null, null, null, null, null, null, null, true), r);
        // A half-open check: the mail time must be at or after the start of the range and strictly
        // before its end. Because the filter has no dates, only the right's range applies.
        if (e.getZeit().isBefore(rahmen.von()) || !e.getZeit().isBefore(rahmen.bis()))
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_KEIN_RECHT,
                    "Diese Mail liegt außerhalb des Zeitraums, für den dein Recht gilt.");
        // The caller passes the kind of access. The detail adds the subject, cut to 200
        // characters, after the number.
        zugriffEintragen(archivId, art, "Nr. " + nr
                + (e.getBetreff() == null ? "" : " · " + kurz(e.getBetreff(), 200)));
        // The server comes from the archive, and tag and SHA-256 from the entry; lesen needs these
        // outside any transaction.
        return new Leseauftrag(a.getServer().getId(), archivId, nr, e.getTag(), e.getSha256(), zeile(e));
    }

    /**
     * Holt den Rohtext vom Node und prüft ihn gegen die Positionsliste. Das
     * Ergebnis enthält die Prüfung — der Aufrufer entscheidet, ob er liefert
     * oder eine Prüfsummen-Störung meldet.
     */
    public Gelesen lesen(Leseauftrag l) {
        JsonNode n;
        try {
            // The node answers with a UTF-8 JSON payload. Its fields rohBase64, stimmt and sha256
            // are read below.
            n = json.readTree(apply.run(l.serverId(),
                            CommandType.COMMAND_MAIL_ARCHIV_LESEN,
                            Map.of("archivId", String.valueOf(l.archivId()),
                                    "nr", String.valueOf(l.nr()),
                                    "tag", l.tag()),
                            120)
                    .getPayload().toString(StandardCharsets.UTF_8));
        } catch (KastraException e) {
            // KastraExceptions from apply.run pass through unchanged and keep their error code.
            // Any other failure, such as unparseable JSON, is wrapped as
            // MAIL_ARCHIV_NICHT_MOEGLICH with the cause's message as detail.
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                            "Die Antwort des Nodes war nicht lesbar.")
                    .detail(e.getMessage());
        }
        // A missing rohBase64 field decodes to an empty array.
        byte[] roh = Base64.getDecoder().decode(n.path("rohBase64").asText(""));
        // Die SHA-256 des Gelesenen gegen die Positionsliste.
        boolean stimmt = n.path("stimmt").asBoolean(false) && l.sha256().equals(n.path("sha256").asText());
        // stimmt is true only when the node's own flag is true and the hash the node reports
        // equals the one stored in the entry list. The hash is not recomputed here.
        return new Gelesen(roh, stimmt);
    }

    /**
     * Raw bytes plus the check result; the caller decides whether to deliver them or report a
     * checksum problem.
     */
    public record Gelesen(byte[] roh, boolean stimmt) {}

    /**
     * Die Teile einer Mail: der erste Text- und HTML-Körper, alles Übrige
     * als Anhang.
     */
    static final class Teile {
        /**
         * Attachments in the order they appear while the tree is walked. text and html hold only
         * the first matching part of each kind.
         */
        final List<Part> anhaenge = new ArrayList<>();
        Part text;
        Part html;

        /**
         * Parses with an empty-property mail session and starts the walk at depth 0.
         */
        static Teile von(byte[] roh) throws Exception {
            Teile t = new Teile();
            t.gehen(new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(roh)), 0);
            return t;
        }

        private void gehen(Part p, int tiefe) throws Exception {
            // Parts nested deeper than 8 levels are dropped without error.
            if (tiefe > 8) return;
            if (p.isMimeType("multipart/*")) {
                // A multipart container is not recorded itself; its children are visited in order,
                // one level deeper.
                Multipart mp = (Multipart) p.getContent();
                for (int i = 0; i < mp.getCount(); i++) gehen(mp.getBodyPart(i), tiefe + 1);
                return;
            }
            // A part counts as an attachment when its disposition is attachment or it has a file
            // name, so a text/plain part with a file name lands among the attachments.
            boolean anhang = "attachment".equalsIgnoreCase(p.getDisposition())
                    || p.getFileName() != null;
            // In a multipart/alternative with text/plain and text/html, the first becomes text and
            // the second html. A later text/plain is added to anhaenge.
            if (!anhang && text == null && p.isMimeType("text/plain")) text = p;
            else if (!anhang && html == null && p.isMimeType("text/html")) html = p;
            else anhaenge.add(p);
        }
    }

    /**
     * Die Mail für die Ansicht: Kopf, Textkörper, Anhänge mit Namen und
     * Größe. Der HTML-Körper kommt roh.
     */
    public static Map<String, Object> zerlegen(byte[] roh) {
        // Always returns a map. On a parse failure the entries gathered so far stay, and a
        // "fehler" entry is added.
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, String>> kopf = new ArrayList<>();
        List<Map<String, Object>> anhaenge = new ArrayList<>();
        String text = "", html = "";
        try {
            // Parsed here only for the headers; the body is parsed a second time by Teile.von.
            MimeMessage msg = new MimeMessage(
                    Session.getInstance(new Properties()), new ByteArrayInputStream(roh));
            Enumeration<Header> h = msg.getAllHeaders();
            // At most 300 headers are taken.
            while (h.hasMoreElements() && kopf.size() < 300) {
                Header x = h.nextElement();
                String wert;
                try {
                    // Folded lines are joined and encoded words decoded. If decoding fails, the
                    // raw header value is kept.
                    wert = MimeUtility.decodeText(MimeUtility.unfold(x.getValue()));
                } catch (Exception e) {
                    wert = x.getValue();
                }
                // Each header value is cut to 4000 characters.
                kopf.add(Map.of("name", x.getName(), "wert", kurz(wert, 4000)));
            }
            Teile t = Teile.von(roh);
            // String.valueOf covers content that is not a String.
            text = t.text == null ? "" : String.valueOf(t.text.getContent());
            html = t.html == null ? "" : String.valueOf(t.html.getContent());
            for (int i = 0; i < t.anhaenge.size(); i++) {
                Part p = t.anhaenge.get(i);
                Map<String, Object> a = new LinkedHashMap<>();
                // The index is the position in Teile.anhaenge. anhang builds the same list from
                // the same bytes, so it returns the same part for this index.
                a.put("index", i);
                String name = p.getFileName();
                try {
                    // Parts without a file name are shown as "ohne Namen". If decoding the name
                    // fails, the raw name is used.
                    a.put("name", name == null ? "ohne Namen" : MimeUtility.decodeText(name));
                } catch (Exception e) {
                    a.put("name", name);
                }
                a.put("typ", kurz(p.getContentType(), 200));
                // The size is the length of the decoded content, found by reading it whole.
                a.put("groesse", inhalt(p).length);
                anhaenge.add(a);
            }
        } catch (Exception e) {
            m.put("fehler", "Die Nachricht ließ sich nicht zerlegen: " + e.getMessage());
        }
        m.put("kopf", kopf);
        // Gekappt, damit ein riesiger Körper die Ansicht nicht sprengt.
        m.put("text", kurz(text, 2_000_000));
        m.put("html", kurz(html, 2_000_000));
        m.put("anhaenge", anhaenge);
        return m;
    }

    /** Liefert einen Anhang zum Herunterladen. */
    public static Map.Entry<String, byte[]> anhang(byte[] roh, int index) throws Exception {
        // The bytes are parsed again, and an index outside the attachment list gives NOT_FOUND.
        Teile t = Teile.von(roh);
        if (index < 0 || index >= t.anhaenge.size())
            throw KastraException.of(ErrorCode.NOT_FOUND, "Diesen Anhang gibt es in der Mail nicht.");
        Part p = t.anhaenge.get(index);
        // Without a file name the download is called "anhang-<index>". An exception while decoding
        // the name propagates to the caller.
        String name = p.getFileName() == null ? "anhang-" + index
                : MimeUtility.decodeText(p.getFileName());
        return Map.entry(name, inhalt(p));
    }

    private static byte[] inhalt(Part p) throws Exception {
        try (InputStream in = p.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // getInputStream delivers the decoded content, so the bytes have their transfer
            // encoding removed.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    // ---------------- Export ----------------

    /**
     * Der Auftrag, eine ganze Auswahl herauszugeben. Jede Mail bekommt einen
     * eigenen {@link Leseauftrag}.
     */
    public record Exportauftrag(long serverId, long archivId, String domainName,
                                List<Leseauftrag> mails, String auswahl, String von) {}

    /**
     * Stellt den Export zusammen. Ohne ausdrückliche Auswahl wird der
     * gewählte Filter auf seine Treffer aufgelöst (höchstens
     * {@link #EXPORT_HOECHSTENS} Mails); eine ausdrückliche Auswahl ist
     * ebenso begrenzt und auf den Zeitraum des Rechts beschränkt.
     */
    @Transactional
    public Exportauftrag exportauftrag(long archivId, Filter f, List<Long> nummern) {
        MailArchiv a = requireSichtbar(archivId);
        MailArchivRecht r = requireLesen(a);
        // Export needs the export flag, but unlike requireHerausgabeRecht it accepts a right
        // limited to a date range.
        if (!r.isExportieren())
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_KEIN_RECHT,
                    "Dein Recht in diesem Archiv erlaubt Lesen, aber keinen Export.");
        // The right's range also limits an explicit selection of numbers.
        Rahmen rahmen = rahmen(f, r);
        List<MailArchivEintrag> auswahl;
        // An explicit list is deduplicated and cut to EXPORT_HOECHSTENS before any lookup, and the
        // input order is kept. Numbers that are missing, deleted or outside the range are dropped
        // silently. Direction, address and the other text filters do not apply to this path.
        if (nummern != null && !nummern.isEmpty()) {
            auswahl = new ArrayList<>();
            for (Long nr : nummern.stream().distinct().limit(EXPORT_HOECHSTENS).toList()) {
                MailArchivEintrag e = eintraege.findByArchivIdAndNr(archivId, nr);
                if (e != null && e.getGeloeschtAm() == null
                        && !e.getZeit().isBefore(rahmen.von()) && e.getZeit().isBefore(rahmen.bis()))
                    auswahl.add(e);
            }
        } else {
            // Without a selection, the filter's first EXPORT_HOECHSTENS matches form the export.
            auswahl = eintraege.suche(archivId, rahmen.von(), rahmen.bis(),
                    leer(f.richtung()), leer(f.adresse()), leer(f.betreff()), leer(f.anhang()),
                    f.messageId() == null ? "" : f.messageId().trim(), f.mitSpam(),
                    EXPORT_HOECHSTENS, 0);
        }
        // The logged count is taken after the dropping above, so it can be lower than the number
        // of submitted numbers.
        String text = nummern != null && !nummern.isEmpty()
                ? auswahl.size() + " ausgewählte Mails"
                : filterText(f) + ", " + auswahl.size() + " Mails";
        // The export is written both to the archive's access log and to the audit.
        zugriffEintragen(archivId, "export", text);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_EXPORT", "mail_archiv", String.valueOf(archivId), "OK",
                "Export aus dem Archiv von " + a.getDomainName() + ": " + text);
        // One Leseauftrag per mail, all on the archive's server, each with its own expected
        // SHA-256.
        List<Leseauftrag> mails = auswahl.stream()
                .map(e -> new Leseauftrag(a.getServer().getId(), archivId, e.getNr(),
                        e.getTag(), e.getSha256(), zeile(e)))
                .toList();
        // The requesting user's name travels with the order.
        return new Exportauftrag(a.getServer().getId(), archivId, a.getDomainName(),
                mails, text, currentUser.usernameOrSystem());
    }

    // ---------------- Protokoll ----------------

    /** Eine Zeile im Zugriffsprotokoll des Archivs. */
    @Transactional(propagation = Propagation.REQUIRED)
    public void zugriffEintragen(long archivId, String art, String detail) {
        // Joins the caller's transaction when there is one, so the log row is committed or rolled
        // back together with the operation it describes.
        MailArchivZugriff z = new MailArchivZugriff();
        z.setArchivId(archivId);
        z.setUserId(currentUser.userIdOrNull());
        z.setUsername(currentUser.usernameOrSystem());
        z.setArt(art);
        // The detail is cut to 2000 characters.
        z.setDetail(kurz(detail, 2000));
        zugriffe.save(z);
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> zugriffe(long archivId) {
        requireSichtbar(archivId);
        // Only the newest 500 entries, by descending id, are returned.
        return zugriffe.findByArchivIdOrderByIdDesc(archivId, Limit.of(500))
                .stream().map(z -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("am", z.getAm());
                    m.put("benutzer", z.getUsername());
                    m.put("art", z.getArt());
                    m.put("detail", z.getDetail());
                    return m;
                }).toList();
    }

    /**
     * Null passes through unchanged, and longer text is cut at n chars: kurz("abcdef", 4) gives
     * "abcd".
     */
    static String kurz(String s, int n) {
        if (s == null) return null;
        return s.length() <= n ? s : s.substring(0, n);
    }
}
