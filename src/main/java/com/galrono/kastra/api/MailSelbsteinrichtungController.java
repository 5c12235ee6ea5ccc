/*
 * Serves the self-setup view of one mail domain and the actions that change it. The view is a
 * read-only snapshot of the setup names, the mail-client DNS records, the agent connection and the
 * certificate stored under the "autoconfig" scope. The actions write DNS records and issue, upload
 * or revert that certificate. Every endpoint loads the domain through require, which also checks
 * the caller's access scope, and every action ends by returning a fresh zustand snapshot.
 * Certificate changes are followed by applyAsync for the domain's server, and the endpoints
 * without their own transaction reach vorbereiten and zustand through the self provider.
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
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.SelbsteinrichtungZertifikate;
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
 * Selbsteinrichtung eines Maildomains – Hilfe beim Einrichten im
 * Mailprogramm: Mailadresse, Server, DNS-Einträge und ein Zertifikat.
 */
@RestController
@RequestMapping("/api/v1/mail/domains/{id}/selbsteinrichtung")
public class MailSelbsteinrichtungController {

    /**
     * Scope key of the certificate row for self-setup; zustand reads and hochladen creates or
     * overwrites the row under this same key, so changing it in one place only would split them
     * apart.
     */
    private static final String SCOPE = "autoconfig";

    private final MailDomainRepository mailDomains;
    private final CertificateRepository certificates;
    private final SelbsteinrichtungZertifikate zertifikate;
    private final DnsService dns;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final ObjectProvider<MailSelbsteinrichtungController> self;

    public MailSelbsteinrichtungController(
            MailDomainRepository mailDomains,
            CertificateRepository certificates,
            SelbsteinrichtungZertifikate zertifikate,
            DnsService dns,
            ApplyService apply,
            AgentRegistry registry,
            AuditService audit,
            CurrentUser currentUser,
            AccessScope scope,
            ObjectProvider<MailSelbsteinrichtungController> self) {
        this.mailDomains = mailDomains;
        this.certificates = certificates;
        this.zertifikate = zertifikate;
        this.dns = dns;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.self = self;
    }

    /**
     * Alles zur Selbsteinrichtung in einem Blick: Namen, DNS-Einträge,
     * Serververbindung und der Zustand des Zertifikats.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> zustand(@PathVariable long id) {
        // require throws NOT_FOUND or fails the scope check before any names, DNS or certificate
        // data are read.
        MailDomain md = require(id);
        // An empty list means the domain has no self-setup names; then no certificate is looked up
        // below and all certificate fields in the response stay empty.
        List<String> namen = zertifikate.namen(md);
        // Die Mailprogramm-DNS hängt am Empfang: Ohne Empfang gibt es keine
        // Records zu lesen.
        List<DnsService.MailprogrammEintrag> eintraege = "full".equals(md.getMode())
                ? dns.mailprogrammStand(md) : List.of();
        // The certificate row is only consulted when there are names, so a leftover row from an
        // earlier state of the domain is ignored rather than shown.
        Certificate cert = namen.isEmpty() ? null
                : certificates.findByScopeAndMailDomainId(SCOPE, id).orElse(null);
        // Ein Zertifikat aus einer nie gelungenen Ausstellung hat weder Namen
        // noch Ende: Erst ausgestellt gilt es als Tatsache.
        boolean ausgestellt = cert != null && cert.getNotAfter() != null
                && cert.getSans() != null && cert.getSans().length > 0
                && ("letsencrypt".equals(cert.getSource()) || "upload".equals(cert.getSource()));
        // Besides the existing rule, only the sources "letsencrypt" and "upload" count as issued;
        // LinkedHashMap keeps the keys in insertion order in the JSON response.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("namen", namen);
        // nz turns a missing mail host into an empty string before trimDot sees it, so the field
        // is never null.
        m.put("mailHost", DnsService.trimDot(nz(DnsService.mailHost(md))));
        // True only when there is at least one record and none has stand "extern"; an empty list,
        // for example because the mode is not "full", gives false.
        m.put("zoneBeiKastra", !eintraege.isEmpty()
                && eintraege.stream().noneMatch(e -> "extern".equals(e.stand())));
        m.put("eintraege", eintraege);
        // Without an assigned server the registry is not asked and the answer is false.
        m.put("verbunden", md.getServer() != null && registry.isOnline(md.getServer().getId()));
        // Issuer, dates and names are only reported for an issued certificate; an unfinished row
        // shows nulls and an empty list here.
        m.put("quelle", ausgestellt ? cert.getSource() : null);
        m.put("issuer", ausgestellt ? cert.getIssuer() : null);
        m.put("notBefore", ausgestellt ? cert.getNotBefore() : null);
        m.put("notAfter", ausgestellt ? cert.getNotAfter() : null);
        m.put("sans", ausgestellt ? List.of(cert.getSans()) : List.of());
        // Compares the end date with the current time, so the same certificate flips to expired
        // without any stored change.
        m.put("abgelaufen", ausgestellt && cert.getNotAfter().isBefore(Instant.now()));
        // Last attempt and error are shown even for a row that never reached issuance, so a failed
        // issuing run stays visible; they are null only when no row was loaded.
        m.put("lastAttempt", cert == null ? null : cert.getLastAttempt());
        m.put("lastError", cert == null ? null : cert.getLastError());
        return m;
    }

    /**
     * Request body for dns; the body is optional, and a missing body means the records are not
     * replaced.
     */
    public record DnsRequest(boolean ersetzen) {}

    /**
     * Mailprogramm-Einträge anlegen. Mit {@code ersetzen=true} werden
     * vorhandene Einträge ersetzt.
     */
    @Transactional
    @PostMapping("/dns")
    public Map<String, Object> dns(@PathVariable long id, @RequestBody(required = false) DnsRequest body) {
        MailDomain md = require(id);
        // A null body and an explicit false both lead to adding without replacing.
        boolean ersetzen = body != null && body.ersetzen();
        DnsService.Eintragung e = dns.mailprogrammeEintragen(id, ersetzen);
        // Only a run that changed something is audited; replacing by hand is marked in the audit
        // text, followed by the service's messages joined with spaces.
        if (e.geaendert()) {
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "AUTOCONFIG_DNS", "mail_domain", String.valueOf(id), "OK",
                    md.getName() + (ersetzen ? " (Einträge von Hand ersetzt)" : "")
                            + ": " + String.join(" ", e.meldungen()));
        }
        // Called directly, so it runs inside this method's read-write transaction; the messages
        // are added afterwards and therefore come last in the response.
        Map<String, Object> m = zustand(id);
        m.put("meldungen", e.meldungen());
        return m;
    }

    /**
     * Das Selbsteinrichtungs-Zertifikat jetzt ausstellen und den Server
     * danach abgleichen.
     */
    @PostMapping("/zertifikat/ausstellen")
    public Map<String, Object> ausstellen(@PathVariable long id) {
        // This endpoint has no transaction of its own; vorbereiten runs in its own read-only one
        // and fails with NO_SERVER_ASSIGNED before any issuing starts.
        long serverId = self.getObject().vorbereiten(id);
        // The returned names feed the apply message, e.g. names a and b give "Zertifikat der
        // Selbsteinrichtung für a und b".
        java.util.List<String> namen = zertifikate.jetzt(id, currentUser.userIdOrNull(), currentUser.usernameOrSystem());
        // Reconciles the server after issuing so it picks up the new certificate; the two nulls
        // are passed as they stand.
        apply.applyAsync(serverId, null, null,
                "Zertifikat der Selbsteinrichtung für " + String.join(" und ", namen));
        // Read through the proxy so the snapshot comes from a fresh read-only transaction after
        // issuing.
        return self.getObject().zustand(id);
    }

    /**
     * Checks access and the server assignment and returns the server id; it is public so the proxy
     * can wrap it in its read-only transaction.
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
     * PEM texts of the uploaded certificate, private key and chain; the names it must cover are
     * not part of the request.
     */
    public record HochladenRequest(String certificatePem, String privateKeyPem, String chainPem) {}

    /**
     * Ein eigenes Zertifikat für die Selbsteinrichtung hochladen.
     *
     * <p>Die Namen kommen von Kastra und nicht aus der Anfrage: Das Zertifikat
     * muss auf die Namen der Selbsteinrichtung dieser Maildomain passen.</p>
     */
    @Transactional
    @PostMapping("/zertifikat/hochladen")
    public Map<String, Object> hochladen(@PathVariable long id, @RequestBody HochladenRequest body) {
        MailDomain md = require(id);
        List<String> namen = zertifikate.namen(md);
        // Without setup names there is nothing for the certificate to match, so the upload is
        // rejected with a hint before the PEMs are examined.
        if (namen.isEmpty()) {
            throw KastraException.of(ErrorCode.SELBSTEINRICHTUNG_KEIN_NAME)
                    .hint("autoconfig und autodiscover liefert der Mailserver für Maildomains mit"
                            + " Empfang aus, die eingeschaltet sind und deren Webmail unter eigenem"
                            + " Namen läuft.");
        }
        if (md.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // The first Kastra name is passed as the main name and the rest as additional names; e.g.
        // names a, b, c give main name a and extra names b and c.
        CertificateUpload.Geprueft geprueft = CertificateUpload.pruefen(
                body.certificatePem(), body.privateKeyPem(), body.chainPem(),
                namen.get(0), namen.subList(1, namen.size()));

        // Reuses the domain's existing row under this scope or creates one, so a second upload
        // overwrites the first instead of adding a row.
        Certificate cert = certificates.findByScopeAndMailDomainId(SCOPE, id)
                .orElseGet(() -> {
                    Certificate fresh = new Certificate();
                    fresh.setScope(SCOPE);
                    fresh.setMailDomain(md);
                    return fresh;
                });
        cert.setServer(md.getServer());
        cert.setSource("upload");
        cert.setUseStaging(false);
        // The wildcard flag and the stored names come from the checked result, not from the Kastra
        // name list.
        cert.setWildcard(geprueft.namen().stream().anyMatch(n -> n.startsWith("*.")));
        cert.setSans(geprueft.namen().toArray(String[]::new));
        cert.setCertificatePem(body.certificatePem());
        cert.setPrivateKeyPem(body.privateKeyPem());
        cert.setChainPem(body.chainPem());
        cert.setIssuer(geprueft.issuer());
        cert.setSerial(geprueft.serial());
        cert.setNotBefore(geprueft.notBefore());
        cert.setNotAfter(geprueft.notAfter());
        // Records this upload as the last attempt and clears the previous error, so zustand no
        // longer shows a failure from an earlier issuing run.
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        // Saved before the audit entry and the server reconciliation are started.
        certificates.save(cert);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "AUTOCONFIG_CERT_UPLOAD", "mail_domain", String.valueOf(id), "OK",
                String.join(", ", namen) + ", gültig bis " + geprueft.notAfter());
        apply.applyAsync(md.getServer().getId(), null, null,
                "Eigenes Zertifikat für " + String.join(" und ", namen));
        // Called directly inside this transaction, so the snapshot already sees the saved row.
        return zustand(id);
    }

    /**
     * Zurück auf das Zertifikat von Let's Encrypt. Hat sich etwas geändert,
     * wird der Server abgeglichen und das Ausstellen im Hintergrund angestoßen.
     */
    @PostMapping("/zertifikat/automatisch")
    public Map<String, Object> automatisch(@PathVariable long id) {
        // Validation happens first; zertifikate.automatisch reports whether anything changed, and
        // only then is the server reconciled and background issuing started.
        long serverId = self.getObject().vorbereiten(id);
        if (zertifikate.automatisch(id, currentUser.userIdOrNull(), currentUser.usernameOrSystem())) {
            apply.applyAsync(serverId, null, null,
                    "Selbsteinrichtung zurück auf das Zertifikat von Let's Encrypt");
            // The text is handed to the background issuing as its reason.
            zertifikate.imHintergrund(id, "nach Rücknahme des eigenen");
        }
        return self.getObject().zustand(id);
    }

    /**
     * Shared entry point of all endpoints: unknown ids fail with NOT_FOUND, then the caller must
     * have access to the domain's subscription.
     */
    private MailDomain require(long id) {
        MailDomain md = mailDomains.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Maildomain gibt es nicht."));
        scope.require(md.getSubscription());
        return md;
    }

    /**
     * Maps null to the empty string and leaves any other value unchanged.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
