/*
 * Obtains Let's Encrypt certificates for the autoconfig. and autodiscover. names of a mail domain
 * and records the outcome on the single certificate row of scope autoconfig. An automatic path
 * (imHintergrund into versuchen) and a manual path (jetzt) both start from an Auftrag built from
 * the domain and that row. Each keeps only public names that point at the domain's server, asks
 * the agent for COMMAND_CERT_ISSUE, and then writes the result through ausgestellt or gescheitert.
 * The transactional steps go through the self provider so each runs in its own transaction, while
 * the agent call runs outside any transaction. The manual path throws for every reason it stops;
 * the automatic path returns quietly, at most noting a reason in lastError.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailDomainRepository;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Zertifikate fuer die Namen {@code autoconfig.} und {@code autodiscover.}
 * einer Maildomain, automatisch oder von Hand bei Let's Encrypt beantragt.
 */
@Service
public class SelbsteinrichtungZertifikate {

    private static final Logger log = LoggerFactory.getLogger(SelbsteinrichtungZertifikate.class);

    /** Scope der Zertifikatszeile. */
    static final String SCOPE = "autoconfig";

    /** Alarmtyp fuer gescheiterte Erneuerungen. */
    static final String ALARM = "AUTOCONFIG_CERT_FAILED";

    private final MailDomainRepository mailDomains;
    private final CertificateRepository certificates;
    private final WebmailNamen webmailNamen;
    private final Zertifikatsnamen zertNamen;
    private final DnsService dns;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final AlertService alerts;
    private final ObjectProvider<SelbsteinrichtungZertifikate> self;

    public SelbsteinrichtungZertifikate(MailDomainRepository mailDomains,
                                        CertificateRepository certificates,
                                        WebmailNamen webmailNamen,
                                        Zertifikatsnamen zertNamen,
                                        DnsService dns,
                                        ApplyService apply,
                                        AgentRegistry registry,
                                        AuditService audit,
                                        AlertService alerts,
                                        ObjectProvider<SelbsteinrichtungZertifikate> self) {
        this.mailDomains = mailDomains;
        this.certificates = certificates;
        this.webmailNamen = webmailNamen;
        this.zertNamen = zertNamen;
        this.dns = dns;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.alerts = alerts;
        this.self = self;
    }

    /** Ein Zertifikatsauftrag: wofuer, auf welchem Server, welche Namen das
     * bestehende Zertifikat schon traegt, ob es faellig ist und ob es um eine
     * Erneuerung geht. */
    record Auftrag(long mailDomainId, long serverId, List<String> namen,
                   List<String> imZertifikat, boolean faellig, boolean erneuerung) {}

    /**
     * Die Namen, unter denen der Mailserver die Selbsteinrichtung ausliefert.
     *
     * Leer, wenn die Maildomain keine Webmail-Namen hat. Jeder Name, der schon
     * belegt ist, faellt heraus.
     */
    @Transactional(readOnly = true)
    public List<String> namen(MailDomain md) {
        // Empty means nothing to serve: auftrag then returns null and auftragVonHand throws
        // SELBSTEINRICHTUNG_KEIN_NAME.
        if (webmailNamen.fuer(md).isEmpty()) return List.of();
        String d = WebmailNamen.norm(md.getName());
        List<String> out = new ArrayList<>();
        // Order matters: for domain d the candidates are autoconfig.d then autodiscover.d, and the
        // first one kept later becomes the certificate hostname.
        for (String n : List.of("autoconfig." + d, "autodiscover." + d)) {
            // A name already taken is dropped, so the result holds zero, one or two names.
            if (!webmailNamen.belegt(n)) out.add(n);
        }
        return out;
    }

    /**
     * Versucht das Zertifikat automatisch auszustellen, wenn ein Auftrag
     * ansteht und der Mailserver verbunden ist.
     */
    void versuchen(long mailDomainId, String anlass) {
        // The DNS entries for mail programs are brought up to date before the order and the
        // pointing checks are evaluated.
        dns.mailprogrammeNachziehen(mailDomainId);
        // Null covers every case of nothing to do: no domain, server not running, no names,
        // uploaded certificate, attempt within the pause, or still valid.
        Auftrag a = self.getObject().auftrag(mailDomainId, Instant.now());
        if (a == null) return;
        // An offline agent leaves the row untouched, so lastAttempt is not set and the next
        // trigger tries again without waiting for the pause.
        if (!registry.isOnline(a.serverId())) return;
        // Let's Encrypt stellt nur fuer oeffentliche Namen aus.
        List<String> oeffentlich = a.namen().stream()
                .filter(MailZertifikatAutomatik::oeffentlich).toList();
        if (oeffentlich.isEmpty()) {
            // nichtVersucht sets only lastError, not lastAttempt, so this note never starts the
            // pause.
            self.getObject().nichtVersucht(mailDomainId,
                    String.join(" und ", a.namen()) + (a.namen().size() == 1
                    ? " ist kein öffentlicher Name" : " sind keine öffentlichen Namen")
                    + "; dafür stellt Let's Encrypt nicht aus. Mailprogramme"
                    + " finden ihre Einstellungen dort nur ohne Verschlüsselung.");
            return;
        }
        // Keeps the order of oeffentlich, so zeigt.get(0) is autoconfig.d whenever that name
        // points here.
        List<String> zeigt = new ArrayList<>();
        for (String n : oeffentlich) {
            if (zertNamen.zeigtAuf(n, a.serverId())) zeigt.add(n);
        }
        // Zeigt noch kein Name hierher, wird nur vermerkt, solange es noch
        // kein Zertifikat mit Namen gibt.
        if (zeigt.isEmpty()) {
            // With names already in the certificate nothing is written, so the state of the
            // existing certificate stays as it is.
            if (a.imZertifikat().isEmpty()) {
                self.getObject().nichtVersucht(mailDomainId,
                        String.join(" und ", oeffentlich)
                        + (oeffentlich.size() == 1 ? " zeigt" : " zeigen")
                        + " noch nicht auf den Mailserver. Das Zertifikat wird"
                        + " ausgestellt, sobald ein Name dorthin zeigt; bis dahin"
                        + " finden Mailprogramme ihre Einstellungen dort nur ohne"
                        + " Verschlüsselung.");
            }
            return;
        }
        // Beantragt wird, wenn das Zertifikat faellig ist oder ein Name
        // hinzukommt, den es noch nicht traegt.
        boolean neuerName = zeigt.stream().anyMatch(n -> !a.imZertifikat().contains(n));
        // Example: certificate holds [autoconfig.d], zeigt is [autoconfig.d, autodiscover.d], so
        // neuerName is true and a request goes out even when not due; with zeigt [autoconfig.d]
        // and not due, the method returns.
        if (!a.faellig() && !neuerName) return;

        // The row exists and carries the current server before the agent call, so success or
        // failure can be written by its id.
        long certId = self.getObject().zeileVorbereiten(mailDomainId);
        String wie = "automatisch " + anlass;
        String payload;
        try {
            // Example: zeigt [a, b] sends hostname a and sans "b"; a single name sends sans as an
            // empty string.
            payload = apply.run(a.serverId(), CommandType.COMMAND_CERT_ISSUE,
                    // Der erste Name ist der Hostname, die uebrigen gehen als SANs mit.
                    Map.of("hostname", zeigt.get(0),
                            "sans", String.join(",", zeigt.subList(1, zeigt.size())),
                            "email", "",
                            "staging", "false"),
                    180).getPayload().toString(StandardCharsets.UTF_8);
            self.getObject().ausgestellt(certId, mailDomainId, zeigt,
                    payload, null, "system", wie);

            // The alert key ALARM:first name matches the one raised on failure, so a success
            // clears a pending alarm for the same hostname.
            alerts.entwarnung(ALARM, ALARM + ":" + zeigt.get(0),
                    "Zertifikat für " + String.join(" und ", zeigt) + " ausgestellt");
        } catch (RuntimeException e) {
            // Recording the failure sets lastAttempt, so auftrag returns null until the pause has
            // passed.
            self.getObject().gescheitert(certId, mailDomainId, zeigt, e.getMessage(),
                    null, "system", wie);
            // Only a failed renewal of a still valid certificate raises an alarm; a failed first
            // issue is only audited.
            if (a.erneuerung()) {
                alerts.alarm(ALARM, "warning", ALARM + ":" + zeigt.get(0),
                        "Zertifikat für " + String.join(" und ", zeigt)
                                + " nicht erneuert",
                        e.getMessage());
            }
            return;
        }
        try {
            // Das neue Zertifikat muss noch auf den Mailserver ausgerollt werden.
            apply.applyAsync(a.serverId(), null, null,
                    "Zertifikat der Selbsteinrichtung für "
                            + String.join(" und ", zeigt));
        } catch (RuntimeException e) {
            // The certificate is already recorded as issued at this point, so a failed rollout
            // trigger is only logged.
            log.warn("Rollout nach dem Zertifikat der Selbsteinrichtung fuer "
                    + "Maildomain {} nicht angestossen", mailDomainId, e);
        }
    }

    /**
     * Beantragt das Zertifikat von Hand und meldet jeden Grund, aus dem es
     * nicht ausgestellt wird, als Fehler.
     *
     * @return die Namen, fuer die das Zertifikat ausgestellt wurde
     */
    public List<String> jetzt(long mailDomainId, Long userId, String user) {
        // Unlike auftrag this never returns null and ignores the pause, the due date and the names
        // already in the certificate.
        Auftrag a = self.getObject().auftragVonHand(mailDomainId);

        // Checked before anything is written, so an offline agent leaves the row unchanged.
        if (!registry.isOnline(a.serverId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE)
                    .hint("Der Mailserver dieser Maildomain ist nicht verbunden."
                            + " Das Zertifikat bleibt unverändert.");
        }

        // Let's Encrypt stellt nur fuer oeffentliche Namen aus.
        List<String> oeffentlich = a.namen().stream()
                .filter(MailZertifikatAutomatik::oeffentlich).toList();
        if (oeffentlich.isEmpty()) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT,
                    String.join(" und ", a.namen()) + (a.namen().size() == 1
                    ? " ist kein öffentlicher Name" : " sind keine öffentlichen Namen")
                    + "; dafür stellt Let's Encrypt nicht aus. Das Zertifikat bleibt"
                    + " unverändert.")
                    .hint("Lade ein eigenes Zertifikat hoch.");
        }

        dns.mailprogrammeNachziehen(mailDomainId);
        List<String> zeigt = new ArrayList<>();
        List<String> nicht = new ArrayList<>();
        // Splitting into zeigt and nicht lets the error below name exactly the names that do not
        // point here.
        for (String n : oeffentlich) {
            (zertNamen.zeigtAuf(n, a.serverId()) ? zeigt : nicht).add(n);
        }
        if (zeigt.isEmpty()) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT,
                    String.join(" und ", nicht) + (nicht.size() == 1
                    ? " zeigt" : " zeigen")
                    + " nicht auf den Mailserver dieser Maildomain."
                    + " Let's Encrypt wurde nicht gefragt; das Zertifikat bleibt unverändert.")
                    .hint("Trage die Namen mit „Im DNS eintragen“ ein oder setze beim"
                            + " Anbieter der Zone einen CNAME auf den Mailserver, und"
                            + " versuche es erneut, sobald der Eintrag gilt.");
        }

        // No row is created or touched unless at least one name points at the server.
        long certId = self.getObject().zeileVorbereiten(mailDomainId);
        String payload;
        try {
            payload = apply.run(a.serverId(), CommandType.COMMAND_CERT_ISSUE,
                    Map.of("hostname", zeigt.get(0),
                            "sans", String.join(",", zeigt.subList(1, zeigt.size())),
                            "email", "",
                            "staging", "false"),
                    180).getPayload().toString(StandardCharsets.UTF_8);
        } catch (KastraException e) {
            self.getObject().gescheitert(certId, mailDomainId, zeigt, e.getMessage(),
                    userId, user, "von Hand");
            // Verbindungsfehler zum Agenten gehen unveraendert weiter.
            if (e.code() == ErrorCode.AGENT_OFFLINE || e.code() == ErrorCode.AGENT_TIMEOUT) {
                throw e;
            }
            // Every other code becomes SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT, keeping the
            // agent's detail, or its message when there is no detail.
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT,
                    "Let's Encrypt hat für " + String.join(" und ", zeigt)
                            + " nicht ausgestellt. Das Zertifikat bleibt unverändert.")
                    .hint("Die Antwort steht im Detail. Meist ist Port 80 des"
                            + " Mailservers von außen nicht erreichbar, oder ein"
                            + " Name zeigt noch auf einen anderen Server.")
                    .detail(e.detail() != null ? e.detail() : e.getMessage());
        }
        // Written with the acting user, so the audit entry names who requested it.
        self.getObject().ausgestellt(certId, mailDomainId, zeigt,
                payload, userId, user, "von Hand");

        alerts.entwarnung(ALARM, ALARM + ":" + zeigt.get(0),
                "Zertifikat für " + String.join(" und ", zeigt) + " ausgestellt");
        // May be fewer names than namen, since only the names pointing at the server are issued.
        return zeigt;
    }

    /** Der Auftrag fuer das Beantragen von Hand; wirft, wenn es keinen gibt. */
    @Transactional(readOnly = true)
    public Auftrag auftragVonHand(long mailDomainId) {
        // A missing domain is reported as NOT_FOUND rather than as an empty order.
        MailDomain md = mailDomains.findById(mailDomainId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Maildomain gibt es nicht."));
        List<String> namen = namen(md);
        if (namen.isEmpty()) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_KEIN_NAME)
                    .hint("autoconfig und autodiscover liefert der Mailserver für"
                            + " Maildomains mit Empfang aus, die eingeschaltet sind und"
                            + " deren Webmail unter eigenem Namen läuft.");
        }
        // The server must have mail enabled and not be DISABLED; a null server also fails here.
        if (!laeuft(md.getServer())) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT,
                    "Auf dem Node dieser Maildomain ist der Mailserver aus."
                            + " Das Zertifikat bleibt unverändert.")
                    .hint("Schalte Mail am Node ein.");
        }
        // faellig and erneuerung are fixed because jetzt reads neither field, and imZertifikat
        // stays empty.
        return new Auftrag(mailDomainId, md.getServer().getId(), namen, List.of(), true, false);
    }

    /**
     * Nimmt ein hochgeladenes Zertifikat zurueck, sodass wieder automatisch
     * ausgestellt wird.
     *
     * @return ob ein hochgeladenes Zertifikat geloescht wurde
     */
    @Transactional
    public boolean automatisch(long mailDomainId, Long userId, String user) {
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId)
                .orElse(null);
        // Only an uploaded certificate is removed; with no row or a Let's Encrypt row nothing
        // changes and false is returned.
        if (cert == null || !"upload".equals(cert.getSource())) return false;
        // After deletion auftrag finds no row and returns a full order, so the next automatic try
        // issues again.
        certificates.delete(cert);
        audit.record(userId, user, "AUTOCONFIG_CERT_AUTOMATISCH", "mail_domain",
                String.valueOf(mailDomainId), "OK", "eigenes Zertifikat zurückgenommen");
        return true;
    }

    /** Fuehrt {@link #versuchen} im Hintergrund aus und protokolliert Fehler. */
    @Async("nodeCommandExecutor")
    public void imHintergrund(long mailDomainId, String anlass) {
        // Runs on the nodeCommandExecutor pool; exceptions from an async void method would
        // otherwise go unseen, so they are logged here.
        try {
            versuchen(mailDomainId, anlass);
        } catch (RuntimeException e) {
            log.error("Zertifikat der Selbsteinrichtung fuer Maildomain {} "
                    + "fehlgeschlagen", mailDomainId, e);
        }
    }

    /**
     * Der Auftrag, oder {@code null}, wenn nichts zu tun ist oder der letzte
     * Versuch noch innerhalb der Pause liegt.
     */
    @Transactional(readOnly = true)
    public Auftrag auftrag(long mailDomainId, Instant jetzt) {
        MailDomain md = mailDomains.findById(mailDomainId).orElse(null);
        // A missing domain passes null into laeuft, which returns false, so no separate null check
        // is needed.
        if (!laeuft(md != null ? md.getServer() : null)) return null;
        List<String> namen = namen(md);
        if (namen.isEmpty()) return null;
        // Safe because laeuft has just confirmed the server is not null.
        long serverId = md.getServer().getId();

        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId)
                .orElse(null);
        if (cert == null) {
            return new Auftrag(mailDomainId, serverId, namen, List.of(), true, false);
        }
        // Ein hochgeladenes Zertifikat wird nicht automatisch ersetzt.
        if ("upload".equals(cert.getSource())) return null;

        // Example: an attempt recorded less than PAUSE before jetzt yields null; an attempt
        // exactly PAUSE ago is no longer after the limit and passes.
        if (cert.getLastAttempt() != null
                && cert.getLastAttempt().isAfter(jetzt.minus(WebmailZertifikate.PAUSE))) {
            return null;
        }
        // Gueltig ist nur ein noch laufendes Let's-Encrypt-Zertifikat mit Namen
        // auf demselben Server.
        boolean gilt = "letsencrypt".equals(cert.getSource())
                && cert.getSans() != null && cert.getSans().length > 0
                && cert.getNotAfter() != null
                && cert.getNotAfter().isAfter(jetzt)
                && cert.getServer() != null && cert.getServer().getId().equals(serverId);
        // An invalid certificate is treated like none: nothing counts as already carried, due, and
        // not a renewal.
        if (!gilt) return new Auftrag(mailDomainId, serverId, namen, List.of(), true, false);
        // Due once notAfter is no later than jetzt plus ERNEUERN_VOR; otherwise only a new name
        // triggers a request in versuchen.
        return new Auftrag(mailDomainId, serverId, namen, Arrays.asList(cert.getSans()),
                !cert.getNotAfter().isAfter(jetzt.plus(WebmailZertifikate.ERNEUERN_VOR)), true);
    }

    /** Legt die Zertifikatszeile an, falls noch keine besteht, und ordnet sie
     * dem Server der Maildomain zu. */
    @Transactional
    public long zeileVorbereiten(long mailDomainId) {
        // Throws NoSuchElementException when the domain has gone, before any row is created.
        MailDomain md = mailDomains.findById(mailDomainId).orElseThrow();
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, mailDomainId)
                .orElseGet(() -> {
                    Certificate fresh = new Certificate();
                    fresh.setScope(SCOPE);
                    fresh.setMailDomain(md);
                    return fresh;
                });
        // Set on every call, so the row always follows the domain's current server, which is what
        // the validity check in auftrag compares.
        cert.setServer(md.getServer());
        // A new row gets its id only on save, which is why the saved entity's id is returned.
        return certificates.save(cert).getId();
    }

    /**
     * Records a successful issue on the row and in the audit log; a row deleted meanwhile leaves
     * only the audit entry.
     */
    @Transactional
    public void ausgestellt(long certId, long mailDomainId, List<String> namen,
                            String payload, Long userId, String user, String wie) {
        certificates.findById(certId).ifPresent(cert -> {
            cert.setSource("letsencrypt");
            cert.setUseStaging(false);
            cert.setWildcard(false);
            // Gespeichertes Material wird verworfen.
            cert.setCertificatePem(null);
            cert.setPrivateKeyPem(null);
            cert.setChainPem(null);
            // The stored names are what the next auftrag compares the pointing names against.
            cert.setSans(namen.toArray(String[]::new));
            cert.setLastAttempt(Instant.now());
            // Clearing the error together with setting lastAttempt means the pause now runs from
            // this success.
            cert.setLastError(null);
            // Derives the row's remaining state from the agent's response text.
            Zertifikatsantwort.zustand(cert, payload);
            certificates.save(cert);
        });
        audit.record(userId, user, "AUTOCONFIG_CERT_ISSUE", "mail_domain",
                String.valueOf(mailDomainId), "OK",
                String.join(", ", namen) + " (" + wie + ")");
    }

    /**
     * Records a failed attempt; setting lastAttempt starts the pause that auftrag checks, and
     * fehler may be null when the exception has no message.
     */
    @Transactional
    public void gescheitert(long certId, long mailDomainId, List<String> namen, String fehler,
                            Long userId, String user, String wie) {
        certificates.findById(certId).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            certificates.save(cert);
        });
        audit.record(userId, user, "AUTOCONFIG_CERT_ISSUE", "mail_domain",
                String.valueOf(mailDomainId), "FAILED",
                String.join(", ", namen) + " (" + wie + "): " + fehler);
    }

    /**
     * Haelt fest, warum nicht beantragt wurde, ohne den letzten Versuch zu
     * setzen.
     */
    @Transactional
    public void nichtVersucht(long mailDomainId, String grund) {
        // May create the row; it then has no source and no names, so auftrag still treats it as
        // invalid and returns a full order.
        long certId = zeileVorbereiten(mailDomainId);
        certificates.findById(certId).ifPresent(cert -> {
            cert.setLastError(grund);
            certificates.save(cert);
        });
    }

    // Der Server muss Mail eingeschaltet haben und darf nicht deaktiviert sein.
    private static boolean laeuft(Server s) {
        // A null status counts as running, since only the exact text DISABLED blocks.
        return s != null && s.isMailEnabled() && !"DISABLED".equals(s.getStatus());
    }
}
