/*
 * Serves the certificate for a mail domain's webmail address, stored under the "webmail" scope.
 * zustand combines the name derived from the domain name, the effective name from WebmailNamen and
 * the stored certificate into one snapshot. The action endpoints issue, upload or revert the
 * certificate. Each action reconciles the domain's server with applyAsync and answers with a fresh
 * snapshot. Endpoints without their own transaction call vorbereiten and zustand through the self
 * proxy so their transaction settings apply.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.CertificateUpload;
import com.galrono.kastra.provisioning.WebmailNamen;
import com.galrono.kastra.provisioning.WebmailZertifikate;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Zertifikat für die Adresse des Webmails.
 *
 * <p>Das Ausstellen selbst übernimmt {@link WebmailZertifikate}.</p>
 */
@RestController
@RequestMapping("/api/v1/mail/domains/{id}/webmail-zertifikat")
public class MailWebmailZertifikatController {

    private final MailDomainRepository mailDomains;
    private final CertificateRepository certificates;
    private final WebmailNamen namen;
    private final WebmailZertifikate zertifikate;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final ObjectProvider<MailWebmailZertifikatController> self;

    public MailWebmailZertifikatController(
            MailDomainRepository mailDomains,
            CertificateRepository certificates,
            WebmailNamen namen,
            WebmailZertifikate zertifikate,
            ApplyService apply,
            AgentRegistry registry,
            AuditService audit,
            CurrentUser currentUser,
            AccessScope scope,
            ObjectProvider<MailWebmailZertifikatController> self) {
        this.mailDomains = mailDomains;
        this.certificates = certificates;
        this.namen = namen;
        this.zertifikate = zertifikate;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.self = self;
    }

    /**
     * Alles zur Webmail-Adresse in einem Blick: Name, wirksame Adresse,
     * Serververbindung und der Zustand des bestellten Zertifikats.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> zustand(@PathVariable long id) {
        // require enforces existence and access before anything about the domain is revealed.
        MailDomain md = require(id);
        // The name the webmail would have, derived from the domain name alone, as opposed to the
        // effective name on the next line, which is empty when no webmail name applies.
        String name = WebmailNamen.name(md.getName());
        String wirksam = namen.fuer(md);
        // The "webmail" scope is written as a literal here and in hochladen; both must match to
        // read and write the same row.
        Certificate cert = certificates.findByScopeAndMailDomainId("webmail", id).orElse(null);
        // Ein Zertifikat aus einer nie gelungenen Ausstellung hat weder Namen
        // noch Ende: Erst ausgestellt gilt es als Tatsache.
        boolean ausgestellt = cert != null && cert.getNotAfter() != null && ("upload".equals(cert.getSource())
                || cert.getSans().length > 0 && name.equals(cert.getSans()[0]));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("adresse", wirksam.isEmpty() ? null : "https://" + wirksam);
        // Mit Empfang und eingeschaltet, aber ohne wirksamen Namen: Der Name
        // ist anderweitig belegt.
        m.put("belegt", "full".equals(md.getMode()) && md.isActive() && wirksam.isEmpty());
        // Without an assigned server the registry is not asked and the answer is false.
        m.put("verbunden", md.getServer() != null && registry.isOnline(md.getServer().getId()));
        m.put("quelle", ausgestellt ? cert.getSource() : null);
        m.put("issuer", ausgestellt ? cert.getIssuer() : null);
        m.put("notBefore", ausgestellt ? cert.getNotBefore() : null);
        m.put("notAfter", ausgestellt ? cert.getNotAfter() : null);
        // Issuer, dates and names only appear for a certificate counted as issued; otherwise nulls
        // and an empty list.
        m.put("sans", ausgestellt ? List.of(cert.getSans()) : List.of());
        m.put("abgelaufen", ausgestellt && cert.getNotAfter().isBefore(Instant.now()));
        // Last attempt and error are reported for any loaded row, even one that never got issued,
        // so failures remain visible.
        m.put("lastAttempt", cert == null ? null : cert.getLastAttempt());
        m.put("lastError", cert == null ? null : cert.getLastError());
        // The last key comes from WebmailNamen.seitenAdresse and is added regardless of the
        // certificate state.
        m.put("seitenAdresse", namen.seitenAdresse(md));
        return m;
    }

    /**
     * Das Zertifikat jetzt ausstellen und den Server danach abgleichen.
     */
    @PostMapping("/ausstellen")
    public Map<String, Object> ausstellen(@PathVariable long id) {
        // This endpoint has no transaction of its own; vorbereiten validates in its own read-only
        // transaction and fails with NO_SERVER_ASSIGNED before issuing starts.
        long serverId = self.getObject().vorbereiten(id);
        zertifikate.jetzt(id, currentUser.userIdOrNull(), currentUser.usernameOrSystem());
        // Reconciles the server after issuing so it picks up the certificate.
        apply.applyAsync(serverId, null, null, "Zertifikat für das Webmail ausgestellt");
        // Read through the proxy so the snapshot comes from a fresh read-only transaction.
        return self.getObject().zustand(id);
    }

    /**
     * Checks access and the server assignment and returns the server id; public so the proxy can
     * apply the read-only transaction.
     */
    @Transactional(readOnly = true)
    public long vorbereiten(long id) {
        MailDomain md = require(id);
        if (md.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        return md.getServer().getId();
    }

    /**
     * PEM texts of certificate, key and chain; the name they must match is taken from the domain,
     * not the request.
     */
    public record HochladenRequest(String certificatePem, String privateKeyPem, String chainPem) {}

    /**
     * Ein eigenes Zertifikat für die Webmail-Adresse hochladen.
     *
     * <p>Der Name kommt von Kastra und nicht aus der Anfrage: Das Zertifikat
     * "gehört" dem Webmail dieser Maildomain.</p>
     */
    @Transactional
    @PostMapping("/hochladen")
    public Map<String, Object> hochladen(@PathVariable long id, @RequestBody HochladenRequest body) {
        MailDomain md = require(id);
        // Uses the effective name, so a domain whose derived name applies nowhere, for example
        // because it is taken, cannot receive an upload.
        String name = namen.fuer(md);
        if (name.isEmpty()) {
            throw KastraException.of(ErrorCode.WEBMAIL_ZERTIFIKAT_KEIN_NAME)
                    .hint("webmail." + md.getName() + " gibt es für Maildomains mit Empfang,"
                            + " die eingeschaltet sind und deren Name keiner Domain gehört.");
        }
        if (md.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // The effective name is the only name to match; no additional names are passed.
        CertificateUpload.Geprueft geprueft = CertificateUpload.pruefen(
                body.certificatePem(), body.privateKeyPem(), body.chainPem(), name, List.of());

        // Reuses the existing webmail row or creates one, so repeated uploads overwrite a single
        // row per domain.
        Certificate cert = certificates.findByScopeAndMailDomainId("webmail", id)
                .orElseGet(() -> {
                    Certificate fresh = new Certificate();
                    fresh.setScope("webmail");
                    fresh.setMailDomain(md);
                    return fresh;
                });
        cert.setServer(md.getServer());
        cert.setSource("upload");
        cert.setUseStaging(false);
        // The wildcard flag and the stored names come from the checked result rather than from the
        // effective name.
        cert.setWildcard(geprueft.namen().stream().anyMatch(n -> n.startsWith("*.")));
        cert.setSans(geprueft.namen().toArray(String[]::new));
        cert.setCertificatePem(body.certificatePem());
        cert.setPrivateKeyPem(body.privateKeyPem());
        cert.setChainPem(body.chainPem());
        cert.setIssuer(geprueft.issuer());
        cert.setSerial(geprueft.serial());
        cert.setNotBefore(geprueft.notBefore());
        cert.setNotAfter(geprueft.notAfter());
        // Marks this upload as the last attempt and clears any error left by an earlier issuing
        // run.
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        certificates.save(cert);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WEBMAIL_CERT_UPLOAD", "mail_domain", String.valueOf(id), "OK",
                name + ", gültig bis " + geprueft.notAfter());
        // Reconciliation starts only after the row has been saved and the upload audited.
        apply.applyAsync(md.getServer().getId(), null, null, "Eigenes Zertifikat für das Webmail " + name);
        return zustand(id);
    }

    /**
     * Zurück auf das Zertifikat von Let's Encrypt. Hat sich etwas geändert,
     * wird der Server abgeglichen und das Ausstellen im Hintergrund angestoßen.
     */
    @PostMapping("/automatisch")
    public Map<String, Object> automatisch(@PathVariable long id) {
        long serverId = self.getObject().vorbereiten(id);
        // Only when reverting changed something are the server reconciled and issuing started in
        // the background with the given reason.
        if (zertifikate.automatisch(id, currentUser.userIdOrNull(), currentUser.usernameOrSystem())) {
            apply.applyAsync(serverId, null, null, "Webmail zurück auf das Zertifikat von Let's Encrypt");
            zertifikate.imHintergrund(id, "nach Rücknahme des eigenen");
        }
        return self.getObject().zustand(id);
    }

    /**
     * Common lookup for all endpoints: NOT_FOUND for unknown ids, then an access check against the
     * domain's subscription.
     */
    private MailDomain require(long id) {
        MailDomain md = mailDomains.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Maildomain gibt es nicht."));
        scope.require(md.getSubscription());
        return md;
    }
}
