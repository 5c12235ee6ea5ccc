/*
 * Issues a Let's Encrypt certificate for each mail domain's webmail name by sending a
 * certificate-issue command to the domain's node, and records the outcome in one certificate row
 * per mail domain with scope "webmail". The hourly tick and imHintergrund go through versuchen,
 * which asks auftrag whether work is due. It then checks that the node is online and the name is
 * public and points at the node, and calls zeileVorbereiten, the agent, and then ausgestellt or
 * gescheitert. jetzt follows the same path but reports every obstacle as a KastraException.
 * Database steps run in transactional methods reached through the self proxy, so the agent call
 * runs outside any transaction.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailDomainRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stellt Let's-Encrypt-Zertifikate fuer den Webmail-Namen der Maildomains aus:
 * stuendlich im Takt oder von Hand ueber {@link #jetzt}.
 */
@Service
public class WebmailZertifikate {

    private static final Logger log = LoggerFactory.getLogger(WebmailZertifikate.class);

    /**
     * Scope of the certificate row; with the mail domain id it selects the single row that this
     * class reads, writes and, for uploads, deletes.
     */
    static final String SCOPE = "webmail";
    /**
     * Alarm type; the alarm key appends the name, as in "WEBMAIL_CERT_FAILED:webmail.example.org",
     * so the alarm and the all-clear for one name meet while different names stay apart.
     */
    static final String ALARM = "WEBMAIL_CERT_FAILED";
    /** Erneuert wird, sobald das Zertifikat innerhalb dieser Frist ablaeuft. */
    static final Duration ERNEUERN_VOR = Duration.ofDays(30);
    /** Nach einem Versuch wartet der Takt mindestens so lange bis zum naechsten. */
    static final Duration PAUSE = Duration.ofHours(6);

    private final MailDomainRepository mailDomains;
    private final CertificateRepository certificates;
    private final WebmailNamen namen;
    private final Zertifikatsnamen zertNamen;
    private final DnsService dns;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final AlertService alerts;
    private final Leadership leadership;
    /**
     * Tried after the webmail certificate for every candidate in the hourly tick, also when the
     * webmail attempt threw.
     */
    private final SelbsteinrichtungZertifikate selbsteinrichtung;
    private final ObjectProvider<WebmailZertifikate> self;

    public WebmailZertifikate(MailDomainRepository mailDomains, CertificateRepository certificates,
            WebmailNamen namen, Zertifikatsnamen zertNamen, DnsService dns, ApplyService apply,
            AgentRegistry registry, AuditService audit, AlertService alerts, Leadership leadership,
            SelbsteinrichtungZertifikate selbsteinrichtung,
            ObjectProvider<WebmailZertifikate> self) {
        this.mailDomains = mailDomains;
        this.certificates = certificates;
        this.namen = namen;
        this.zertNamen = zertNamen;
        this.dns = dns;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.alerts = alerts;
        this.leadership = leadership;
        this.selbsteinrichtung = selbsteinrichtung;
        this.self = self;
    }

    /** Was auszustellen ist: Name, Node und ob es eine Erneuerung ist. */
    record Auftrag(long mailDomainId, long serverId, String name, boolean erneuerung) {}

    /**
     * Der stuendliche Takt; er laeuft nur auf dem fuehrenden Knoten.
     */
    @Scheduled(cron = "0 37 * * * *")
    @Async("nodeCommandExecutor")
    public void stuendlich() {
        // Nodes for which istFuehrung is false do nothing, so only the leading node issues
        // certificates in the cluster.
        if (!leadership.istFuehrung()) {
            return;
        }
        // The candidate list is read in its own read-only transaction through the proxy; each id
        // then has its own try blocks, so one failing domain neither stops the loop nor skips the
        // remaining domains.
        for (Long id : self.getObject().kandidaten()) {
            try {
                // Den DNS-Eintrag des Webmail-Namens zuerst nachziehen.
                dns.webmailNachziehen(id);
                versuchen(id, "stündlich");
            } catch (RuntimeException e) {
                log.error("Webmail-Zertifikat fuer Maildomain {} fehlgeschlagen", id, e);
            }
            // Danach das Zertifikat der Selbsteinrichtung.
            try {
                selbsteinrichtung.versuchen(id, "stündlich");
            } catch (RuntimeException e) {
                log.error("Zertifikat der Selbsteinrichtung fuer Maildomain {} fehlgeschlagen", id, e);
            }
        }
    }

    /**
     * Stellt das Zertifikat aus, sofern ein Auftrag ansteht und der Node verbunden ist.
     */
    void versuchen(long mailDomainId, String anlass) {
        // Null means nothing is due: no running mail server, no name, an uploaded certificate, a
        // certificate valid beyond the renewal window, or a recent attempt. An offline node is
        // skipped without a note and is tried again next hour.
        Auftrag a = self.getObject().auftrag(mailDomainId, Instant.now());
        if (a == null || !registry.isOnline(a.serverId())) {
            return;
        }
        if (!MailZertifikatAutomatik.oeffentlich(a.name())) {
            // Fuer nicht oeffentliche Namen stellt Let's Encrypt nicht aus; der Grund kommt in die Zeile.
            self.getObject().nichtVersucht(mailDomainId,
                    a.name() + " ist kein öffentlicher Name; dafür stellt Let's Encrypt nicht aus. "
                    + "Das Webmail zeigt dort ein selbstsigniertes Zertifikat vor.");
            return;
        }
        if (!zertNamen.zeigtAuf(a.name(), a.serverId())) {
            // Zeigt der Name noch nicht auf den Node, wird Let's Encrypt nicht gefragt.
            self.getObject().nichtVersucht(mailDomainId,
                    a.name() + " zeigt noch nicht auf den Mailserver. Das Zertifikat wird "
                    + "ausgestellt, sobald der Name dorthin zeigt; bis dahin zeigt das "
                    + "Webmail dort ein selbstsigniertes vor.");
            return;
        }
        // The row must exist before the agent call so that both outcomes have an id to update;
        // this step also moves the row to the domain's current node.
        long certId = self.getObject().zeileVorbereiten(mailDomainId);
        try {
            String payload = apply.run(a.serverId(), CommandType.COMMAND_CERT_ISSUE,
                    Map.of("hostname", a.name(), "sans", "", "email", "", "staging", "false"),
                    180).getPayload().toString(StandardCharsets.UTF_8);
            self.getObject().ausgestellt(certId, mailDomainId, a.name(), payload, null, "system", "automatisch " + anlass);
            // Clears any earlier alarm for this name after every success, whether it was a renewal
            // or a first issuance.
            alerts.entwarnung(ALARM, ALARM + ":" + a.name(),
                    "Zertifikat für das Webmail " + a.name() + " ausgestellt");
        } catch (RuntimeException e) {
            // Every automatic failure sets the last attempt, which starts the pause checked in
            // auftrag.
            self.getObject().gescheitert(certId, mailDomainId, a.name(), e.getMessage(), null, "system", "automatisch " + anlass);
            // Only a failed renewal of a still valid, matching certificate raises a warning; a
            // first issuance or an already expired certificate fails with just the row and the
            // audit entry.
            if (a.erneuerung()) {
                alerts.alarm(ALARM, "warning", ALARM + ":" + a.name(),
                        "Zertifikat für das Webmail " + a.name() + " nicht erneuert", e.getMessage());
            }
        }
    }

    /**
     * Stellt das Zertifikat von Hand aus und meldet mit einer Ausnahme, warum es nicht geht.
     */
    public void jetzt(long mailDomainId, Long userId, String user) {
        // Throws NOT_FOUND, WEBMAIL_ZERTIFIKAT_KEIN_NAME or WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT
        // instead of returning null. Unlike auftrag, it ignores the validity, the pause and an
        // uploaded certificate, so a manual run replaces an upload with a Let's Encrypt row.
        Auftrag a = self.getObject().auftragVonHand(mailDomainId);
        // Checked before any row is created, so an offline node leaves the certificate row exactly
        // as it was.
        if (!registry.isOnline(a.serverId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE).hint("Der Mailserver "
                    + "dieser Maildomain ist nicht verbunden. Das Zertifikat bleibt unverändert.");
        }
        if (!MailZertifikatAutomatik.oeffentlich(a.name())) {
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT,
                            a.name() + " ist kein öffentlicher Name; dafür stellt Let's Encrypt nicht aus. "
                                    + "Das Zertifikat bleibt unverändert.")
                    .hint("Lade ein eigenes Zertifikat hoch.");
        }
        // The DNS record is updated before the pointing check, so that check sees the current
        // record; the public-name check comes first because it needs no DNS.
        dns.webmailNachziehen(mailDomainId);
        if (!zertNamen.zeigtAuf(a.name(), a.serverId())) {
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT,
                            a.name() + " zeigt nicht auf den Mailserver dieser Maildomain. "
                                    + "Let's Encrypt wurde nicht gefragt; das Zertifikat bleibt unverändert.")
                    .hint("Trage für " + a.name() + " einen A- oder AAAA-Eintrag auf den "
                            + "Mailserver oder einen CNAME auf seinen Namen ein und versuche es "
                            + "erneut, sobald der Eintrag gilt.");
        }
        long certId = self.getObject().zeileVorbereiten(mailDomainId);
        String payload;
        try {
            payload = apply.run(a.serverId(), CommandType.COMMAND_CERT_ISSUE,
                            Map.of("hostname", a.name(), "sans", "", "email", "", "staging", "false"),
                            180)
                    .getPayload().toString(StandardCharsets.UTF_8);
        } catch (KastraException e) {
            // The failure is stored with the calling user before the exception is passed on or
            // translated.
            self.getObject().gescheitert(certId, mailDomainId, a.name(), e.getMessage(), userId, user, "von Hand");
            // Verbindungsfehler zum Agenten unveraendert weitergeben.
            if (e.code() == ErrorCode.AGENT_OFFLINE || e.code() == ErrorCode.AGENT_TIMEOUT) {
                throw e;
            }
            // Alles andere gilt als Ablehnung durch Let's Encrypt; deren Antwort steht im Detail.
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT,
                            "Let's Encrypt hat für " + a.name() + " nicht ausgestellt. "
                                    + "Das Zertifikat bleibt unverändert.")
                    .hint("Die Antwort steht im Detail. Meist ist Port 80 des Mailservers von "
                            + "außen nicht erreichbar, oder der Name zeigt noch auf einen anderen "
                            + "Server.")
                    .detail(e.detail() != null ? e.detail() : e.getMessage());
        }
        // Reached only after the agent call returned a payload; the audit entry names the user and
        // the way "von Hand".
        self.getObject().ausgestellt(certId, mailDomainId, a.name(), payload, userId, user, "von Hand");
        alerts.entwarnung(ALARM, ALARM + ":" + a.name(),
                "Zertifikat für das Webmail " + a.name() + " ausgestellt");
    }

    /**
     * Der Auftrag fuer das Ausstellen von Hand, oder eine Ausnahme mit dem Grund,
     * warum es keinen gibt.
     */
    @Transactional(readOnly = true)
    public Auftrag auftragVonHand(long mailDomainId) {
        MailDomain md = mailDomains.findById(mailDomainId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // An empty name means the domain has no webmail name; the hint lists when one exists.
        String name = namen.fuer(md);
        if (name.isEmpty()) {
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_KEIN_NAME)
                    .hint("webmail." + md.getName() + " gibt es für Maildomains mit Empfang, die "
                            + "eingeschaltet sind und deren Name keiner Domain gehört.");
        }
        // laeuft also rejects a domain without a server, since it tests for null.
        if (!laeuft(md.getServer())) {
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT,
                            "Auf dem Node dieser Maildomain ist der Mailserver aus. Ohne ihn gibt es "
                                    + "kein Webmail unter " + name + "; das Zertifikat bleibt unverändert.")
                    .hint("Schalte Mail am Node ein.");
        }
        // A manual order never counts as a renewal; jetzt does not read the flag.
        return new Auftrag(mailDomainId, md.getServer().getId(), name, false);
    }

    /**
     * Nimmt ein hochgeladenes Zertifikat zurueck, damit der Takt wieder selbst
     * ausstellt. Gibt zurueck, ob es eines gab.
     */
    @Transactional
    public boolean automatisch(long mailDomainId, Long userId, String user) {
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId).orElse(null);
        // A missing row and a Let's Encrypt row both return false and are left alone.
        if (cert == null || !"upload".equals(cert.getSource())) {
            return false;
        }
        // With the row gone, auftrag finds no certificate at the next tick and returns a
        // first-issuance order.
        certificates.delete(cert);
        audit.record(userId, user, "WEBMAIL_CERT_AUTOMATISCH", "mail_domain",
                String.valueOf(mailDomainId), "OK", "eigenes Zertifikat zurückgenommen");
        return true;
    }

    /** Versucht die Ausstellung im Hintergrund. */
    @Async("nodeCommandExecutor")
    public void imHintergrund(long mailDomainId, String anlass) {
        try {
            versuchen(mailDomainId, anlass);
        } catch (RuntimeException e) {
            log.error("Webmail-Zertifikat fuer Maildomain {} fehlgeschlagen", mailDomainId, e);
        }
    }

    /** Alle aktiven vollen Maildomains, auf deren Node der Mailserver laeuft. */
    @Transactional(readOnly = true)
    public List<Long> kandidaten() {
        // Loads every mail domain and filters in memory; only active domains in mode "full" whose
        // node passes laeuft are returned, as ids.
        return mailDomains.findAll().stream()
                .filter(md -> md.isActive() && "full".equals(md.getMode()))
                .filter(md -> laeuft(md.getServer()))
                .map(MailDomain::getId)
                .toList();
    }

    /**
     * Der anstehende Auftrag, oder null, wenn nichts zu tun ist. Hochgeladene
     * Zertifikate bleiben unberuehrt.
     */
    @Transactional(readOnly = true)
    public Auftrag auftrag(long mailDomainId, Instant jetzt) {
        MailDomain md = mailDomains.findById(mailDomainId).orElse(null);
        // A missing domain or a stopped mail server yields null here, where auftragVonHand throws.
        if (md == null || !laeuft(md.getServer())) {
            return null;
        }
        String name = namen.fuer(md);
        if (name.isEmpty()) {
            return null;
        }
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId).orElse(null);
        // No row yet: a first issuance that is never a renewal, and no pause applies.
        if (cert == null) {
            return new Auftrag(mailDomainId, md.getServer().getId(), name, false);
        }
        // Uploaded certificates stay untouched until automatisch removes them.
        if ("upload".equals(cert.getSource())) {
            return null;
        }
        // Passt nur, wenn die Zeile ein Let's-Encrypt-Zertifikat fuer diesen Namen
        // und diesen Node traegt.
        boolean passt = "letsencrypt".equals(cert.getSource())
                && cert.getSans().length > 0 && name.equals(cert.getSans()[0])
                && cert.getNotAfter() != null
                && cert.getServer() != null
                && cert.getServer().getId().equals(md.getServer().getId());
        // With ERNEUERN_VOR at 30 days, a matching certificate that expires in 40 days returns
        // null, while one that expires in 20 days goes on to the pause check.
        if (passt && cert.getNotAfter().isAfter(jetzt.plus(ERNEUERN_VOR))) {
            return null;
        }
        // Nach einem juengsten Versuch erst die Pause abwarten.
        if (cert.getLastAttempt() != null && cert.getLastAttempt().isAfter(jetzt.minus(PAUSE))) {
            // The pause applies to non-matching rows too, for example after the name or node
            // changed: with PAUSE at six hours, an attempt 2 hours ago returns null and one 7
            // hours ago lets the order through.
            return null;
        }
        // Continuing the example, the certificate expiring in 20 days gives erneuerung true, while
        // an expired one or a non-matching row gives false; the flag decides whether versuchen
        // raises an alarm on failure.
        boolean erneuerung = passt && cert.getNotAfter().isAfter(jetzt);
        return new Auftrag(mailDomainId, md.getServer().getId(), name, erneuerung);
    }

    /**
     * Legt die Zeile an oder nimmt die vorhandene und gibt ihre Id zurueck. Der
     * Befehl an den Agenten laeuft ausserhalb dieser Transaktion.
     */
    @Transactional
    public long zeileVorbereiten(long mailDomainId) {
        // Throws NoSuchElementException when the domain is gone by the time this runs.
        MailDomain md = mailDomains.findById(mailDomainId).orElseThrow();
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId)
                .orElseGet(() -> {
                    Certificate fresh = new Certificate();
                    fresh.setScope(SCOPE);
                    fresh.setMailDomain(md);
                    return fresh;
                });
        // Die Zeile folgt dem aktuellen Node der Maildomain.
        cert.setServer(md.getServer());
        // The same row is reused for every later attempt for this mail domain, so its id stays
        // stable.
        return certificates.save(cert).getId();
    }

    /** Traegt das ausgestellte Zertifikat in die Zeile ein. */
    @Transactional
    public void ausgestellt(long certId, long mailDomainId, String name, String payload, Long userId, String user, String wie) {
        // ifPresent skips the update when the row no longer exists, for example after automatisch
        // deleted it; the audit entry below is written anyway.
        certificates.findById(certId).ifPresent(cert -> {
            // With source "letsencrypt" the next auftrag treats the row as a candidate for
            // matching and no longer as an upload.
            cert.setSource("letsencrypt");
            cert.setUseStaging(false);
            cert.setWildcard(false);
            // Frueher in der Zeile gespeicherte Schluessel gelten nicht mehr.
            cert.setCertificatePem(null);
            cert.setPrivateKeyPem(null);
            cert.setChainPem(null);
            // auftrag compares the webmail name against this first SAN.
            cert.setSans(new String[] {name});
            cert.setLastAttempt(Instant.now());
            cert.setLastError(null);
            // The agent payload is handed over with the row before saving; auftrag treats the row
            // as matching only when its not-after value is set.
            Zertifikatsantwort.zustand(cert, payload);
            certificates.save(cert);
        });
        audit.record(userId, user, "WEBMAIL_CERT_ISSUE", "mail_domain",
                String.valueOf(mailDomainId), "OK", name + " (" + wie + ")");
    }

    /** Haelt den Fehlschlag in der Zeile und im Audit fest. */
    @Transactional
    public void gescheitert(long certId, long mailDomainId, String name, String fehler, Long userId, String user, String wie) {
        certificates.findById(certId).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            certificates.save(cert);
        });
        // The audit entry carries the error message after the name and the way of issuing.
        audit.record(userId, user, "WEBMAIL_CERT_ISSUE", "mail_domain",
                String.valueOf(mailDomainId), "FAILED", name + " (" + wie + "): " + fehler);
    }

    /**
     * Vermerkt in der Zeile, warum nicht ausgestellt wurde, ohne den letzten
     * Versuch zu setzen.
     */
    @Transactional
    public void nichtVersucht(long mailDomainId, String grund) {
        // Creates the row if needed in this same transaction, so the reason is stored even before
        // any certificate exists.
        long certId = zeileVorbereiten(mailDomainId);
        certificates.findById(certId).ifPresent(cert -> {
            // Only the last error changes and the last attempt stays, so auftrag applies no pause
            // and the hourly tick checks the name again an hour later.
            cert.setLastError(grund);
            certificates.save(cert);
        });
    }

    /** Ein Node mit eingeschaltetem Mailserver, der nicht abgeschaltet ist. */
    private static boolean laeuft(Server s) {
        // A null server, mail switched off, or status "DISABLED" each count as not running.
        return s != null && s.isMailEnabled() && !"DISABLED".equals(s.getStatus());
    }
}
