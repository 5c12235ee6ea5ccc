/*
 * Picks the host name a mail program should use to reach a mail domain's mailbox. fuer loads the
 * domain's node, takes the node's SMTP name from smtpName and its mail certificate names from
 * namenImZertifikat, and passes all three to waehle. waehle compares the names after normal has
 * made them comparable. All methods are static and keep no state.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.CertificateRepository;

import java.util.Locale;

/**
 * Aus welchem Namen ein Mailprogramm die Mailbox einer Mail-Domain
 * ansprechen soll.
 *
 * Steht mail.&lt;domain&gt; oder *.&lt;domain&gt; im Let's-Encrypt-Zertifikat
 * des Nodes, ist das der Name; sonst bleibt es beim SMTP-Namen des Nodes.
 */
public final class MailprogrammName {

    /**
     * Only the node's certificate stored under this scope is checked by namenImZertifikat.
     */
    private static final String SCOPE = "mail";

    private MailprogrammName() {
    }

    /**
     * Der Name, fuer den die Mailbox der Domain gedacht ist: mail.&lt;domain&gt;,
     * wenn das Zertifikat ihn oder das Wildcard der Domain deckt, sonst der
     * SMTP-Name.
     */
    public static String waehle(String smtpName, String domain, String[] sans) {
        // A null or blank domain normalizes to an empty string, which no certificate name can
        // match, so the SMTP name is returned at once.
        String d = normal(domain);
        if (d.isEmpty()) {
            return smtpName;
        }
        String eigen = "mail." + d;
        if (sans != null) {
            for (String san : sans) {
                String n = normal(san);
                // Example: domain "Example.org." becomes "example.org", and the certificate name
                // "*.example.org" matches the wildcard, so "mail.example.org" is returned even
                // though that exact name is not listed. Null entries normalize to "" and never
                // match.
                if (n.equals(eigen) || n.equals("*." + d)) {
                    return eigen;
                }
            }
        }
        return smtpName;
    }

    /**
     * Die Namen des Mail-Zertifikats dieses Nodes.
     *
     * Nur ein Let's-Encrypt-Zertifikat mit Namen zaehlt; sonst ein leeres Feld.
     */
    public static String[] namenImZertifikat(CertificateRepository certificates, long serverId) {
        // A certificate from another source, or one without names, yields an empty array, so
        // waehle falls back to the SMTP name.
        return certificates.findByScopeAndServerId(SCOPE, serverId)
                .filter(c -> "letsencrypt".equals(c.getSource())
                        && c.getSans() != null && c.getSans().length > 0)
                .map(Certificate::getSans)
                .orElse(new String[0]);
    }

    /** Der Mail-Hostname des Nodes, ersatzweise sein Hostname. */
    public static String smtpName(Server server) {
        // A null or blank mail host name counts as unset.
        return server.getMailHostname() != null && !server.getMailHostname().isBlank()
                ? server.getMailHostname()
                : server.getHostname();
    }

    /** Der Name fuer die Mailbox der Domain; null ohne zugewiesenen Node. */
    public static String fuer(CertificateRepository certificates, MailDomain domain) {
        Server node = domain.getServer();
        if (node == null) {
            return null;
        }
        return waehle(smtpName(node), domain.getName(), namenImZertifikat(certificates, node.getId()));
    }

    private static String normal(String name) {
        // Lowercasing with Locale.ROOT keeps the result independent of the platform locale.
        // Dropping one trailing dot makes "MAIL.Example.org." and "mail.example.org" compare
        // equal.
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }
}
