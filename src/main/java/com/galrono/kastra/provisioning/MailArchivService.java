/*
 * Keeps the control plane's copy of each mail domain's archive and drives the node that stores the
 * mails. Settings come from one global defaults row, overridden field by field per archive through
 * wirksam. The node's journal is pulled in batches of at most CHARGE rows, and a row is accepted
 * only if it continues the stored cursor (abgeholtNr, abgeholtTag, letzteKette). Checks, expiry
 * deletion and dissolution build on that cursor and on the entries it produced. Scheduled jobs run
 * only on the leader and call transactional methods through self, so node commands run outside any
 * transaction and each database step commits on its own.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivEintrag;
import com.galrono.kastra.domain.MailArchivLoeschung;
import com.galrono.kastra.domain.MailArchivPruefung;
import com.galrono.kastra.domain.MailArchivRecht;
import com.galrono.kastra.domain.MailArchivSperre;
import com.galrono.kastra.domain.MailArchivTag;
import com.galrono.kastra.domain.MailArchivVorgabe;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailArchivEintragRepository;
import com.galrono.kastra.repo.MailArchivLoeschungRepository;
import com.galrono.kastra.repo.MailArchivPruefungRepository;
import com.galrono.kastra.repo.MailArchivRechtRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivSperreRepository;
import com.galrono.kastra.repo.MailArchivTagRepository;
import com.galrono.kastra.repo.MailArchivVorgabeRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import jakarta.persistence.EntityManager;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Das Mail-Archiv aus Sicht der Control Plane: Vorgaben, Einstellen, Abholen vom Node, Prüfen,
 * Sperren, Löschen nach Fristablauf, Auflösen und die Verfahrensdokumentation. Jede Änderung
 * steht im Audit-Log.
 */
@Service
public class MailArchivService {

    private static final Logger log = LoggerFactory.getLogger(MailArchivService.class);

    /** Höchstzahl der Zeilen bzw. Einträge je Auftrag an den Node. */
    private static final int CHARGE = 2000;

    /**
     * The archive repositories below all key their rows by the archive id; aufloesenEintragen
     * deletes the same tables by that id with native SQL, so a new per-archive table must be added
     * there too.
     */
    private final MailArchivRepository archive;
    private final MailArchivVorgabeRepository vorgaben;
    private final MailArchivEintragRepository eintraege;
    private final MailArchivTagRepository tage;
    private final MailArchivPruefungRepository pruefungen;
    private final MailArchivSperreRepository sperren;
    private final MailArchivLoeschungRepository loeschungen;
    private final MailArchivRechtRepository rechte;
    /**
     * Used only by verwaisteSichern; its boolean result tells whether the node had a backup target
     * at all.
     */
    private final BackupService backups;
    /**
     * Needed only for aufloesenEintragen, which sets a transaction-local database setting and runs
     * native deletes that the repositories do not offer.
     */
    private final EntityManager em;
    private final MailboxRepository mailboxes;
    private final MailDomainRepository mailDomains;
    /**
     * Checked only in requireArchivDerDomain, against the domain's subscription.
     */
    private final AccessScope scope;
    /**
     * Two kinds of call: applyAsync pushes a node's configuration without waiting, and run sends
     * one command, waits for it and returns the node's payload, which this class parses as UTF-8
     * JSON.
     */
    private final ApplyService apply;
    private final AgentRegistry registry;
    /**
     * Every scheduled method returns at once unless this instance holds leadership, so only one
     * instance pulls, checks, deletes and backs up.
     */
    private final Leadership leadership;
    private final AlertService alerts;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<MailArchivService> self;
    /**
     * Shared for parsing node payloads and for reading and writing the JSON findings column.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** Der Hinweis, wenn eine Einstellung die Frist verkürzt. */
    static final String KUERZER_HINWEIS =
        "Die kürzere Frist gilt für Mails, die ab jetzt archiviert werden. Bereits "
        + "archivierte behalten ihre längere Frist — sonst ließe sich mit einer Einstellung "
        + "vorzeitig löschen.";

    /**
     * Pure constructor injection; no work is done here.
     */
    public MailArchivService(MailArchivRepository archive, MailArchivVorgabeRepository vorgaben,
                             MailArchivEintragRepository eintraege, MailArchivTagRepository tage,
                             MailArchivPruefungRepository pruefungen, MailArchivSperreRepository sperren,
                             MailArchivLoeschungRepository loeschungen, MailArchivRechtRepository rechte,
                             BackupService backups,
                             EntityManager em, MailboxRepository mailboxes,
                             MailDomainRepository mailDomains, AccessScope scope, ApplyService apply,
                             AgentRegistry registry, Leadership leadership, AlertService alerts,
                             AuditService audit, CurrentUser currentUser,
                             ObjectProvider<MailArchivService> self) {
        this.archive = archive;
        this.vorgaben = vorgaben;
        this.eintraege = eintraege;
        this.tage = tage;
        this.pruefungen = pruefungen;
        this.sperren = sperren;
        this.loeschungen = loeschungen;
        this.rechte = rechte;
        this.backups = backups;
        this.em = em;
        this.mailboxes = mailboxes;
        this.mailDomains = mailDomains;
        this.scope = scope;
        this.apply = apply;
        this.registry = registry;
        this.leadership = leadership;
        this.alerts = alerts;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    // ---------------------------------------------------------------------------------------------
    // Vorgaben
    // ---------------------------------------------------------------------------------------------

    /** Die für ein Archiv wirksamen Werte. */
    public record Wirksam(int fristJahre, String fristbeginn, String loeschen, int vorankuendigungTage, boolean spam) {}

    /**
     * Reads the single defaults row with id 1; when it does not exist a new unsaved entity with
     * its constructor defaults is returned, so callers always get values.
     */
    @Transactional(readOnly = true)
    public MailArchivVorgabe vorgabe() {
        return vorgaben.findById((short) 1).orElseGet(MailArchivVorgabe::new);
    }

    /** Die für ein Archiv wirksamen Vorgaben: seine eigenen Werte, wo sie gesetzt sind, sonst die
     *  allgemeinen Vorgaben. */
    public static Wirksam wirksam(MailArchivVorgabe v, MailArchiv a) {
        // Each field falls back on its own, so an archive that sets only fristJahre=10 still takes
        // fristbeginn, loeschen, vorankuendigungTage and spam from the defaults; a null archive
        // yields the pure defaults, as vorgabeSetzen uses.
        return new Wirksam(
            a != null && a.getFristJahre() != null ? a.getFristJahre() : v.getFristJahre(),
            a != null && a.getFristbeginn() != null ? a.getFristbeginn() : v.getFristbeginn(),
            a != null && a.getLoeschen() != null ? a.getLoeschen() : v.getLoeschen(),
            a != null && a.getVorankuendigungTage() != null ? a.getVorankuendigungTage() : v.getVorankuendigungTage(),
            a != null && a.getSpam() != null ? a.getSpam() : v.isSpam());
    }

    /**
     * Das Ende der Aufbewahrung: ab Eingang die Jahre auf den Tag genau, sonst bis zum Ende des
     * Kalenderjahres, das so viele Jahre nach dem Eingang liegt.
     */
    public static LocalDate aufbewahrenBis(Instant zeit, Wirksam w, ZoneId zone) {
        // The date is taken in the given zone, so a receipt late on 31 December in UTC can already
        // fall on 1 January in a zone ahead of UTC and move the year-end deadline by a whole year.
        LocalDate eingang = zeit.atZone(zone).toLocalDate();
        // Exact-day mode: a mail received on 5 March of year Y with 10 years is kept until 5 March
        // of year Y+10.
        if ("eingang".equals(w.fristbeginn())) {
            return eingang.plusYears(w.fristJahre());
        }
        // Every fristbeginn other than "eingang", including null, counts as year end: a mail
        // received in any month of year Y with 6 years is kept until 31 December of year Y+6.
        return LocalDate.of(eingang.getYear() + w.fristJahre(), 12, 31);
    }

    /** Gilt nachher eine kürzere Frist als vorher? Verglichen wird an einem festen Bezugstag. */
    static boolean kuerzer(Wirksam vorher, Wirksam nachher) {
        // A fixed probe instant in UTC makes the result independent of the current time and the
        // server zone; both settings are applied to the same receipt and the deadlines compared,
        // e.g. 10 years from year end against 10 years from receipt gives a mid-year date that
        // lies before 31 December, so the second counts as shorter.
        Instant probe = Instant.parse("2026-06-15T12:00:00Z");
        java.time.ZoneId utc = java.time.ZoneId.of("UTC");
        return aufbewahrenBis(probe, nachher, utc).isBefore(aufbewahrenBis(probe, vorher, utc));
    }

    /** Setzt die allgemeinen Vorgaben; gibt den Hinweis zurück, wenn die Frist kürzer wird. */
    @Transactional
    public String vorgabeSetzen(Vorgaben neu) {
        // The same row as vorgabe(); if it is missing, the new entity is created here and
        // persisted by the save below.
        MailArchivVorgabe v = vorgaben.findById((short) 1).orElseGet(MailArchivVorgabe::new);
        // Taken before any setter runs; the record holds copies of the values, so it keeps the old
        // settings for the comparison at the end.
        Wirksam vorher = wirksam(v, null);
        // Null fields leave the stored value unchanged; each given value is range-checked and an
        // invalid one throws before save is reached.
        if (neu.fristJahre() != null) v.setFristJahre(pruefeJahre(neu.fristJahre()));
        if (neu.fristbeginn() != null) v.setFristbeginn(pruefeBeginn(neu.fristbeginn()));
        if (neu.loeschen() != null) v.setLoeschen(pruefeLoeschen(neu.loeschen()));
        // Allowed ranges: advance notice 0 to 365 days, check interval 1 to 90 days, queue alarm 5
        // to 1440 minutes, retention 1 to 30 years.
        if (neu.vorankuendigungTage() != null)
            v.setVorankuendigungTage(pruefeBereich(neu.vorankuendigungTage(), 0, 365, "Die Vorankündigung"));
        if (neu.spam() != null) v.setSpam(neu.spam());
        if (neu.pruefungTage() != null)
            v.setPruefungTage(pruefeBereich(neu.pruefungTage(), 1, 90, "Der Abstand der Prüfläufe"));
        if (neu.stauMinuten() != null)
            v.setStauMinuten(pruefeBereich(neu.stauMinuten(), 5, 1440, "Die Schwelle des Stau-Alarms"));
        // Saved before the loop because wirksam(v, a) below must see the new defaults.
        vorgaben.save(v);
        // Effective defaults after the change, used for the audit text and the shorter-term
        // comparison.
        Wirksam nachher = wirksam(v, null);

        // Walks every archive, capturing or not, since entries already stored may be affected by a
        // longer default.
        for (MailArchiv a : archive.findAll()) {
            // Archive, die Frist und Fristbeginn selbst festlegen, berührt die Vorgabe nicht.
            if (a.getFristJahre() != null && a.getFristbeginn() != null) continue;
            // The archive's own non-null fields still win inside wirksam, so an archive that fixes
            // only fristbeginn still inherits the new number of years.
            verlaengern(a, wirksam(v, a));
        }

        // Check interval and queue threshold come from v directly because Wirksam does not carry
        // them.
        String was = "Vorgaben: " + nachher.fristJahre() + " Jahre ab " + nachher.fristbeginn()
            + ", Löschen " + nachher.loeschen() + ", Vorankündigung " + nachher.vorankuendigungTage()
            + " Tage, Spam " + (nachher.spam() ? "ja" : "nein") + ", Prüflauf alle " + v.getPruefungTage()
            + " Tage, Stau ab " + v.getStauMinuten() + " Minuten";
        // Audited once for the whole change, against the fixed target "mailarchiv" rather than a
        // single archive.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_VORGABE", "panel", "mailarchiv", "OK", was);

        // Jeder Node mit einem erfassenden Archiv bekommt die neuen Vorgaben.
        for (Long serverId : archive.findAll().stream().filter(MailArchiv::isErfasst)
                .map(a -> a.getServer().getId()).distinct().toList()) {
            // Server ids are made distinct first, so a node with several capturing archives gets
            // one asynchronous apply; nodes whose archives are all off get none.
            apply.applyAsync(serverId, null, null, "Vorgaben des Mail-Archivs geändert");
        }
        // Only the retention period is compared; changes to deletion mode, notice, spam or
        // thresholds never produce the hint.
        return kuerzer(vorher, nachher) ? KUERZER_HINWEIS : null;
    }

    /**
     * Unlike Einstellung, a null here means "leave the stored value as it is", not "fall back to
     * the default".
     */
    public record Vorgaben(Integer fristJahre, String fristbeginn, String loeschen,
                           Integer vorankuendigungTage, Boolean spam,
                           Integer pruefungTage, Integer stauMinuten) {}

    // ---------------------------------------------------------------------------------------------
    // Einstellen
    // ---------------------------------------------------------------------------------------------

    public record Einstellung(String umfang, Integer fristJahre, String fristbeginn, String loeschen,
                              Integer vorankuendigungTage, Boolean spam) {}

    /** Das eingestellte Archiv und, wenn die Frist kürzer wird, der Hinweis dazu. */
    public record Eingestellt(MailArchiv archiv, String hinweis) {}

    /**
     * Stellt das Archiv einer Maildomain ein, passt es an oder schaltet es aus. {@code null} bei
     * Frist, Fristbeginn, Löschart, Vorankündigung und Spam heißt: die allgemeine Vorgabe gilt.
     */
    @Transactional
    public Eingestellt einstellen(MailDomain domain, Einstellung e) {
        // A null scope means off; the value is trimmed but not lowercased, so "Domain" is rejected
        // as unknown.
        String umfang = e.umfang() == null ? "aus" : e.umfang().trim();
        if (!List.of("aus", "domain", "auswahl").contains(umfang)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Der Umfang \"" + umfang + "\" ist nicht bekannt. Es wurde nichts geändert.")
                .hint("Möglich sind aus, domain und auswahl.");
        }

        // At most one archive per mail domain is looked up; its absence decides between creating
        // and changing.
        MailArchiv a = archive.findByMailDomainId(domain.getId()).orElse(null);
        if (a == null) {
            // Turning off a domain that never had an archive changes nothing, is not audited and
            // triggers no apply.
            if ("aus".equals(umfang)) return new Eingestellt(null, null);   // kein Archiv und aus: nichts zu tun
            // The new archive is not saved yet; neuesArchiv throws before anything is created if
            // the domain lacks a customer or a server.
            a = neuesArchiv(domain);
        }
        MailArchivVorgabe v = vorgabe();
        // For a fresh archive all override fields are null, so the "before" values are the global
        // defaults.
        Wirksam vorher = wirksam(v, a);

        // Kept to detect transitions into and out of the "aus" state below.
        String alterUmfang = a.getUmfang();
        a.setUmfang(umfang);
        // Every override is overwritten, so a null or blank value in the request removes an
        // earlier override instead of keeping it.
        a.setFristJahre(e.fristJahre() == null ? null : pruefeJahre(e.fristJahre()));
        a.setFristbeginn(e.fristbeginn() == null || e.fristbeginn().isBlank()
            ? null : pruefeBeginn(e.fristbeginn()));
        a.setLoeschen(e.loeschen() == null || e.loeschen().isBlank()
            ? null : pruefeLoeschen(e.loeschen()));
        a.setVorankuendigungTage(e.vorankuendigungTage() == null ? null
            : pruefeBereich(e.vorankuendigungTage(), 0, 365, "Die Vorankündigung"));
        // Stored as given, null included; null means the default spam setting applies.
        a.setSpam(e.spam());
        // Erfassen beginnt, wenn das Archiv von aus kommt, und ruht, wenn es auf aus zurückschaltet.
        if (a.isErfasst() && "aus".equals(alterUmfang)) {
            if (a.getErfasstSeit() == null) a.setErfasstSeit(Instant.now());
            a.setRuhtSeit(null);
        } else if (!a.isErfasst() && !"aus".equals(alterUmfang)) {
            // A transition from capturing back to "aus" records when capturing paused; erfasstSeit
            // is kept.
            a.setRuhtSeit(Instant.now());
        }
        // Reassigned to the saved instance so the id is known for verlaengern and for the returned
        // result.
        a = archive.save(a);

        Wirksam nachher = wirksam(v, a);
        // Eine längere Frist gilt auch für die Mails, die schon liegen.
        verlaengern(a, nachher);

        // Any fristbeginn other than "eingang" is described as year end, matching aufbewahrenBis.
        String was = "Archiv von " + domain.getName() + ": " + umfangText(umfang)
            + ", " + nachher.fristJahre() + " Jahre ab "
            + ("eingang".equals(nachher.fristbeginn()) ? "Eingang" : "Jahresende")
            + ", Löschen " + nachher.loeschen() + ", Spam " + (nachher.spam() ? "ja" : "nein");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV", "mail_domain", String.valueOf(domain.getId()), "OK", was);

        // A new archive always has a server, because neuesArchiv demands one; an existing one is
        // pushed only if its domain still has a server.
        if (domain.getServer() != null) {
            apply.applyAsync(domain.getServer().getId(), null, null,
                "Mail-Archiv von " + domain.getName() + " geändert");
        }
        // The hint depends on the per-archive effective values before and after, so changing only
        // the defaults never reaches this comparison.
        return new Eingestellt(a, kuerzer(vorher, nachher) ? KUERZER_HINWEIS : null);
    }

    private MailArchiv neuesArchiv(MailDomain domain) {
        // An archive must belong to a customer, taken from the domain's subscription; without one
        // nothing is created.
        if (domain.getSubscription() == null || domain.getSubscription().getCustomer() == null) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                "Die Subscription dieser Maildomain gehört zu keinem Kunden. Ein Archiv braucht einen "
                + "Kunden, dem es gehört; es wurde keins angelegt.");
        }
        if (domain.getServer() == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        MailArchiv a = new MailArchiv();
        a.setCustomer(domain.getSubscription().getCustomer());
        a.setMailDomain(domain);
        // The domain name is copied onto the archive, since later code uses getDomainName() and
        // also handles archives whose mail domain is null.
        a.setDomainName(domain.getName());
        a.setServer(domain.getServer());
        return a;
    }

    /** Verlängert die Frist der schon archivierten Mails nach den wirksamen Vorgaben. */
    private void verlaengern(MailArchiv a, Wirksam w) {
        // An unsaved archive has no entries yet, so there is nothing to extend.
        if (a.getId() == null) return;
        // The flag is true for year-end mode, and the JVM zone id is passed so the database works
        // out deadlines in the same zone that chargeUebernehmen uses for new entries.
        int n = eintraege.fristVerlaengern(a.getId(), w.fristJahre(), !"eingang".equals(w.fristbeginn()),
            ZoneId.systemDefault().getId());
        // n is the number of entries the repository updated; zero is the usual case and is not
        // logged.
        if (n > 0) log.info("Mail-Archiv {}: Frist von {} Einträgen verlängert", a.getId(), n);
    }

    /** Schaltet die Archivierung eines einzelnen Postfachs. */
    @Transactional
    public void postfachSchalten(Mailbox box, boolean archiv) {
        // Only the mailbox flag changes here; the node learns of it through the asynchronous apply
        // below, and the documentation lists flagged mailboxes when the scope is "auswahl".
        box.setArchiv(archiv);
        mailboxes.save(box);
        // The mailbox's domain is used unchecked for the audit text and the server lookup.
        MailDomain d = box.getMailDomain();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_POSTFACH", "mailbox", String.valueOf(box.getId()), "OK",
            box.getLocalPart() + "@" + d.getName()
                + (archiv ? " wird archiviert" : " wird nicht mehr archiviert"));
        // A domain without a server gets no apply; the flag is still saved and audited.
        if (d.getServer() != null) apply.applyAsync(d.getServer().getId(), null, null,
            "Archivierung von " + box.getLocalPart() + "@" + d.getName() + " geändert");
    }

    /** Der Zustand des Archivs aus der Datenbank, samt letztem Prüflauf. */
    @Transactional(readOnly = true)
    public Map<String, Object> zustand(MailArchiv a) {
        // LinkedHashMap keeps the keys in insertion order for the caller's output.
        Map<String, Object> m = new LinkedHashMap<>();
        // Counts only entries not marked deleted; deleted entries stay in the table with
        // geloeschtAm set.
        m.put("nachrichten", eintraege.countByArchivIdAndGeloeschtAmIsNull(a.getId()));
        m.put("groesse", eintraege.groesse(a.getId()));
        m.put("letzterEingang", eintraege.letzterEingang(a.getId()));
        m.put("naechstesFristende", eintraege.naechstesFristende(a.getId()));
        m.put("erfasstSeit", a.getErfasstSeit());
        m.put("ruhtSeit", a.getRuhtSeit());
        m.put("abgeholtAm", a.getAbgeholtAm());
        // The number of day closings is found by loading them all and taking the list size.
        m.put("tagesabschluesse", tage.findByArchivIdOrderByTag(a.getId()).size());
        // Uses the same key as stauPruefen, so it shows whether the queue alarm for this archive's
        // server is open; an archive without a server reports false.
        m.put("stauOffen", a.getServer() != null
            && alerts.istOffen("MAIL_ARCHIV_STAU:" + a.getServer().getId()));

        // The latest check is the one with the highest id; without any check the key
        // "letztePruefung" is absent.
        pruefungen.findFirstByArchivIdOrderByIdDesc(a.getId()).ifPresent(p -> {
            Map<String, Object> pm = new LinkedHashMap<>();
            // A check that has not finished shows its start time instead.
            pm.put("am", p.getBeendetAm() != null ? p.getBeendetAm() : p.getGestartetAm());
            pm.put("ergebnis", p.getErgebnis());
            pm.put("nachrichten", p.getNachrichten());
            pm.put("zeilen", p.getZeilen());
            // Findings are stored as JSON text and returned as a parsed tree.
            pm.put("befunde", lesen(p.getBefunde()));
            m.put("letztePruefung", pm);
        });
        return m;
    }

    /**
     * Parses a JSON column; any exception yields an empty array, so one unreadable row does not
     * break the status view.
     */
    private JsonNode lesen(String text) {
        try {
            return json.readTree(text);
        } catch (Exception e) {
            return json.createArrayNode();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Abholen
    // ---------------------------------------------------------------------------------------------

    /** Holt alle Archive ab, deren Node online ist. */
    @Scheduled(cron = "40 */5 * * * *")
    public void abholenAlle() {
        // Nur die Führung holt ab.
        if (!leadership.istFuehrung()) return;
        // Je Archiv ein eigener Aufruf: scheitert einer, trifft das nicht die anderen.
        for (var ziel : self.getObject().archiveMitNode()) {
            // Runs at second 40 of every fifth minute; archives whose node is not online are
            // skipped and picked up by a later run.
            if (!registry.isOnline(ziel.getValue())) continue;
            // A failing archive is logged and the loop goes on; the cursor of the failed archive
            // stays where its last committed batch left it.
            try { abholen(ziel.getKey()); }
            catch (RuntimeException e) { log.warn("Mail-Archiv {} nicht abgeholt: {}", ziel.getKey(), e.toString()); }
        }
    }

    /** Archiv-Nummer und Server-Nummer je Archiv mit Node, in einer eigenen Transaktion gelesen. */
    @Transactional(readOnly = true)
    public List<Map.Entry<Long, Long>> archiveMitNode() {
        // Ids are copied into plain entries inside the read-only transaction, so the scheduled
        // callers never touch entities after it has ended.
        return archive.findAllMitNode().stream()
            .map(a -> Map.entry(a.getId(), a.getServer().getId()))
            .toList();
    }

    /**
     * Holt Ladung um Ladung vom Node ab und übernimmt sie, bis der Node nichts mehr meldet;
     * gibt die Zahl der übernommenen Zeilen zurück.
     */
    public int abholen(long archivId) {
        // Sum of accepted rows across all batches of this call.
        int gesamt = 0;
        // At most 50 × 2000 = 100,000 rows per call; the rest follows on the next call, since the
        // cursor is stored after each batch.
        for (int runde = 0; runde < 50; runde++) {       // höchstens 50 Ladungen je Lauf
            // Reloaded each round through self, so the request carries the cursor that the
            // previous chargeUebernehmen committed.
            MailArchiv a = self.getObject().laden(archivId);
            JsonNode charge;
            try {
                // The node is asked for at most CHARGE rows after number ab, with the day abTag as
                // a hint; the answer is read outside any transaction, with 120 as the command's
                // timeout argument.
                charge = json.readTree(apply.run(a.getServer().getId(),
                    CommandType.COMMAND_MAIL_ARCHIV_ABHOLEN,
                    Map.of("archivId", String.valueOf(a.getId()),
                        "ab", String.valueOf(a.getAbgeholtNr()),
                        "abTag", a.getAbgeholtTag(),
                        "max", String.valueOf(CHARGE)),
                    120
                ).getPayload().toString(StandardCharsets.UTF_8));
            } catch (KastraException e) {
                // Errors already typed by the platform pass through unchanged; anything else, such
                // as unreadable JSON, becomes MAIL_ARCHIV_NICHT_MOEGLICH with the cause as detail.
                throw e;
            } catch (Exception e) {
                throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                    "Die Antwort des Nodes war nicht lesbar.").detail(e.getMessage());
            }
            // Each batch commits in its own transaction, so an exception in a later batch leaves
            // the earlier ones accepted.
            Uebernahme u = self.getObject().chargeUebernehmen(archivId, charge);
            gesamt += u.zeilen();
            // The loop ends when the node signals no further rows; a missing "weiter" counts as
            // false.
            if (!u.weiter()) break;
        }
        // Counts rows that moved the cursor, including day closings and deletion rows, not only
        // mails.
        return gesamt;
    }

    @Transactional(readOnly = true)
    public long requireArchivDerDomain(long domainId) {
        // Throws NOT_FOUND when the domain does not exist, before any access check.
        MailDomain d = mailDomains.findById(domainId)
            .orElseThrow(() -> com.galrono.kastra.error.KastraException.of(
                com.galrono.kastra.error.ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // Der AccessScope prüft gegen die Subscription.
        scope.require(d.getSubscription());
        // The access check on the subscription runs before this lookup, so a caller without access
        // learns nothing about whether an archive exists; only the id is returned.
        return archive.findByMailDomainId(d.getId()).map(MailArchiv::getId)
            .orElseThrow(() -> com.galrono.kastra.error.KastraException.of(
                com.galrono.kastra.error.ErrorCode.NOT_FOUND,
                "Für diese Maildomain ist kein Archiv eingerichtet."));
    }

    @Transactional(readOnly = true)
    public MailArchiv laden(long archivId) {
        // Used by callers outside transactions; it throws NOT_FOUND for an unknown id.
        MailArchiv a = archive.findById(archivId).orElseThrow(() ->
            com.galrono.kastra.error.KastraException.of(
                com.galrono.kastra.error.ErrorCode.NOT_FOUND, "Dieses Mail-Archiv gibt es nicht."));
        a.getServer().getId(); // Proxy vorwärmen, damit der Aufrufer ohne Transaktion auskommt
        return a;
    }

    /**
     * zeilen counts rows that advanced the cursor in one batch; weiter is the node's own flag that
     * more rows are waiting.
     */
    public record Uebernahme(int zeilen, boolean weiter) {}

    /**
     * Übernimmt eine Ladung in einer eigenen Transaktion. Übernommen wird nur, was lückenlos an
     * die zuletzt übernommene Zeile und ihren Kettenwert anschließt; sonst gibt es einen Alarm und
     * die Übernahme hält an.
     */
    @Transactional
    public Uebernahme chargeUebernehmen(long archivId, JsonNode charge) {
        // Loaded fresh inside this transaction so the cursor check uses the committed state, not
        // the copy abholen read.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // Retention of new entries uses the settings in force when the batch is accepted, not when
        // the mail arrived on the node.
        Wirksam w = wirksam(vorgabe(), a);
        // Same zone as verlaengern, so new and extended deadlines are computed alike.
        ZoneId zone = ZoneId.systemDefault();
        // Built once per batch; maps lowercase "localpart@domain" to mailbox id for the references
        // of incoming entries.
        Map<String, Long> postfachJeAdresse = postfaecherVon(a);

        int n = 0;
        for (JsonNode z : charge.path("eintraege")) {
            // A row without "nr" reads as 0.
            long nr = z.path("nr").asLong();
            // Rows at or below the cursor are repeats of rows already accepted and are skipped
            // without touching the cursor, so a batch sent twice is harmless.
            if (nr <= a.getAbgeholtNr()) continue;                 // schon übernommen

            // A missing predecessor value reads as the empty string and then fails the chain check
            // below, unless the stored chain value is also empty.
            String vorher = z.path("vorher").asText("");
            // Both must hold: the number is exactly one past the cursor, and the row's predecessor
            // value equals the chain value stored for that cursor; e.g. with cursor 41, a row 43
            // is a gap and a row 42 whose predecessor differs from row 41's value is a change.
            if (nr != a.getAbgeholtNr() + 1 || !vorher.equals(a.getLetzteKette())) {
                alerts.alarm("MAIL_ARCHIV_VERAENDERT", "critical",
                    "MAIL_ARCHIV_VERAENDERT:" + archivId,
                    "Mail-Archiv von " + a.getDomainName() + " verändert",
                    "Die Zeile Nr. " + nr + " auf dem Node schließt nicht an den Stand der Control Plane an "
                    + "(zuletzt übernommen: Nr. " + a.getAbgeholtNr()
                    + "). Übernommen wird ab hier nichts mehr, bis das geklärt ist.");
                // Stops this batch only; rows accepted earlier in the batch are kept and saved
                // below, and the alarm key is the one pruefungEintragen clears after a clean
                // check.
                break;
            }

            // The kind decides the handling below; the cursor advances for every kind, known or
            // not.
            String art = z.path("art").asText();
            String zeit = z.path("zeit").asText();
            switch (art) {
                // Mail rows become entries with header index, retention date, direction and
                // address references.
                case "eingang" -> eingangUebernehmen(a, z, w, zone, postfachJeAdresse);
                case "tag" -> {
                    // A day closing stores the node's count and chain value for that day, which
                    // later checks compare with the node.
                    MailArchivTag t = new MailArchivTag();
                    t.setArchivId(a.getId());
                    t.setTag(z.path("tag").asText());
                    t.setNr(nr);
                    t.setAnzahl(z.path("anzahl").asLong());
                    t.setKette(z.path("kette").asText());
                    // Inserted only if no closing exists yet for this archive and day; a second
                    // closing for the same day is ignored.
                    if (!tage.existsById(new MailArchivTag.Schluessel(a.getId(), t.getTag())))
                        tage.save(t);
                }
                case "geloescht" -> {
                    // Vom Node gemeldete Löschung: Bezüge entfernen, Eintrag markieren, protokollieren.
                    long eintrag = z.path("eintrag").asLong();
                    // The row names the entry number being deleted, not its own number; an unknown
                    // number gives null and is ignored.
                    MailArchivEintrag e = eintraege.findByArchivIdAndNr(archivId, eintrag);
                    // Entries already marked deleted, such as those recorded by
                    // loeschungEintragen, are skipped here, so a deletion is not logged twice.
                    if (e != null && e.getGeloeschtAm() == null) {
                        // References go first, then the entry is marked, the same order as
                        // loeschungEintragen.
                        eintraege.bezuegeEntfernen(archivId, List.of(eintrag));
                        // The protocol row is written only if the marking actually changed an
                        // entry.
                        if (eintraege.alsGeloeschtMarkieren(archivId, List.of(eintrag)) > 0) {
                            MailArchivLoeschung l = new MailArchivLoeschung();
                            l.setArchivId(archivId);
                            l.setAnzahl(1L);
                            l.setErsteZeit(e.getZeit());
                            l.setLetzteZeit(e.getZeit());
                            // The node's reason is kept, cut to 500 characters; without one a
                            // fixed text is used.
                            l.setGrund(kuerzen(z.path("grund").asText("vom Node gemeldet"), 500));
                            l.setAusgeloest("Journal des Nodes");
                            loeschungen.save(l);
                        }
                    }
                }
                // Unknown kinds are logged and skipped, but still advance the cursor and the
                // chain, so the node can add kinds without stopping the pull.
                default -> log.info("Mail-Archiv {}: Zeile Nr. {} der Art {} übergangen",
                    archivId, nr, art);
            }
            // The cursor moves row by row, so a break at a later row keeps everything accepted
            // before it.
            a.setAbgeholtNr(nr);
            // The day cursor takes the closing's day for "tag" rows, otherwise the first ten
            // characters of the time text; a time text shorter than ten characters keeps the
            // previous day.
            a.setAbgeholtTag("tag".equals(art) ? z.path("tag").asText()
                : zeit.length() >= 10 ? zeit.substring(0, 10) : a.getAbgeholtTag());
            // The next row's predecessor value must match this, which is how the chain is carried
            // from batch to batch.
            a.setLetzteKette(z.path("kette").asText());
            n++;
        }
        // Set even when no row was accepted, so it records the last contact with the node.
        a.setAbgeholtAm(Instant.now());
        archive.save(a);
        // The zeilen count excludes rows skipped as already accepted and the row that broke the
        // chain.
        return new Uebernahme(n, charge.path("weiter").asBoolean(false));
    }

    private void eingangUebernehmen(MailArchiv a, JsonNode z, Wirksam w, ZoneId zone,
                                    Map<String, Long> postfachJeAdresse) {
        // An entry already stored under this number is not inserted twice.
        if (eintraege.existsByArchivIdAndNr(a.getId(), z.path("nr").asLong())) return;

        JsonNode idx = z.path("index");
        JsonNode kopf = idx.path("kopf");
        MailArchivEintrag e = new MailArchivEintrag();
        e.setArchivId(a.getId());
        e.setNr(z.path("nr").asLong());
        // The time must parse as an ISO instant; otherwise the exception leaves chargeUebernehmen
        // and its batch is rolled back.
        e.setZeit(Instant.parse(z.path("zeit").asText()));
        // The day is the first ten characters of the time text as sent, not converted into the
        // server zone as aufbewahrenBis does.
        e.setTag(z.path("zeit").asText().substring(0, 10));
        e.setSha256(z.path("sha256").asText());
        e.setKette(z.path("kette").asText());
        e.setGroesse(z.path("groesse").asLong());
        // Text fields are cut to fixed lengths; an envelope source without a value defaults to
        // "kopfzeilen" and spam to false.
        e.setKennung(kuerzen(idx.path("kennung").asText(""), 32));
        e.setUmschlag(kuerzen(idx.path("umschlag").asText("kopfzeilen"), 16));
        e.setSpam(idx.path("spam").asBoolean(false));

        // The sender is trimmed and lowercased so the domain suffix test below is case-blind.
        String absender = klein(idx.path("absender").asText(""));
        e.setAbsender(kuerzen(absender, 320));
        // Recipient lists go through liste, so they are lowercased, at most 500 long, each cut to
        // 320 characters.
        List<String> empfaenger = liste(idx.path("empfaenger"));
        List<String> urspr = liste(idx.path("urspruenglich"));
        e.setEmpfaenger(empfaenger.toArray(String[]::new));
        e.setUrspruenglich(urspr.toArray(String[]::new));

        // A missing header field stays null, because kuerzen passes null through.
        e.setVon(kuerzen(kopf.path("von").asText(null), 1000));
        e.setAn(kuerzen(kopf.path("an").asText(null), 1000));
        e.setCc(kuerzen(kopf.path("cc").asText(null), 1000));
        e.setBetreff(kuerzen(kopf.path("betreff").asText(null), 1000));
        e.setMessageId(kuerzen(kopf.path("messageId").asText(null), 500));
        String datum = kopf.path("datum").asText("");
        // An unparseable header date is dropped and the entry is stored without it.
        if (!datum.isEmpty()) try { e.setDatum(Instant.parse(datum)); } catch (Exception ignore) {}
        e.setAnhaenge(texte(kopf.path("anhaenge")).toArray(String[]::new));

        // The deadline is fixed at acceptance; later longer settings raise it through verlaengern
        // or single extensions.
        e.setAufbewahrenBis(aufbewahrenBis(e.getZeit(), w, zone));

        // Richtung: Absender aus der eigenen Domain ist Ausgang; kommt ein Empfänger der eigenen
        // Domain dazu, ist es intern; sonst Eingang.
        String domain = "@" + a.getDomainName().toLowerCase();
        // The test is on the suffix "@" plus the domain, so an address on a subdomain does not
        // count as own.
        boolean aus = absender.endsWith(domain);
        // The set joins envelope and original recipients and removes an address found in both.
        Set<String> ein = new LinkedHashSet<>();
        for (String r : empfaenger) if (r.endsWith(domain)) ein.add(r);
        for (String r : urspr) if (r.endsWith(domain)) ein.add(r);
        // Sender own and a recipient own gives "intern"; sender own and none own gives "ausgang";
        // any foreign sender gives "eingang", even without an own recipient.
        e.setRichtung(aus && !ein.isEmpty() ? "intern" : aus ? "ausgang" : "eingang");

        // Saved first so its id is available for the references.
        e = eintraege.save(e);

        // Bezüge auf die Adressen der eigenen Domain, mit Postfach, wo es eines gibt.
        if (aus) eintraege.bezugAnlegen(e.getId(), absender,
            postfachJeAdresse.get(absender), "ausgang");
        // One reference per own address, with the mailbox id where one exists; forwarding or
        // catch-all addresses get null and a sender reference is made only for outgoing mail.
        for (String r : ein) eintraege.bezugAnlegen(e.getId(), r,
            postfachJeAdresse.get(r), "eingang");
    }

    private Map<String, Long> postfaecherVon(MailArchiv a) {
        // Keys are lowercased "localpart@domain" to match the lowercased addresses of the entries.
        Map<String, Long> out = new HashMap<>();
        // Archives whose mail domain is gone get an empty map, so their references carry no
        // mailbox.
        if (a.getMailDomain() == null) return out;           // ohne Domain kein Postfach
        for (Mailbox m : mailboxes.findByMailDomainIdOrderByLocalPart(a.getMailDomain().getId()))
            out.put((m.getLocalPart() + "@" + a.getDomainName()).toLowerCase(), m.getId());
        // Mailboxes whose key collides after lowercasing keep the id of the last one listed.
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Prüfung
    // ---------------------------------------------------------------------------------------------

    /** Prüft nachts jedes Archiv, dessen Node online und dessen Prüflauf fällig ist. */
    @Scheduled(cron = "0 47 4 * * *")
    public void pruefenFaellige() {
        // Runs daily at 04:47, thirty minutes after the deletion run, and only on the leader.
        if (!leadership.istFuehrung()) return;
        // The interval is read once per run and applies to every archive.
        int tageAbstand = vorgabe().getPruefungTage();
        for (var ziel : self.getObject().archiveMitNode()) {
            if (!registry.isOnline(ziel.getValue())) continue;
            // The due check runs in its own read-only transaction; check interval and archive id
            // are its only inputs.
            if (!self.getObject().pruefungFaellig(ziel.getKey(), tageAbstand)) continue;
            // A failed check is still recorded by pruefen itself; here it is only logged so the
            // other archives are checked.
            try { pruefen(ziel.getKey(), "zeitplan"); }
            catch (RuntimeException e) { log.warn("Mail-Archiv {} nicht geprüft: {}", ziel.getKey(), e.toString()); }
        }
    }

    /** Ist der letzte Prüflauf älter als der vorgegebene Abstand, oder gab es noch keinen? */
    @Transactional(readOnly = true)
    public boolean pruefungFaellig(long archivId, int tageAbstand) {
        // Mit zwei Stunden Spielraum, damit ein Lauf nicht an Minuten scheitert.
        return pruefungen.findFirstByArchivIdOrderByIdDesc(archivId)
            .map(p -> p.getGestartetAm()
                .isBefore(Instant.now().minus(tageAbstand, ChronoUnit.DAYS).plus(2, ChronoUnit.HOURS)))
            .orElse(true);
    }

    /**
     * Holt ab, lässt den Node das ganze Archiv prüfen und trägt das Ergebnis ein. Scheitert der
     * Lauf, wird auch das als Prüflauf eingetragen.
     */
    public MailArchivPruefung pruefen(long archivId, String ausgeloest) {
        // Taken before pulling, so the recorded run covers the pull as well as the node's check.
        Instant start = Instant.now();
        // Loaded outside the try, so an unknown archive throws NOT_FOUND without a failed run
        // being recorded.
        MailArchiv a = self.getObject().laden(archivId);
        try {
            // Pulling first brings the cursor up to the node before comparing; a failed pull is
            // recorded as a failed check.
            abholen(archivId);
            // The node checks the whole archive; 3600 is the command's timeout argument.
            JsonNode p = json.readTree(apply.run(a.getServer().getId(),
                CommandType.COMMAND_MAIL_ARCHIV_PRUEFEN,
                Map.of("archivId", String.valueOf(archivId)),
                3600   // eine Prüfung darf dauern
            ).getPayload().toString(StandardCharsets.UTF_8));
            // The result is stored in its own transaction through self.
            return self.getObject().pruefungEintragen(archivId, p, start, ausgeloest);
        } catch (KastraException e) {
            // The failure record gets the message and, if present, the detail on a second line;
            // the original exception is rethrown.
            self.getObject().pruefungGescheitert(archivId, start, ausgeloest, e.getMessage()
                + (e.detail() == null ? "" : "\n" + e.detail()));
            throw e;
        } catch (Exception e) {
            // Other exceptions are recorded with their message and rethrown as
            // MAIL_ARCHIV_NICHT_MOEGLICH.
            self.getObject().pruefungGescheitert(archivId, start, ausgeloest, e.getMessage());
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                "Der Prüflauf ist gescheitert.").detail(e.getMessage());
        }
    }

    /**
     * Trägt das Ergebnis eines Prüflaufs ein. Ein Befund steht im Prüfprotokoll, als Alarm und im
     * Audit-Log.
     */
    @Transactional
    public MailArchivPruefung pruefungEintragen(long archivId, JsonNode p, Instant start, String ausgeloest) {
        // Loaded here for the cursor and the domain name in alarm texts.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        List<Map<String, Object>> befunde = new ArrayList<>();
        // The node's own findings are copied with number, day and reason; missing values read as 0
        // and "".
        for (JsonNode b : p.path("befunde")) befunde.add(Map.of(
            "nr", b.path("nr").asLong(), "tag", b.path("tag").asText(), "grund", b.path("grund").asText()));

        // Die Tagesabschlüsse auf dem Node müssen zu denen passen, die hier übernommen sind.
        Map<String, String> amNode = new HashMap<>();
        // Day closings reported by the node, by day; a day reported twice keeps the last chain
        // value.
        for (JsonNode t : p.path("abschluesse")) amNode.put(t.path("tag").asText(), t.path("kette").asText());
        // Each accepted closing must exist on the node with the same chain value; closings the
        // node has but this side lacks are not flagged.
        for (MailArchivTag t : tage.findByArchivIdOrderByTag(archivId)) {
            String kette = amNode.get(t.getTag());
            if (kette == null)
                befunde.add(Map.of("nr", t.getNr(), "tag", t.getTag(),
                    "grund", "Der Tagesabschluss fehlt auf dem Node."));
            else if (!kette.equals(t.getKette()))
                befunde.add(Map.of("nr", t.getNr(), "tag", t.getTag(),
                    "grund", "Der Tagesabschluss auf dem Node hat einen anderen Kettenwert als der, "
                    + "den die Control Plane übernommen hat."));
        }
        // The node's last number may not lie below the cursor: with cursor 120 and a node at 118,
        // rows already accepted are missing there and a finding with number 118 is added.
        if (p.path("letzteNr").asLong() < a.getAbgeholtNr())
            befunde.add(Map.of("nr", p.path("letzteNr").asLong(), "tag", "",
                "grund", "Auf dem Node fehlen Zeilen, die die Control Plane schon übernommen hat "
                + "(bis Nr. " + a.getAbgeholtNr() + ")."));

        MailArchivPruefung pr = new MailArchivPruefung();
        pr.setArchivId(archivId);
        pr.setGestartetAm(start);
        pr.setBeendetAm(Instant.now());
        // Counts are taken from the node's payload as reported.
        pr.setZeilen(p.path("zeilen").asLong());
        pr.setNachrichten(p.path("nachrichten").asLong());
        pr.setGeloescht(p.path("geloescht").asLong());
        // Any finding, from the node or from the comparisons above, makes the result "abweichung".
        pr.setErgebnis(befunde.isEmpty() ? "ok" : "abweichung");
        pr.setAusgeloest(kuerzen(ausgeloest, 100));
        try {
            // At most 200 findings are stored; alarm and audit still report the full count.
            pr.setBefunde(json.writeValueAsString(befunde.size() > 200 ? befunde.subList(0, 200) : befunde));
        } catch (Exception e) {
            // If serialization fails the run is still saved, with an empty findings list.
            pr.setBefunde("[]");
        }
        pr = pruefungen.save(pr);

        // Mit Befund wird alarmiert, ohne Befund ein offener Alarm beendet.
        String schluessel = "MAIL_ARCHIV_VERAENDERT:" + archivId;
        // The key matches the chain alarm from chargeUebernehmen, so a clean check also clears an
        // alarm raised while pulling.
        if (!befunde.isEmpty()) {
            alerts.alarm("MAIL_ARCHIV_VERAENDERT", "critical", schluessel,
                "Mail-Archiv von " + a.getDomainName() + " verändert",
                befunde.size() + " Befunde im Prüflauf, der erste: " + befunde.get(0).get("grund"));
        } else if (alerts.istOffen(schluessel)) {
            alerts.entwarnung("MAIL_ARCHIV_VERAENDERT", schluessel,
                "Mail-Archiv von " + a.getDomainName() + " wieder ohne Befund");
        }
        // A run with findings is audited as FAILED, otherwise as OK.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_PRUEFUNG", "mail_archiv", String.valueOf(archivId),
            befunde.isEmpty() ? "OK" : "FAILED",
            "Prüflauf: " + pr.getNachrichten() + " Nachrichten, " + befunde.size() + " Befunde");
        return pr;
    }

    /** Trägt einen gescheiterten Prüflauf mit seiner Fehlermeldung ein. */
    @Transactional
    public void pruefungGescheitert(long archivId, Instant start, String ausgeloest, String fehler) {
        // A failed run has no counts; its findings column holds a single entry with number 0 and
        // the error text as reason.
        MailArchivPruefung pr = new MailArchivPruefung();
        pr.setArchivId(archivId);
        pr.setGestartetAm(start);
        pr.setBeendetAm(Instant.now());
        pr.setErgebnis("fehler");
        pr.setAusgeloest(kuerzen(ausgeloest, 100));
        try {
            pr.setBefunde(json.writeValueAsString(List.of(Map.of("nr", 0, "tag", "", "grund",
                fehler == null ? "" : fehler))));
        } catch (Exception e) {
            pr.setBefunde("[]");
        }
        pruefungen.save(pr);
    }

    // ---------------------------------------------------------------------------------------------
    // Sperren und verlängern
    // ---------------------------------------------------------------------------------------------

    /** Legt eine Sperre an, wahlweise für einen Zeitraum und eine Adresse. Ohne Grund keine Sperre. */
    @Transactional
    public MailArchivSperre sperreSetzen(long archivId, String grund, LocalDate von, LocalDate bis, String adresse) {
        // Throws NoSuchElementException for an unknown archive.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // A blank reason is rejected before anything else is checked.
        if (grund == null || grund.isBlank())
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Eine Sperre braucht einen Grund. Es wurde nichts gesperrt.")
                .hint("Etwa: Betriebsprüfung 2027, Rechtsstreit mit …, Anordnung der BaFin.");
        // Either date may be null for an open end; only an end before the start is rejected.
        if (von != null && bis != null && bis.isBefore(von))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Das Ende der Sperre liegt vor ihrem Anfang. Es wurde nichts gesperrt.");
        // The address is trimmed and lowercased, matching the stored entry addresses; blank means
        // the hold covers every address.
        String adr = adresse == null || adresse.isBlank() ? null : adresse.trim().toLowerCase();
        // Only a rough shape check: it needs an "@", at most 320 characters and no whitespace.
        if (adr != null && (!adr.contains("@") || adr.length() > 320 || adr.matches(".*\\s.*")))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "\"" + adresse + "\" ist keine Mailadresse. Es wurde nichts gesperrt.");

        MailArchivSperre s = new MailArchivSperre();
        s.setArchivId(a.getId());
        // The reason is cut to 1000 characters, and the audit text repeats the stored, shortened
        // reason.
        s.setGrund(kuerzen(grund.trim(), 1000));
        s.setVon(von);
        s.setBis(bis);
        s.setAdresse(adr);
        // The username of the caller or the system name is stored as the one who set it.
        s.setGesetztVon(currentUser.usernameOrSystem());
        s = sperren.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_SPERRE", "mail_archiv", String.valueOf(a.getId()), "OK",
            "Sperre gesetzt (" + sperreText(s) + "): " + s.getGrund());
        return s;
    }

    /** Hebt eine Sperre auf; sie bleibt als aufgehoben gespeichert. */
    @Transactional
    public void sperreAufheben(long archivId, long sperreId) {
        // The hold must belong to the given archive and still be open; otherwise NOT_FOUND, so
        // lifting a hold twice fails.
        MailArchivSperre s = sperren.findById(sperreId)
            .filter(x -> x.getArchivId().equals(archivId) && x.getAufgehobenAm() == null)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Diese Sperre gibt es nicht oder sie ist schon aufgehoben."));
        // Lifting only stamps time and user; the row stays and still appears in sperrenVon.
        s.setAufgehobenAm(Instant.now());
        s.setAufgehobenVon(currentUser.usernameOrSystem());
        sperren.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_SPERRE", "mail_archiv", String.valueOf(archivId), "OK",
            "Sperre aufgehoben (" + sperreText(s) + "): " + s.getGrund());
    }

    @Transactional(readOnly = true)
    public List<MailArchivSperre> sperrenVon(long archivId) {
        // All holds, open and lifted, newest first.
        return sperren.findByArchivIdOrderByIdDesc(archivId);
    }

    private static String sperreText(MailArchivSperre s) {
        // Both dates null means the whole archive; a single open end is shown as "…", and an
        // address is appended after a comma.
        String zeitraum = s.getVon() == null && s.getBis() == null ? "ganzes Archiv"
            : (s.getVon() == null ? "…" : s.getVon()) + " bis " + (s.getBis() == null ? "…" : s.getBis());
        return s.getAdresse() == null ? zeitraum : zeitraum + ", " + s.getAdresse();
    }

    /**
     * Verlängert die Frist einzelner Mails bis zum angegebenen Tag, höchstens 31 Jahre im Voraus.
     */
    @Transactional
    public int verlaengern(long archivId, List<Long> nummern, LocalDate bis) {
        // Missing date or empty number list is rejected before any update.
        if (bis == null || nummern == null || nummern.isEmpty())
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Es fehlen die Mails oder das neue Fristende. Es wurde nichts verlängert.");
        // The limit moves with the current day: the new end may lie at most 31 years ahead of
        // today.
        if (bis.isAfter(LocalDate.now().plusYears(31)))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Ein Fristende nach " + LocalDate.now().plusYears(31).getYear()
                + " ist nicht vorgesehen. Es wurde nichts verlängert.");
        // n is the number of entries the repository updated, which can be smaller than the list
        // given.
        int n = eintraege.einzelnVerlaengern(archivId, nummern, bis);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_VERLAENGERN", "mail_archiv", String.valueOf(archivId), "OK",
            n + " Mails bis " + bis + " verlängert");
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Löschen nach Ablauf der Frist
    // ---------------------------------------------------------------------------------------------

    /** Nachts der Löschlauf der Archive, die automatisch löschen, und die Ankündigung für alle. */
    @Scheduled(cron = "0 17 4 * * *")
    public void loeschlauf() {
        // Runs daily at 04:17, only on the leader.
        if (!leadership.istFuehrung()) return;
        for (var ziel : self.getObject().archiveMitNode()) {
            try {
                // Settings are resolved per archive, with the archive loaded in its own
                // transaction.
                Wirksam w = wirksam(vorgabe(), self.getObject().laden(ziel.getKey()));
                // Deleting needs automatic mode and an online node; the announcement below runs
                // for every archive, since it only reads the database.
                if ("automatisch".equals(w.loeschen()) && registry.isOnline(ziel.getValue()))
                    loeschenFaellige(ziel.getKey(), "zeitplan");
                self.getObject().ankuendigen(ziel.getKey());
            } catch (RuntimeException e) {
                // A failure in one archive is logged and the others still run.
                log.warn("Löschlauf für Mail-Archiv {} gescheitert: {}", ziel.getKey(), e.toString());
            }
        }
    }

    /** Alarmiert, wenn Mails auf Freigabe warten oder bald automatisch gelöscht werden, und
     *  beendet den Alarm, wenn nichts mehr ansteht. */
    @Transactional(readOnly = true)
    public void ankuendigen(long archivId) {
        MailArchiv a = archive.findById(archivId).orElseThrow();
        Wirksam w = wirksam(vorgabe(), a);
        LocalDate heute = LocalDate.now();
        String schluessel = "MAIL_ARCHIV_LOESCHUNG:" + archivId;
        // Entries due as of today.
        long faellig = eintraege.faelligeZahl(archivId, heute);
        // Entries due within the notice window: with 14 days notice the bound is today plus 15
        // days; the 1L also makes the sum long.
        long bald = eintraege.faelligeZahl(archivId, heute.plusDays(w.vorankuendigungTage() + 1L));

        // In approval mode only entries already due raise the alarm; in automatic mode anything
        // due within the window does.
        boolean freigabe = "freigabe".equals(w.loeschen());
        if (freigabe && faellig > 0) {
            // An open alarm is left as it is, so its text is not refreshed when the counts change.
            if (!alerts.istOffen(schluessel))
                alerts.alarm("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", "warning", schluessel,
                    "Mail-Archiv von " + a.getDomainName() + ": Löschung wartet auf Freigabe",
                    faellig + " Mails haben ihre Frist überschritten und warten auf die Freigabe zum Löschen.");
        } else if (!freigabe && bald > 0) {
            if (!alerts.istOffen(schluessel))
                alerts.alarm("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", "warning", schluessel,
                    "Mail-Archiv von " + a.getDomainName() + ": Löschung angekündigt",
                    "In den nächsten " + w.vorankuendigungTage() + " Tagen werden " + bald
                    + " Mails nach Ablauf ihrer Frist gelöscht. Wer sie länger braucht, setzt jetzt eine Sperre.");
        } else if (alerts.istOffen(schluessel)) {
            // With nothing pending in the chosen mode an open alarm is closed.
            alerts.entwarnung("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", schluessel,
                "Mail-Archiv von " + a.getDomainName() + ": nichts mehr zu löschen");
        }
    }

    /** Was ein Stapel zu löschen hat: der Server und je Mail Nummer, Tag und Prüfsumme. */
    public record Stapel(long serverId, List<Map<String, Object>> auftraege) {}

    /** Der nächste Stapel fälliger Mails. */
    @Transactional(readOnly = true)
    public Stapel faelligerStapel(long archivId) {
        // The server id is read here, inside the transaction, for the node call made outside it.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        List<Map<String, Object>> auftraege = new ArrayList<>();
        // At most CHARGE entries due as of today; each job carries number, day and checksum of its
        // entry.
        for (MailArchivEintrag e : eintraege.faellige(archivId, LocalDate.now(), CHARGE))
            auftraege.add(Map.of("nr", e.getNr(), "tag", e.getTag(), "sha256", e.getSha256()));
        return new Stapel(a.getServer().getId(), auftraege);
    }

    /**
     * Löscht Stapel um Stapel, was fällig ist, und trägt ein, was der Node gelöscht hat. Löscht
     * der Node keinen Eintrag eines Stapels, hält der Lauf an. Danach wird abgeholt.
     */
    public int loeschenFaellige(long archivId, String ausgeloest) {
        // Sum of entries marked deleted across all batches.
        int gesamt = 0;
        // At most 100 × 2000 = 200,000 entries per run.
        for (int runde = 0; runde < 100; runde++) {   // höchstens 100 Stapel je Lauf
            // Re-read every round after the previous round's marks are committed.
            Stapel st = self.getObject().faelligerStapel(archivId);
            // Nothing due ends the loop.
            if (st.auftraege().isEmpty()) break;
            List<Long> weg = stapelLoeschen(archivId, st, "Aufbewahrungsfrist abgelaufen");
            // If the node deleted none of the batch, the same batch would come back next round, so
            // the run stops here.
            if (weg.isEmpty()) {
                log.warn("Mail-Archiv {}: der Node hat keinen der {} fälligen Einträge gelöscht",
                    archivId, st.auftraege().size());
                break;
            }
            // Recorded in its own transaction right after the node's answer, batch by batch.
            gesamt += self.getObject().loeschungEintragen(archivId, weg, "Aufbewahrungsfrist abgelaufen", ausgeloest);
        }
        // After any deletion the node's journal is pulled; a failed pull is only logged, since the
        // deletions are already recorded.
        if (gesamt > 0) try { abholen(archivId); } catch (RuntimeException e) {
            log.warn("Mail-Archiv {}: nach dem Löschen nicht abgeholt: {}", archivId, e.toString());
        }
        return gesamt;
    }

    /** Gibt einen Stapel dem Node zum Löschen und gibt die Nummern zurück, die er gelöscht hat. */
    public List<Long> stapelLoeschen(long archivId, Stapel st, String grund) {
        JsonNode antwort;
        try {
            // The jobs go as a JSON array in the command body; parameters carry archive id and
            // reason; 600 is the command's timeout argument.
            antwort = json.readTree(apply.run(st.serverId(),
                CommandType.COMMAND_MAIL_ARCHIV_LOESCHEN,
                Map.of("archivId", String.valueOf(archivId), "grund", grund),
                ByteString.copyFromUtf8(json.writeValueAsString(st.auftraege())),
                600
            ).getPayload().toString(StandardCharsets.UTF_8));
        } catch (KastraException e) {
            // Same error handling as abholen: platform errors pass through, unreadable answers
            // become MAIL_ARCHIV_NICHT_MOEGLICH.
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                "Die Antwort des Nodes zum Löschen war nicht lesbar.").detail(e.getMessage());
        }
        List<Long> weg = new ArrayList<>();
        // A missing "geloescht" array yields an empty list, which makes loeschenFaellige stop.
        for (JsonNode n : antwort.path("geloescht")) weg.add(n.asLong());
        return weg;
    }

    /** Markiert die gelöschten Einträge, entfernt ihre Bezüge und schreibt das Löschprotokoll. */
    @Transactional
    public int loeschungEintragen(long archivId, List<Long> nummern, String grund, String ausgeloest) {
        // Earliest and latest receipt time among the given entries that still exist and are not
        // yet deleted.
        Instant erste = null;
        Instant letzte = null;
        for (Long nr : nummern) {
            MailArchivEintrag e = eintraege.findByArchivIdAndNr(archivId, nr);
            // Unknown numbers and entries already marked deleted add nothing to the time range.
            if (e == null || e.getGeloeschtAm() != null) continue;
            // E.g. entries received on days 3, 1 and 7 give erste = day 1 and letzte = day 7.
            erste = erste == null || e.getZeit().isBefore(erste) ? e.getZeit() : erste;
            letzte = letzte == null || e.getZeit().isAfter(letzte) ? e.getZeit() : letzte;
        }
        // References are removed for all given numbers before the entries are marked.
        eintraege.bezuegeEntfernen(archivId, nummern);
        // n counts only the entries this call actually marked, so repeating the call gives 0.
        int n = eintraege.alsGeloeschtMarkieren(archivId, nummern);
        // Protocol and audit are written only when something was marked.
        if (n > 0) {
            MailArchivLoeschung l = new MailArchivLoeschung();
            l.setArchivId(archivId);
            l.setAnzahl(n);
            l.setErsteZeit(erste);
            l.setLetzteZeit(letzte);
            l.setGrund(kuerzen(grund, 500));
            // Reason and trigger are cut to 500 and 255 characters.
            l.setAusgeloest(kuerzen(ausgeloest, 255));
            loeschungen.save(l);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_ARCHIV_LOESCHUNG", "mail_archiv", String.valueOf(archivId), "OK",
                n + " Mails gelöscht (" + grund + "), Eingang " + erste + " bis " + letzte);
        }
        return n;
    }

    /** Das Löschprotokoll je Archiv, das neueste zuerst. */
    @Transactional(readOnly = true)
    public List<MailArchivLoeschung> loeschungenVon(long archivId) {
        // Newest protocol row first.
        return loeschungen.findByArchivIdOrderByIdDesc(archivId);
    }

    /** Wie viele Mails fällig, bald fällig und gesperrt sind, samt Löschart und Vorankündigung. */
    @Transactional(readOnly = true)
    public Map<String, Object> loeschstand(long archivId) {
        // Uses the same due and notice windows as ankuendigen, so the numbers match the alarm.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        Wirksam w = wirksam(vorgabe(), a);
        LocalDate heute = LocalDate.now();
        Map<String, Object> m = new LinkedHashMap<>();
        // "gesperrt" counts entries held by a hold, as the repository determines.
        m.put("faellig", eintraege.faelligeZahl(archivId, heute));
        m.put("bald", eintraege.faelligeZahl(archivId, heute.plusDays(w.vorankuendigungTage() + 1L)));
        m.put("gesperrt", eintraege.gesperrteZahl(archivId));
        m.put("loeschen", w.loeschen());
        m.put("vorankuendigungTage", w.vorankuendigungTage());
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Auflösen
    // ---------------------------------------------------------------------------------------------

    /**
     * Löst ein Archiv auf, wenn keine Mail mit laufender Frist mehr darin liegt und es nichts mehr
     * erfasst: erst auf dem Node, dann in der Datenbank.
     */
    public void aufloesen(long archivId) {
        // Loaded through self so the server id is usable outside a transaction.
        MailArchiv a = self.getObject().laden(archivId);
        // Counted in its own read-only transaction.
        long leben = self.getObject().lebende(archivId);
        // Any entry not marked deleted blocks, whether its deadline has passed or not.
        if (leben > 0) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_LAEUFT,
                "Im Mail-Archiv von " + a.getDomainName() + " liegen noch " + leben + " Mails mit "
                + "laufender Frist. Es wurde nicht aufgelöst.")
                .hint("Ein Archiv lässt sich erst auflösen, wenn jede Mail nach Ablauf ihrer Frist gelöscht ist.");
        }
        // A capturing archive blocks even when it is empty.
        if (a.isErfasst()) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_LAEUFT,
                "Das Mail-Archiv von " + a.getDomainName() + " erfasst noch. Es wurde nicht aufgelöst.")
                .hint("Schalte die Archivierung zuerst ab.");
        }
        // The node goes first; if its command throws, the database is untouched and the call can
        // be repeated.
        apply.run(a.getServer().getId(), CommandType.COMMAND_MAIL_ARCHIV_AUFLOESEN,
            Map.of("archivId", String.valueOf(archivId)), 300);
        // Only after the node succeeded are the rows removed, in one transaction.
        self.getObject().aufloesenEintragen(archivId);
    }

    @Transactional(readOnly = true)
    public long lebende(long archivId) {
        // Counts entries not marked deleted.
        return eintraege.countByArchivIdAndGeloeschtAmIsNull(archivId);
    }

    /** Schreibt die Auflösung ins Audit-Log und entfernt alle Zeilen des Archivs aus der Datenbank. */
    @Transactional
    public void aufloesenEintragen(long archivId) {
        MailArchiv a = archive.findById(archivId).orElseThrow();
        // The total of deleted mails is summed from the protocol before the protocol itself is
        // removed.
        long loeschzeilen = loeschungen.findByArchivIdOrderByIdDesc(archivId).stream()
            .mapToLong(MailArchivLoeschung::getAnzahl).sum();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "MAIL_ARCHIV_AUFGELOEST", "mail_archiv", String.valueOf(archivId), "OK",
            "Mail-Archiv von " + a.getDomainName() + " aufgelöst; insgesamt "
            + loeschzeilen + " Mails nach Fristablauf gelöscht");

        // Gibt das Verwerfen des Archivs für diese Transaktion frei.
        em.createNativeQuery("SET LOCAL kastra.mailarchiv_verwerfen = 'on'").executeUpdate();
        // The deletes must run in this transaction, since a SET LOCAL value lasts only until the
        // transaction ends; references to entries go first and the archive row last.
        for (String sql : List.of(
                "DELETE FROM mail_archiv_bezug WHERE eintrag_id IN (SELECT id FROM mail_archiv_eintrag WHERE archiv_id = ?1)",
                "DELETE FROM mail_archiv_eintrag WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_tag WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_pruefung WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_sperre WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_loeschung WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_recht WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv_zugriff WHERE archiv_id = ?1",
                "DELETE FROM mail_archiv WHERE id = ?1")) {
            // The archive id is bound as the positional parameter ?1 in every statement.
            em.createNativeQuery(sql).setParameter(1, archivId).executeUpdate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sicherung
    // ---------------------------------------------------------------------------------------------

    /** Sichert nachts die Archive ohne Maildomain; scheitert die Sicherung, gibt es einen Alarm. */
    @Scheduled(cron = "0 41 3 * * *")
    public void verwaisteSichern() {
        // Runs daily at 03:41, only on the leader.
        if (!leadership.istFuehrung()) return;
        // Ids come from a read-only transaction; each archive is then loaded on its own.
        for (Long archivId : self.getObject().verwaiste()) {
            MailArchiv a = self.getObject().laden(archivId);
            // Archives on offline nodes are skipped without an alarm.
            if (!registry.isOnline(a.getServer().getId())) continue;
            // One alarm key per archive, so one failing backup does not hide another.
            String schluessel = "MAIL_ARCHIV_SICHERUNG:" + archivId;
            try {
                // No backup target is logged only; an open alarm stays open in that case.
                if (!backups.archivSichern(archivId)) {
                    log.warn("Mail-Archiv {}: der Node hat kein Sicherungsziel", archivId);
                    continue;
                }
                // A successful backup closes an open alarm for this archive.
                if (alerts.istOffen(schluessel))
                    alerts.entwarnung("MAIL_ARCHIV_SICHERUNG", schluessel,
                        "Mail-Archiv von " + a.getDomainName() + " wieder gesichert");
            } catch (RuntimeException e) {
                // Any runtime exception from the backup raises a critical alarm with its message.
                alerts.alarm("MAIL_ARCHIV_SICHERUNG", "critical", schluessel,
                    "Mail-Archiv von " + a.getDomainName() + " nicht gesichert", e.getMessage());
            }
        }
    }

    /** Die Archive ohne Maildomain, die noch Mails halten. */
    @Transactional(readOnly = true)
    public List<Long> verwaiste() {
        // Orphaned means no mail domain and at least one entry not marked deleted; each such
        // archive costs one count query.
        return archive.findAll().stream().filter(a -> a.getMailDomain() == null)
            .map(MailArchiv::getId)
            .filter(id -> eintraege.countByArchivIdAndGeloeschtAmIsNull(id) > 0)
            .toList();
    }

    // ---------------------------------------------------------------------------------------------
    // Beschreibung
    // ---------------------------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public Map<String, Object> beschreibung(MailArchiv angegeben) {
        // Reloaded by id inside this transaction; the argument only supplies the id.
        MailArchiv a = archive.findById(angegeben.getId()).orElseThrow();
        MailArchivVorgabe v = vorgabe();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("domainName", a.getDomainName());
        m.put("mailDomainId", a.getMailDomain() == null ? null : a.getMailDomain().getId());
        // True when the domain's mode is "send_only", i.e. only outgoing mail reaches this server.
        m.put("nurAusgang", a.getMailDomain() != null
            && "send_only".equals(a.getMailDomain().getMode()));
        // Customer and server are read without null checks.
        m.put("kunde", a.getCustomer().getName());
        m.put("serverName", a.getServer().getHostname());
        m.put("umfang", a.getUmfang());
        m.put("angelegtAm", a.getAngelegtAm());
        // The effective settings are returned as the record itself.
        m.put("wirksam", wirksam(v, a));
        // A this-call, so it runs inside this read-only transaction rather than its own.
        m.put("zustand", zustand(a));
        return m;
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> pruefungenVon(long archivId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Loads the checks of all archives, newest first, and filters by archive in memory.
        for (MailArchivPruefung p : pruefungen.findAll(Sort.by(Sort.Direction.DESC, "id"))) {
            if (!p.getArchivId().equals(archivId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("am", p.getBeendetAm() != null ? p.getBeendetAm() : p.getGestartetAm());
            m.put("ergebnis", p.getErgebnis());
            m.put("nachrichten", p.getNachrichten());
            m.put("zeilen", p.getZeilen());
            m.put("geloescht", p.getGeloescht());
            m.put("befunde", lesen(p.getBefunde()));
            m.put("ausgeloest", p.getAusgeloest());
            out.add(m);
            // Stops after the 50 newest checks of this archive.
            if (out.size() >= 50) break;
        }
        return out;
    }

    @Transactional(readOnly = true)
    public Map<String, Object> loeschungenBeschrieben(long archivId) {
        // Starts from the same counts as loeschstand and adds the full protocol, newest first.
        Map<String, Object> m = new LinkedHashMap<>(loeschstand(archivId));
        m.put("protokoll", loeschungen.findByArchivIdOrderByIdDesc(archivId).stream().map(l -> {
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("am", l.getAm());
            z.put("anzahl", l.getAnzahl());
            z.put("ersteZeit", l.getErsteZeit());
            z.put("letzteZeit", l.getLetzteZeit());
            z.put("grund", l.getGrund());
            z.put("ausgeloest", l.getAusgeloest());
            return z;
        }).toList());
        return m;
    }

    /**
     * Die Verfahrensdokumentation des Archivs als Abschnitte mit Zeilen: Gegenstand, Erfassung,
     * Ablage, Prüfung, Aufbewahrung und Löschung, Zugriff, Sicherung und ein vom Kunden
     * auszufüllender organisatorischer Teil.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> verfahrensdokumentation(long archivId) {
        // Read-only: the document is built from current database state and not stored.
        MailArchiv a = archive.findById(archivId).orElseThrow();
        Wirksam w = wirksam(vorgabe(), a);
        MailArchivVorgabe v = vorgabe();
        // Decides between the "outgoing only" and the full capture text below.
        boolean nurAusgang = a.getMailDomain() != null && "send_only".equals(a.getMailDomain().getMode());

        List<Map<String, Object>> abschnitte = new ArrayList<>();

        List<String> gegenstand = new ArrayList<>();
        gegenstand.add("Archiv der Maildomain " + a.getDomainName() + " des Kunden "
            + a.getCustomer().getName() + ", geführt auf dem Node " + a.getServer().getHostname() + ".");
        // Missing timestamps are shown as "—" by datum.
        gegenstand.add("Eingerichtet am " + datum(a.getAngelegtAm()) + "; erfasst seit "
            + datum(a.getErfasstSeit())
            + (a.getRuhtSeit() != null ? "; ruht seit " + datum(a.getRuhtSeit())
                + " (es wird nichts mehr erfasst)." : "."));
        // In "auswahl" scope the flagged mailboxes are listed by local part; in "aus" scope no
        // scope line is added.
        if ("auswahl".equals(a.getUmfang()) && a.getMailDomain() != null) {
            List<String> boxen = mailboxes.findByMailDomainIdOrderByLocalPart(a.getMailDomain().getId())
                .stream().filter(Mailbox::isArchiv)
                .map(b -> b.getLocalPart() + "@" + a.getDomainName()).toList();
            gegenstand.add("Erfasst werden ausgewählte Postfächer samt der Weiterleitungen, die auf sie "
                + "zeigen: " + (boxen.isEmpty() ? "keines" : String.join(", ", boxen)) + ".");
        } else if ("domain".equals(a.getUmfang())) {
            gegenstand.add("Erfasst wird jede Adresse der Domain: Postfächer, Weiterleitungen,"
                + " Catch-All, auch künftige Postfächer.");
        }
        abschnitte.add(abschnitt("Gegenstand", gegenstand));

        // The queue alarm threshold and the spam setting are filled in from the current values.
        abschnitte.add(abschnitt("Erfassung", List.of(
            "Der Mailserver (Postfix) bildet von jeder erfassten Mail eine Blindkopie, nachdem "
                + "Spamfilter und DKIM-Signatur gelaufen sind. Das Archiv erhält damit genau die "
                + "Bytefolge, die zugestellt bzw. versandt wurde.",
            "Die Kopie geht per LMTP an den Archivdienst auf demselben Node. Er bestätigt erst, "
                + "wenn Nachricht und Journalzeile auf der Platte sind; bis dahin wartet die Kopie "
                + "in der Warteschlange des Mailservers. Wartet sie länger als " + v.getStauMinuten()
                + " Minuten, geht ein Alarm hinaus.",
            "Absender und alle Empfänger, auch blinde, liest der Dienst aus der Warteschlangendatei.",
            nurAusgang
                ? "Die Domain empfängt Mail nicht über diesen Server (nur Versand): archiviert "
                    + "wird nur der Ausgang."
                : "Erfasst werden Eingang, Versand über die Versandzugänge und das Webmail, interne "
                    + "Post und Mail aus Skripten mit einem Absender der Domain.",
            "Nicht erfasst werden: Mail, die schon vor der Annahme abgewiesen wurde; "
                + "Unzustellbarkeitsmeldungen des Servers; Abwesenheitsnotizen mit leerem Absender; "
                + "Mail, die nicht über diesen Mailserver läuft.",
            "Spam, den der Filter markiert und annimmt, wird "
                + (w.spam() ? "archiviert und gekennzeichnet." : "nicht archiviert.")
        )));

        // The storage path contains the archive id.
        abschnitte.add(abschnitt("Ablage und Unveränderbarkeit", List.of(
            "Ablage unter /var/lib/kastra/mailarchiv/" + a.getId() + " auf dem Node: jede Nachricht"
                + " byte-genau im Format RFC 5322 (.eml), verlustfrei mit gzip verdichtet,"
                + " benannt nach ihrer SHA-256-Prüfsumme, nur für root lesbar und mit dem"
                + " Attribut „unveränderbar“ (chattr +i).",
            "Ein Journal je Tag hält Nummer, Zeit, Prüfsumme und Größe jeder Nachricht. Jede Zeile"
                + " trägt einen Kettenwert über ihre Vorgängerin; wer eine Nachricht ändert,"
                + " entfernt oder einschiebt, bricht die Kette.",
            "Jeden Tag wird ein Tagesabschluss geschrieben; die Control Plane übernimmt ihn als "
                + "zweiten Ort außerhalb des Nodes und nimmt neue Zeilen nur an, wenn sie an ihren "
                + "letzten Kettenwert anschließen.",
            "Stand: " + eintraege.countByArchivIdAndGeloeschtAmIsNull(a.getId())
                + " Nachrichten, " + tage.findByArchivIdOrderByTag(a.getId()).size()
                + " Tagesabschlüsse."
        )));

        List<String> pruefung = new ArrayList<>();
        // The interval is the global one; archives have no own check interval.
        pruefung.add("Alle " + v.getPruefungTage() + " Tage liest ein Prüflauf das ganze Archiv: jede"
            + " Zeile gegen ihre Kette, jede Nachricht gegen ihre Prüfsumme, jeder Tagesabschluss gegen"
            + " den der Control Plane. Jede Abweichung ist ein Alarm.");
        // At most five runs, newest first, since pruefungenVon already sorts by id descending;
        // "am" holds an Instant.
        for (Map<String, Object> p : pruefungenVon(a.getId()).stream().limit(5).toList())
            pruefung.add("Prüflauf " + datum((Instant) p.get("am")) + ": " + p.get("ergebnis")
                + ", " + p.get("nachrichten") + " Nachrichten.");
        abschnitte.add(abschnitt("Prüfung", pruefung));

        List<String> frist = new ArrayList<>();
        // The start wording follows aufbewahrenBis: "eingang" means from receipt, anything else
        // from year end.
        frist.add("Aufbewahrung " + w.fristJahre() + " Jahre ab "
            + ("eingang".equals(w.fristbeginn()) ? "Eingang bzw. Versand." :
               "Ende des Kalenderjahres des Eingangs bzw. Versands."));
        frist.add("Eine längere Frist gilt sofort für alle Nachrichten, eine kürzere nur für künftige."
            + " Einzelne Nachrichten lassen sich verlängern, nie verkürzen.");
        frist.add("automatisch".equals(w.loeschen())
            ? "Nach Fristablauf wird automatisch gelöscht, angekündigt " + w.vorankuendigungTage()
              + " Tage vorher."
            : "Nach Fristablauf wird nach Freigabe gelöscht.");
        frist.add("Eine Sperre hält jede Löschung an. Gelöscht werden Nachricht und Index; das Journal"
            + " hält die Löschung fest, das Löschprotokoll nennt Zahl, Zeitraum, Grund und Auslöser.");
        // Only holds not lifted are listed.
        for (MailArchivSperre s : sperren.findByArchivIdOrderByIdDesc(a.getId()))
            if (s.getAufgehobenAm() == null)
                frist.add("Offene Sperre seit " + datum(s.getGesetztAm()) + " (" + sperreText(s) + "): "
                    + s.getGrund());
        // Total of mails deleted, summed over the protocol.
        long geloescht = loeschungen.findByArchivIdOrderByIdDesc(a.getId()).stream()
            .mapToLong(MailArchivLoeschung::getAnzahl).sum();
        frist.add("Bisher nach Fristablauf gelöscht: " + geloescht + " Nachrichten.");
        abschnitte.add(abschnitt("Aufbewahrung und Löschung", frist));

        List<String> zugriff = new ArrayList<>();
        zugriff.add("Lesen und Exportieren ist ein eigenes Recht, das ausdrücklich vergeben wird; "
            + "jede Vergabe steht im Audit-Log, jede Suche, Ansicht, jeder Download und Export im "
            + "Zugriffsprotokoll des Archivs.");
        // Only rights valid today are listed.
        for (MailArchivRecht r : rechte.findByArchivIdOrderByIdDesc(a.getId()))
            if (r.gilt(LocalDate.now()))
                zugriff.add("Recht: " + r.getUser().getUsername() + " (lesen"
                    + (r.isExportieren() ? ", exportieren" : "")
                    + (r.getZeitraumVon() == null && r.getZeitraumBis() == null ? "" :
                        ", Mails " + (r.getZeitraumVon() == null ? "…" : r.getZeitraumVon())
                        + " bis " + (r.getZeitraumBis() == null ? "…" : r.getZeitraumBis()))
                    + (r.getGueltigBis() != null ? ", bis " + r.getGueltigBis() : "")
                    + "), vergeben von " + r.getVergebenVon() + " am " + datum(r.getVergebenAm()));
        abschnitte.add(abschnitt("Zugriff", zugriff));

        // The wording follows whether the archive still has a mail domain, the same test
        // verwaisteSichern uses.
        abschnitte.add(abschnitt("Sicherung", List.of(
            a.getMailDomain() != null
                ? "Das Archiv wird mit der Sicherung der Subscription gesichert, in das "
                    + "Sicherungsziel des Nodes " + a.getServer().getHostname() + "."
                : "Das Archiv hat keine Subscription mehr und wird nachts in ein eigenes Repository "
                    + "mailarchiv-" + a.getId() + " im Sicherungsziel des Nodes gesichert.",
            "Gelöschte Nachrichten liegen in älteren Sicherungen, bis diese nach ihrer eigenen "
                + "Aufbewahrung verfallen."
        )));

        // Fixed placeholders for the customer; nothing in them is filled in.
        abschnitte.add(abschnitt("Organisatorischer Teil (vom Kunden auszufüllen)", List.of(
            "Verantwortlich für das Archiv: …",
            "Rechtsgrundlagen und Fristen, die für das Unternehmen gelten (Steuerberater): …",
            "Information der Kunden und Beschäftigten über die Aufzeichnung: …",
            "Regel zur privaten Nutzung der dienstlichen Adressen: …",
            "Beteiligung des Betriebsrats: …",
            "Benannte Personen mit Leserecht und ihr Zweck: …",
            "Vorgehen bei Betriebsprüfung, Auskunftsersuchen und Rechtsstreit (Sperre, Export): …",
            "Kommunikation außerhalb dieses Mailservers und wie sie aufgezeichnet wird: …"
        )));

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("titel", "Verfahrensdokumentation Mail-Archiv " + a.getDomainName());
        // "stand" is the time the document was built.
        m.put("stand", Instant.now());
        m.put("abschnitte", abschnitte);
        return m;
    }

    private static Map<String, Object> abschnitt(String titel, List<String> zeilen) {
        // Map.of returns an immutable map holding the given line list.
        return Map.of("titel", titel, "zeilen", zeilen);
    }

    private static String datum(Instant t) {
        // Formats in the JVM zone as day.month.year; null becomes "—".
        return t == null ? "—" : DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .format(t.atZone(ZoneId.systemDefault()));
    }

    // ---------------------------------------------------------------------------------------------
    // Der Stau-Alarm
    // ---------------------------------------------------------------------------------------------

    /** Alarmiert, wenn Kopien ans Archiv länger als die Vorgabe in der Warteschlange warten, und
     *  beendet den Alarm, wenn keine mehr so lange warten. */
    public void stauPruefen(long serverId, String hostname, JsonNode warteschlange) {
        JsonNode archiv = warteschlange.path("archiv");
        // Active and deferred copies count together as waiting.
        int wartend = archiv.path("aktiv").asInt() + archiv.path("zurueckgestellt").asInt();
        long alter = archiv.path("aeltesteSekunden").asLong();
        // A queue alarm needs at least one waiting copy whose age reaches the threshold: at 30
        // minutes the bound is 1800 seconds, so 2 copies with the oldest at 1900 seconds trigger
        // it and the text says 31 minutes.
        boolean stau = wartend > 0 && alter >= vorgabe().getStauMinuten() * 60L;

        // One key per server, the same key zustand checks.
        String schluessel = "MAIL_ARCHIV_STAU:" + serverId;
        boolean offen = alerts.istOffen(schluessel);
        // Opened only once; while it stays open the text is not refreshed.
        if (stau && !offen)
            alerts.alarm("MAIL_ARCHIV_STAU", "critical", schluessel,
                "Kopien ans Mail-Archiv warten auf " + hostname,
                wartend + " Kopien warten, die älteste seit " + (alter / 60) + " Minuten.");
        else if (!stau && offen)
            alerts.entwarnung("MAIL_ARCHIV_STAU", schluessel,
                "Kopien ans Mail-Archiv auf " + hostname + " wieder abgelegt");
    }

    // ---------------------------------------------------------------------------------------------
    // Werte
    // ---------------------------------------------------------------------------------------------

    private static int pruefeJahre(int jahre) {
        // Retention must be 1 to 30 years.
        return pruefeBereich(jahre, 1, 30, "Die Aufbewahrung");
    }

    private static int pruefeBereich(int wert, int von, int bis, String was) {
        // Both bounds are inclusive; the message names the field and the allowed range.
        if (wert < von || wert > bis)
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                was + " muss zwischen " + von + " und " + bis + " liegen. Es wurde nichts geändert.");
        return wert;
    }

    private static String pruefeBeginn(String s) {
        // Trimmed but not lowercased, so only exactly "jahresende" or "eingang" passes.
        String v = s.trim();
        if (!"jahresende".equals(v) && !"eingang".equals(v))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Der Fristbeginn \"" + v + "\" ist nicht bekannt. Es wurde nichts geändert.")
                .hint("Möglich sind jahresende und eingang.");
        return v;
    }

    private static String pruefeLoeschen(String s) {
        // Trimmed but not lowercased, so only exactly "automatisch" or "freigabe" passes.
        String v = s.trim();
        if (!"automatisch".equals(v) && !"freigabe".equals(v))
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "\"" + v + "\" ist keine bekannte Art zu löschen. Es wurde nichts geändert.")
                .hint("Möglich sind automatisch und freigabe.");
        return v;
    }

    private static String umfangText(String umfang) {
        // Any unknown value is described as off.
        return switch (umfang) {
            case "domain" -> "ganze Domain";
            case "auswahl" -> "ausgewählte Postfächer";
            default -> "aus";
        };
    }

    // Höchstens 500 Adressen, klein geschrieben und auf 320 Zeichen gekürzt.
    private static List<String> liste(JsonNode n) {
        // Empty values are skipped and do not count toward the cap.
        List<String> out = new ArrayList<>();
        for (JsonNode x : n) {
            String s = klein(x.asText(""));
            if (!s.isEmpty() && out.size() < 500) out.add(kuerzen(s, 320));
        }
        return out;
    }

    /**
     * Attachment names are trimmed but keep their case; at most 50, each cut to 255 characters.
     */
    private static List<String> texte(JsonNode n) {
        List<String> out = new ArrayList<>();
        for (JsonNode x : n) {
            String s = x.asText("").trim();
            if (!s.isEmpty() && out.size() < 50) out.add(kuerzen(s, 255));
        }
        return out;
    }

    /**
     * Null becomes the empty string, so callers can call endsWith and isEmpty without a check.
     */
    private static String klein(String s) { return s == null ? "" : s.trim().toLowerCase(); }

    /**
     * Null passes through, so optional header fields stay null; the cut counts Java chars.
     */
    private static String kuerzen(String s, int n) {
        if (s == null) return null;
        return s.length() <= n ? s : s.substring(0, n);
    }
}
