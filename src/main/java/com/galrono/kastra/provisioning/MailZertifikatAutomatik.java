/*
 * Gets a Let's Encrypt certificate for a node's mail server (scope "mail", issued for the SMTP name
 * of the node) when the node has none that fits: every night after the renewal loop of the
 * Scheduler, and right after mail is switched on for a node. A node is a candidate when it has the
 * mail role, mail is on and it is not disabled. Names that Let's Encrypt cannot issue for
 * (oeffentlich) or that do not point at the node are skipped quietly. The attempt asks the agent
 * for COMMAND_MAIL_CERT_ISSUE outside any transaction; the row, the audit entry and the rollout
 * follow, and a failure raises the alarm MAIL_CERT_AUTO_FAILED (a success clears it).
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.ServerRepository;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Holt das Zertifikat des Mailservers eines Nodes selbst, wenn er keines hat:
 * nachts und gleich nach dem Einschalten von Mail.
 */
@Service
public class MailZertifikatAutomatik {

    private static final Logger log = LoggerFactory.getLogger(MailZertifikatAutomatik.class);

    static final String SCOPE = "mail";
    static final String ALARM = "MAIL_CERT_AUTO_FAILED";

    /** Endungen, unter denen es keine öffentlichen Namen gibt. */
    private static final List<String> INTERN = List.of("local", "localhost", "localdomain", "internal",
            "intranet", "lan", "home", "corp", "private", "home.arpa", "test", "example", "invalid", "onion",
            "arpa");
    private static final Pattern NAME =
            Pattern.compile("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");

    private final ServerRepository servers;
    private final CertificateRepository certificates;
    private final Zertifikatsnamen zertNamen;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final AlertService alerts;
    private final Leadership leadership;
    private final ObjectProvider<MailZertifikatAutomatik> self;

    public MailZertifikatAutomatik(ServerRepository servers, CertificateRepository certificates,
                                   Zertifikatsnamen zertNamen, ApplyService apply, AgentRegistry registry,
                                   AuditService audit, AlertService alerts, Leadership leadership,
                                   ObjectProvider<MailZertifikatAutomatik> self) {
        this.servers = servers;
        this.certificates = certificates;
        this.zertNamen = zertNamen;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.alerts = alerts;
        this.leadership = leadership;
        this.self = self;
    }

    /** Was auszustellen ist: Node und SMTP-Name. */
    public record Auftrag(long serverId, String name) {}

    /**
     * Kann Let's Encrypt für den Namen ausstellen? Nur für öffentliche DNS-Namen mit
     * mindestens einem Punkt, keine IP-Adressen und keine internen Endungen.
     */
    public static boolean oeffentlich(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        // IP-Literale scheitern am Muster: die letzte Stelle muss aus Buchstaben bestehen.
        if (!NAME.matcher(n).matches()) return false;
        for (String e : INTERN) {
            if (n.equals(e) || n.endsWith("." + e)) return false;
        }
        return true;
    }

    /** Der nächtliche Lauf über alle Nodes mit Mailserver. */
    public void nachts() {
        if (!leadership.istFuehrung()) return;
        for (Long id : self.getObject().kandidaten()) {
            try {
                versuchen(id, "nachts");
            } catch (RuntimeException e) {
                log.error("Zertifikat des Mailservers fuer Node {} fehlgeschlagen", id, e);
            }
        }
    }

    /**
     * Nach dem Einschalten von Mail; läuft erst nach dem Commit des Aufrufers und im
     * Hintergrund, damit die Anfrage weder wartet noch scheitert.
     */
    public void nachEinschalten(long serverId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    self.getObject().imHintergrund(serverId);
                }
            });
        } else {
            self.getObject().imHintergrund(serverId);
        }
    }

    /** Ein Versuch für einen Node im Hintergrund. */
    @Async("nodeCommandExecutor")
    public void imHintergrund(long serverId) {
        try {
            versuchen(serverId, "nach dem Einschalten");
        } catch (RuntimeException e) {
            log.error("Zertifikat des Mailservers fuer Node {} fehlgeschlagen", serverId, e);
        }
    }

    void versuchen(long serverId, String anlass) {
        Auftrag a = self.getObject().auftrag(serverId);
        if (a == null || !registry.isOnline(serverId)) return;
        if (!oeffentlich(a.name())) {
            log.info("{} ist kein oeffentlicher Name; der Mailserver von Node {} bleibt beim "
                    + "selbstsignierten Zertifikat", a.name(), serverId);
            return;
        }
        if (!zertNamen.zeigtAuf(a.name(), serverId)) {
            log.info("{} zeigt nicht auf Node {}; kein Zertifikat fuer den Mailserver", a.name(), serverId);
            return;
        }
        try {
            String payload = apply.run(serverId, CommandType.COMMAND_MAIL_CERT_ISSUE,
                    Map.of("hostname", a.name(), "sans", "", "email", "", "staging", "false"),
                    180).getPayload().toString(StandardCharsets.UTF_8);
            self.getObject().eintragen(a, payload, null, anlass);
            apply.applyAsync(serverId, null, null, "Zertifikat des Mailservers ausgestellt");
            alerts.entwarnung(ALARM, ALARM + ":" + a.name(),
                    "Zertifikat des Mailservers " + a.name() + " ausgestellt");
        } catch (RuntimeException e) {
            self.getObject().eintragen(a, null, String.valueOf(e.getMessage()), anlass);
            alerts.alarm(ALARM, "warning", ALARM + ":" + a.name(),
                    "Zertifikat des Mailservers " + a.name() + " nicht ausgestellt", e.getMessage());
        }
    }

    /** Nodes mit Mailrolle, eingeschaltetem Mail und nicht abgeschaltet. */
    @Transactional(readOnly = true)
    public List<Long> kandidaten() {
        return servers.findAll().stream().filter(MailZertifikatAutomatik::laeuft).map(Server::getId).toList();
    }

    /** Der Auftrag für den Node, oder null, wenn er ein passendes Zertifikat hat. */
    @Transactional(readOnly = true)
    public Auftrag auftrag(long serverId) {
        Server s = servers.findById(serverId).orElse(null);
        if (s == null || !laeuft(s)) return null;
        String name = MailprogrammName.smtpName(s);
        Certificate cert = certificates.findByScopeAndServerId(SCOPE, serverId).orElse(null);
        // Ein gültiges Zertifikat für den aktuellen Namen erneuert der Scheduler, nicht die Automatik.
        boolean passt = cert != null && "letsencrypt".equals(cert.getSource())
                && cert.getNotAfter() != null && cert.getNotAfter().isAfter(Instant.now())
                && cert.getSans().length > 0 && MailserverName.gleich(cert.getSans()[0], name);
        return passt ? null : new Auftrag(serverId, name);
    }

    /** Hält Erfolg (payload) oder Fehlschlag (fehler) in der Zeile und im Audit fest. */
    @Transactional
    public void eintragen(Auftrag a, String payload, String fehler, String anlass) {
        Server s = servers.findById(a.serverId()).orElse(null);
        if (s == null) return;
        Certificate cert = certificates.findByScopeAndServerId(SCOPE, a.serverId()).orElseGet(() -> {
            Certificate fresh = new Certificate();
            fresh.setScope(SCOPE);
            fresh.setServer(s);
            return fresh;
        });
        cert.setLastAttempt(Instant.now());
        cert.setLastError(fehler);
        if (fehler == null) {
            cert.setSource("letsencrypt");
            cert.setUseStaging(false);
            cert.setWildcard(false);
            cert.setSans(new String[] {a.name()});
            Zertifikatsantwort.zustand(cert, payload);
        }
        certificates.save(cert);
        audit.record(null, "system", "MAIL_CERT_ISSUE", "server", String.valueOf(a.serverId()),
                fehler == null ? "OK" : "FAILED",
                a.name() + " (automatisch " + anlass + ")" + (fehler == null ? "" : ": " + fehler));
    }

    private static boolean laeuft(Server s) {
        return s.getRoles() != null && s.getRoles().contains("mail")
                && s.isMailEnabled() && !"DISABLED".equals(s.getStatus());
    }
}
