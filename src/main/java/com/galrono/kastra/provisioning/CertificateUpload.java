/*
 * Checks an uploaded certificate before it is stored: the certificate and the private key must be
 * readable PEM (RSA or EC, PKCS#1/SEC1 or PKCS#8), the key must belong to the certificate (a test
 * signature made with the key must verify with the certificate's public key), the certificate must
 * cover every name Kastra needs it for (a wildcard "*.x" covers one label) and it must not have
 * expired. The result carries what the certificate row stores: names, issuer, serial and validity.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** Prüfung eines hochgeladenen Zertifikats samt Schlüssel. */
public final class CertificateUpload {

    /** Was die Prüfung aus dem Zertifikat gelesen hat. */
    public record Geprueft(List<String> namen, String issuer, String serial,
                           Instant notBefore, Instant notAfter) {}

    /**
     * Holds only static checks, so no instance is ever created.
     */
    private CertificateUpload() {
    }

    /**
     * Prüft Zertifikat, Schlüssel und Kette; wirft CERT_INVALID, CERT_KEY_INVALID,
     * CERT_KEY_MISMATCH, CERT_NAME_MISMATCH oder CERT_EXPIRED.
     */
    public static Geprueft pruefen(String certificatePem, String privateKeyPem, String chainPem,
                                   String name, List<String> weitereNamen) {
        // The checks run in a fixed order and the first failure throws, so an unreadable
        // certificate is reported before any problem with the chain, the key or the names.
        X509Certificate cert = zertifikat(certificatePem);
        // A null or blank chain is skipped. A given chain is only checked for being readable, not
        // for whether it actually leads to the certificate.
        if (chainPem != null && !chainPem.isBlank()) {
            kette(chainPem);
        }
        // The key must be readable before passt can compare it with the certificate's public key.
        PrivateKey key = schluessel(privateKeyPem);
        if (!passt(key, cert)) {
            throw KastraException.of(ErrorCode.CERT_KEY_MISMATCH,
                    "Der Schlüssel gehört nicht zu diesem Zertifikat. Es wurde nichts gespeichert.")
                    .hint("Lade den Schlüssel hoch, mit dem die Zertifikatsanfrage erstellt wurde.");
        }
        // The names come back lower-cased and without duplicates. Only when the certificate has no
        // dNSName entries is the subject CN used instead.
        List<String> namen = namen(cert);
        // The required names are the main name followed by weitereNamen; a null list counts as
        // empty.
        List<String> noetig = new ArrayList<>();
        noetig.add(name);
        noetig.addAll(weitereNamen == null ? List.of() : weitereNamen);
        // Every required name must be covered. The first one that is not covered throws, and the
        // hint lists both the certificate's names and all required names.
        for (String n : noetig) {
            if (!gedeckt(n, namen)) {
                throw KastraException.of(ErrorCode.CERT_NAME_MISMATCH,
                        "Das Zertifikat gilt nicht für " + n + ". Es wurde nichts gespeichert.")
                        .hint("Es lautet auf " + String.join(", ", namen) + "; nötig sind "
                                + String.join(", ", noetig) + ".");
            }
        }
        // Only the end of validity is compared with the current time here.
        Instant notAfter = cert.getNotAfter().toInstant();
        if (notAfter.isBefore(Instant.now())) {
            throw KastraException.of(ErrorCode.CERT_EXPIRED,
                    "Das Zertifikat ist am " + notAfter + " abgelaufen. Es wurde nichts gespeichert.");
        }
        // BigInteger.toString(16) gives lower-case hex without leading zeros, so a serial of 255
        // is stored as "ff".
        return new Geprueft(namen, aussteller(cert), cert.getSerialNumber().toString(16),
                cert.getNotBefore().toInstant(), notAfter);
    }

    private static X509Certificate zertifikat(String pem) {
        try {
            // Blank input is turned into an exception so that it reaches the same CERT_INVALID
            // answer as unparsable input.
            if (pem == null || pem.isBlank()) {
                throw new IllegalArgumentException("leer");
            }
            // generateCertificate reads only the first certificate in the text. Any exception,
            // including a failed cast, ends in CERT_INVALID.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.strip().getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.CERT_INVALID,
                    "Das Zertifikat ist nicht lesbar. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird PEM, beginnend mit -----BEGIN CERTIFICATE-----.");
        }
    }

    private static void kette(String pem) {
        try {
            // generateCertificates reads every certificate in the text. Input that yields none is
            // treated as unreadable.
            Collection<? extends java.security.cert.Certificate> c = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.strip().getBytes(StandardCharsets.US_ASCII)));
            if (c.isEmpty()) {
                throw new IllegalArgumentException("leer");
            }
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.CERT_INVALID,
                    "Die Zertifikatskette ist nicht lesbar. Es wurde nichts gespeichert.")
                    .hint("Erwartet werden PEM-Zertifikate der Zwischenstellen; leer lassen, wenn es keine gibt.");
        }
    }

    private static PrivateKey schluessel(String pem) {
        // A null key is parsed as empty text, so readObject returns null at once and the method
        // ends in CERT_KEY_INVALID.
        try (PEMParser p = new PEMParser(new StringReader(pem == null ? "" : pem))) {
            JcaPEMKeyConverter conv = new JcaPEMKeyConverter();
            Object o;
            // PEM objects are read in order, and the first key pair (PKCS#1 or SEC1) or
            // unencrypted PKCS#8 key wins. Other objects are skipped, including encrypted keys.
            while ((o = p.readObject()) != null) {
                // EC-Schlüssel kommen oft mit vorangestellten Parametern; die werden übersprungen.
                if (o instanceof PEMKeyPair kp) {
                    return conv.getPrivateKey(kp.getPrivateKeyInfo());
                }
                if (o instanceof PrivateKeyInfo info) {
                    return conv.getPrivateKey(info);
                }
            }
        } catch (Exception e) {
            // fällt in den Fehler unten
        }
        // This is reached when the text holds no usable key or parsing threw.
        throw KastraException.of(ErrorCode.CERT_KEY_INVALID,
                "Der private Schlüssel ist nicht lesbar. Es wurde nichts gespeichert.")
                .hint("Erwartet wird ein unverschlüsselter RSA- oder EC-Schlüssel in PEM.");
    }

    /** Gehört der Schlüssel zum Zertifikat? Eine Probesignatur muss sich prüfen lassen. */
    private static boolean passt(PrivateKey key, X509Certificate cert) {
        // Key algorithms without a mapping give null, which counts as a mismatch.
        String alg = switch (key.getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC", "ECDSA" -> "SHA256withECDSA";
            case "Ed25519", "EdDSA" -> "Ed25519";
            default -> null;
        };
        // The rule is (alg == null) or (the algorithm names differ and it is not the EC case). An
        // EC key may therefore be named "ECDSA" while the certificate key is "EC"; any other
        // difference in names fails.
        if (alg == null || !key.getAlgorithm().equals(cert.getPublicKey().getAlgorithm())
                && !(alg.equals("SHA256withECDSA") && cert.getPublicKey().getAlgorithm().startsWith("EC"))) {
            return false;
        }
        try {
            // A fresh random 32-byte probe is signed with the private key and verified with the
            // certificate's public key. Any exception, such as a curve mismatch, means the key
            // does not fit.
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            Signature s = Signature.getInstance(alg);
            s.initSign(key);
            s.update(probe);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(alg);
            v.initVerify(cert.getPublicKey());
            v.update(probe);
            return v.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** Die DNS-Namen des Zertifikats; die CN nur, wenn es keine gibt. */
    private static List<String> namen(X509Certificate cert) {
        List<String> out = new ArrayList<>();
        try {
            // getSubjectAlternativeNames returns null when the extension is absent. Each entry is
            // a list with the type at index 0 and the value at index 1.
            if (cert.getSubjectAlternativeNames() != null) {
                for (List<?> san : cert.getSubjectAlternativeNames()) {
                    // Typ 2 ist dNSName.
                    if (Integer.valueOf(2).equals(san.get(0))) {
                        String n = String.valueOf(san.get(1)).toLowerCase(Locale.ROOT);
                        if (!out.contains(n)) out.add(n);
                    }
                }
            }
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.CERT_INVALID,
                    "Die Namen im Zertifikat sind nicht lesbar. Es wurde nichts gespeichert.");
        }
        // The CN fallback applies only when no dNSName was found.
        if (out.isEmpty()) {
            String cn = rdn(cert.getSubjectX500Principal().getName(), "CN");
            if (cn != null) out.add(cn.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static boolean gedeckt(String name, List<String> namen) {
        // Certificate names are already lower-case from namen, so only the required name needs
        // trimming and lower-casing before it is compared.
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (String z : namen) {
            if (z.equals(n)) return true;
            // *.example.org deckt a.example.org, aber weder example.org noch a.b.example.org.
            if (z.startsWith("*.")) {
                // For n = "a.example.org" the cut falls at 1 and leaves "example.org", which
                // matches "*.example.org". For "a.b.example.org" the rest is "b.example.org", so
                // it is not covered. The check punkt > 0 rejects a name that begins with a dot.
                int punkt = n.indexOf('.');
                if (punkt > 0 && n.substring(punkt + 1).equals(z.substring(2))) return true;
            }
        }
        return false;
    }

    private static String aussteller(X509Certificate cert) {
        // For an issuer "CN=Example CA, O=Example Org" the result is "Example CA (Example Org)".
        // If O is missing or equals the CN, only the CN is returned. Without a CN, the whole DN is
        // returned.
        String dn = cert.getIssuerX500Principal().getName();
        String cn = rdn(dn, "CN");
        String o = rdn(dn, "O");
        if (cn == null) return dn;
        return o == null || o.equals(cn) ? cn : cn + " (" + o + ")";
    }

    private static String rdn(String dn, String typ) {
        try {
            // LdapName.getRdns lists the RDNs from the rightmost to the leftmost, so the first
            // match in that order is returned. A DN that cannot be parsed gives null.
            for (Rdn r : new LdapName(dn).getRdns()) {
                if (r.getType().equalsIgnoreCase(typ)) return String.valueOf(r.getValue());
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
