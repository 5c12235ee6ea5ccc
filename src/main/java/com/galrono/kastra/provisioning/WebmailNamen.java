/*
 * Reserves the name webmail.<domain> for every mail domain in mode full, and decides which public
 * address its webmail is reached at. Hostnames are compared only after norm, which trims,
 * lowercases and drops one trailing dot. inhaber and pruefeFrei block other records from taking a
 * reserved name. fuer returns the webmail name only when no vhost, alias, panel host, WebAuthn RP
 * id or server hostname already holds it. seitenAdresse uses that name only with a certificate
 * that vertraut accepts, and otherwise falls back to the panel address.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.config.PanelAdresse;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.time.Instant;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Webmail-Namen der Maildomains: Wer die Maildomain {@code example.com} im Modus {@code full}
 * angelegt hat, bekommt das Webmail unter <code>webmail.example.com</code>. Dieser Name ist
 * fuer andere Akten reserviert.
 */
@Service
public class WebmailNamen {

    /** Das Subdomain-Label des Webmail-Hosts einer Maildomain. */
    public static final String PRAEFIX = "webmail.";

    private final MailDomainRepository mailDomains;
    private final VhostRepository vhosts;
    private final VhostAliasRepository aliases;
    private final ServerRepository servers;
    private final KastraProperties props;
    private final CertificateRepository certificates;

    public WebmailNamen(MailDomainRepository mailDomains, VhostRepository vhosts,
                        VhostAliasRepository aliases, ServerRepository servers, KastraProperties props,
                        CertificateRepository certificates) {
        this.mailDomains = mailDomains;
        this.vhosts = vhosts;
        this.aliases = aliases;
        this.servers = servers;
        this.props = props;
        this.certificates = certificates;
    }

    /** Der Webmail-Hostname einer Maildomain: {@code webmail.<domain>}. */
    public static String name(String domain) {
        // The domain is normalised first. " Example.COM. " gives "webmail.example.com".
        return PRAEFIX + norm(domain);
    }

    /**
     * Der Inhaber eines reservierten Webmail-Namens, leer bei jedem anderen Hostnamen.
     * Entscheidet allein ueber den Namen und den Modus {@code full} der Maildomain.
     */
    @Transactional(readOnly = true)
    public Optional<MailDomain> inhaber(String hostname) {
        String n = norm(hostname);
        // The name must start with the prefix and have something after it. The bare "webmail." is
        // not reserved.
        if (!n.startsWith(PRAEFIX) || n.length() == PRAEFIX.length()) return Optional.empty();
        // A matching domain in any mode other than full gives an empty result, so the name stays
        // free.
        return mailDomains.findByName(n.substring(PRAEFIX.length()))
                .filter(d -> "full".equals(d.getMode()));
    }

    /** Wirft, wenn der Name einem Webmail gehoert. */
    @Transactional(readOnly = true)
    public void pruefeFrei(String hostname, String folge) {
        // The method throws only when an owner exists. The caller's text in folge is appended to
        // the message after the owner's domain name.
        inhaber(hostname).ifPresent(md -> {
            String n = norm(hostname);
            throw KastraException.of(ErrorCode.WEBMAIL_NAME_RESERVIERT,
                    "Der Name \"" + n + "\" gehört dem Webmail der Maildomain "
                    + md.getName() + ". " + folge)
                    .hint("Unter https://" + n + " melden sich die Postfächer von "
                    + md.getName() + " am Webmail an. Wähle einen anderen Namen.");
        });
    }

    /**
     * Ist der Name schon von einem Vhost, einem Alias, dem Panel-Host, der WebAuthn-RP-ID oder
     * einem Server- bzw. Mail-Hostnamen besetzt?
     */
    @Transactional(readOnly = true)
    public boolean belegt(String name) {
        String n = norm(name);
        // Each source is compared against the normalised name. Server and mail hostnames are
        // normalised too, before the comparison.
        if (vhosts.existsByHostname(n) || aliases.findByName(n).isPresent()) return true;
        if (n.equals(PanelAdresse.host(props)) || n.equals(norm(props.getWebauthn().getRpId()))) return true;
        for (Server s : servers.findAll()) {
            if (n.equals(norm(s.getHostname())) || n.equals(norm(s.getMailHostname()))) return true;
        }
        return false;
    }

    /**
     * Der Webmail-Name einer aktiven Maildomain im Modus {@code full}, sofern er nicht schon
     * belegt ist; sonst leer.
     */
    @Transactional(readOnly = true)
    public String fuer(MailDomain md) {
        // Null, inactive or non-full domains get no webmail name.
        if (md == null || !md.isActive() || !"full".equals(md.getMode())) return "";
        String name = name(md.getName());
        return belegt(name) ? "" : name;
    }

    /**
     * Die Adresse des Webmails: {@code https://<name>}, wenn das Webmail-Zertifikat tragfaehig
     * ist, sonst die Panel-Adresse.
     */
    @Transactional(readOnly = true)
    public String seitenAdresse(MailDomain md) {
        String name = fuer(md);
        if (!name.isEmpty()) {
            // Only a certificate stored with scope "webmail" for this mail domain is considered.
            Certificate cert = certificates.findByScopeAndMailDomainId("webmail", md.getId()).orElse(null);
            if (vertraut(cert, md, name, Instant.now())) return "https://" + name;
        }
        // This fallback is also taken when the name is taken or the certificate fails the check.
        return PanelAdresse.von(props);
    }

    /**
     * Ist das Zertifikat fuer den Namen tragfaehig? Es muss noch gueltig sein; ein hochgeladenes
     * Zertifikat genuegt dann. Ein Let's-Encrypt-Zertifikat muss ausserdem produktiv sein, den
     * Namen als ersten SAN tragen und auf dem Server der Maildomain liegen.
     */
    static boolean vertraut(Certificate cert, MailDomain md, String name, Instant heute) {
        // notAfter must lie strictly after heute, so a certificate expiring at exactly that
        // instant is rejected.
        if (cert == null || cert.getNotAfter() == null || !cert.getNotAfter().isAfter(heute)) return false;
        // An uploaded certificate is accepted on validity alone, with no check of its names or
        // server.
        if ("upload".equals(cert.getSource())) return true;
        // All conditions must hold. A staging certificate, or one whose first SAN differs from the
        // name, or one held on another server, falls back to the panel address.
        return "letsencrypt".equals(cert.getSource())
                && !cert.isUseStaging()
                && cert.getSans() != null && cert.getSans().length > 0
                && name.equals(cert.getSans()[0])
                && cert.getServer() != null
                && md.getServer() != null
                && cert.getServer().getId().equals(md.getServer().getId());
    }

    static String norm(String name) {
        if (name == null) return "";
        String n = name.trim().toLowerCase(java.util.Locale.ROOT);
        // Only one trailing dot is removed. "Mail.Example.COM." gives "mail.example.com", and null
        // gives "".
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }
}
