/*
 * JPA entity for the certificate table: one TLS certificate and where it applies. scope says what
 * it belongs to - "vhost" (vhost), the mail-domain scopes "webmail" and "autoconfig" (mailDomain),
 * or server-wide ones such as "ftp", "mail" and "panel" (server). source is "selfsigned",
 * "letsencrypt" or "upload". The PEM parts stay null until a certificate has been issued or
 * uploaded; the private key is stored through GeheimnisConverter. lastAttempt/lastError record the
 * latest issuing attempt.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Ein Zertifikat eines Vhosts, einer Mail-Domain oder eines Servers. */
@Entity
@Table(name = "certificate")
@Getter
@Setter
public class Certificate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    /** Geltungsbereich: vhost, webmail, autoconfig, ftp, mail, panel ... */
    @Column(nullable = false)
    private String scope = "vhost";

    /** selfsigned, letsencrypt oder upload. */
    @Column(nullable = false)
    private String source = "selfsigned";

    @Column(name = "use_staging", nullable = false)
    private boolean useStaging = false;

    @Column(nullable = false)
    private boolean wildcard = false;

    /** DNS-Anbieter fuer die DNS-Challenge (Wildcard). */
    @Column(name = "dns_provider")
    private String dnsProvider;

    /** Namen des Zertifikats. */
    @Column(columnDefinition = "text[]", nullable = false)
    private String[] sans = new String[0];

    @Column(name = "certificate_pem")
    private String certificatePem;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "private_key_pem")
    private String privateKeyPem;

    @Column(name = "chain_pem")
    private String chainPem;

    private String issuer;

    private String serial;

    @Column(name = "not_before")
    private Instant notBefore;

    @Column(name = "not_after")
    private Instant notAfter;

    @Column(name = "last_attempt")
    private Instant lastAttempt;

    @Column(name = "last_error")
    private String lastError;
}
