/*
 * The panel's own certificate authority for the node agents. On first start it creates an EC P-256
 * key and a self-signed CA certificate and keeps both as PEM files under <stateRoot>/ca (ca.key,
 * ca.crt); later starts load them. It signs the CSRs of enrolling agents (subject CN=node-<id>,
 * client use only), issues the certificate the gRPC server shows (names from
 * kastra.grpc.zertifikatsnamen plus localhost and this machine's name), reads the server id back
 * out of an agent certificate, and computes the SHA-256 fingerprints shown to admins.
 */
package com.galrono.kastra.pki;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Eigene Zertifizierungsstelle des Panels für die mTLS-Verbindung der Agents.
 */
@Service
public class CaService {

    private static final Logger log = LoggerFactory.getLogger(CaService.class);

    /**
     * Matches the EC keys from neuesPaar; both the self-signed CA certificate and every issued
     * certificate are signed with it.
     */
    private static final String SIGNATUR = "SHA256withECDSA";
    /**
     * signAgentCsr writes this prefix into the subject and serverIdAus reads it back, so changing
     * it makes serverIdAus return null for certificates issued before the change.
     */
    private static final String NODE_PRAEFIX = "node-";
    /**
     * 20 * 365 = 7300 days; leap days are not counted, so the CA runs a few days short of twenty
     * calendar years.
     */
    private static final Duration CA_LAUFZEIT = Duration.ofDays(20 * 365);
    // No renewal path exists for agent certificates, so they are issued for a long time.
    private static final Duration AGENT_LAUFZEIT = Duration.ofDays(10 * 365);
    /**
     * The gRPC server certificate is issued anew by serverZertifikat, so this only bounds how long
     * one issued certificate stays valid.
     */
    private static final Duration SERVER_LAUFZEIT = Duration.ofDays(825);

    /**
     * Source of the random serial numbers in seriennummer.
     */
    private final SecureRandom zufall = new SecureRandom();
    /**
     * Loaded once in the constructor and never replaced; a CA changed on disk takes effect only
     * after a restart.
     */
    private final Stand stand;

    /** Die CA mit Zertifikat (PEM und geparst) und privatem Schlüssel. */
    @Getter
    @RequiredArgsConstructor
    public static final class Stand {
        private final String caCertPem;
        private final X509Certificate caCert;
        private final PrivateKey caKey;
    }

    /** Schlüssel und Zertifikatskette (Server, dann CA) des gRPC-Servers, beides als PEM. */
    public record ServerSchluessel(String kettePem, String schluesselPem) {
    }

    public CaService(KastraProperties props) {
        // Any load or create failure surfaces as IllegalStateException from ladenOderAnlegen, so
        // creating this bean fails.
        this.stand = ladenOderAnlegen(Path.of(props.getPaths().getStateRoot(), "ca"));
    }

    /** Der aktuelle Stand der CA. */
    public Stand current() {
        return stand;
    }

    /** Das CA-Zertifikat als PEM. */
    public String caPem() {
        return stand.getCaCertPem();
    }

    /**
     * SHA-256 über die DER-Bytes des ersten Zertifikats im PEM, als Hex-Paare mit Doppelpunkt
     * (wie {@code openssl x509 -fingerprint -sha256}).
     */
    public static String fingerprint(String pem) {
        try {
            // zertifikat parses only the first certificate of the PEM, and the hash covers its DER
            // encoding, not the PEM text.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(zertifikat(pem).getEncoded());
            // A 32-byte SHA-256 hash gives 32 upper-case hex pairs joined by 31 colons, 95
            // characters in all.
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Fingerabdruck nicht berechenbar", e);
        }
    }

    /**
     * Unterschreibt den CSR eines Agents. Der Antrag muss mit seinem eigenen Schlüssel signiert
     * sein; der Betreff wird durch CN=node-&lt;serverId&gt; ersetzt, daran erkennt der
     * gRPC-Server den Node wieder.
     */
    public String signAgentCsr(String csrPem, long serverId) {
        PKCS10CertificationRequest csr;
        // A null CSR becomes an empty reader; readObject then yields null and the instanceof check
        // below reports the unreadable CSR instead of a NullPointerException.
        try (PEMParser p = new PEMParser(new StringReader(csrPem == null ? "" : csrPem))) {
            Object o = p.readObject();
            // Any PEM of another type, such as a certificate or key, also lands here.
            if (!(o instanceof PKCS10CertificationRequest c)) {
                throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED,
                        "Der Agent hat keinen lesbaren Zertifikatsantrag (CSR) geschickt.");
            }
            csr = c;
            // The signature is checked against the public key inside the CSR itself, which shows
            // only that the sender holds the matching private key; which node it is comes solely
            // from the serverId argument.
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED,
                        "Die Signatur des Zertifikatsantrags stimmt nicht.");
            }
            // Only the public key is taken from the CSR; its subject and any requested extensions
            // are dropped.
            PublicKey schluessel = new JcaPKCS10CertificationRequest(csr).getPublicKey();
            // Agent certificates get client authentication only and no subject alternative names.
            X509Certificate cert = ausstellen(new X500Name("CN=" + NODE_PRAEFIX + serverId), schluessel,
                    AGENT_LAUFZEIT, KeyPurposeId.id_kp_clientAuth, List.of());
            return pem("CERTIFICATE", cert.getEncoded());
        } catch (KastraException e) {
            throw e;
        } catch (Exception e) {
            // Covers parser, verifier and issuing failures, with the original message as detail.
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED,
                    "Der Zertifikatsantrag des Agents ließ sich nicht unterschreiben.").detail(e.getMessage()).cause(e);
        }
    }

    /**
     * Stellt ein frisches Serverzertifikat für den gRPC-Server aus (bei jedem Start neu, der
     * Schlüssel bleibt im Speicher). Namen: die konfigurierten, localhost, 127.0.0.1, ::1 und der
     * Name dieser Maschine.
     */
    public ServerSchluessel serverZertifikat(List<String> zertifikatsnamen) {
        // Insertion order matters: the first entry becomes the CN at the issuing step, and
        // duplicates collapse.
        Set<String> namen = new LinkedHashSet<>();
        for (String n : zertifikatsnamen == null ? List.<String>of() : zertifikatsnamen) {
            // Trimmed and lower-cased, so " Api.Intern " and "api.intern" end up as one entry;
            // null and blank names are skipped.
            if (n != null && !n.isBlank()) namen.add(n.trim().toLowerCase(Locale.ROOT));
        }
        namen.add("localhost");
        namen.add("127.0.0.1");
        namen.add("::1");
        try {
            // getLocalHost can throw UnknownHostException, an IOException; the certificate is then
            // issued without this machine's name.
            namen.add(InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            log.debug("Eigener Hostname nicht ermittelbar: {}", e.getMessage());
        }
        List<GeneralName> san = new ArrayList<>();
        for (String n : namen) {
            // Literal addresses go in as IP entries, everything else as DNS names.
            boolean ip = n.contains(":") || n.matches("[0-9.]+");
            san.add(new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, n));
        }
        try {
            // A new key pair on every call; the private key exists only in the returned PEM and is
            // not written to disk.
            KeyPair paar = neuesPaar();
            // The set always holds at least "localhost", so next() has an element; without
            // configured names the CN is "localhost".
            X509Certificate cert = ausstellen(new X500Name("CN=" + namen.iterator().next()), paar.getPublic(),
                    SERVER_LAUFZEIT, KeyPurposeId.id_kp_serverAuth, san);
            // Server certificate first, then the CA certificate; each PEM block ends with a
            // newline, so the concatenation stays two separate blocks.
            return new ServerSchluessel(pem("CERTIFICATE", cert.getEncoded()) + stand.getCaCertPem(),
                    pem("PRIVATE KEY", paar.getPrivate().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Serverzertifikat für gRPC nicht ausstellbar", e);
        }
    }

    /**
     * Die Server-ID aus einem von dieser CA ausgestellten Agent-Zertifikat (CN=node-&lt;id&gt;),
     * oder null, wenn der Betreff nicht so aussieht.
     */
    public static Long serverIdAus(X509Certificate cert) {
        // Re-encoded as a Bouncy Castle X500Name so the CN attributes can be selected by type.
        X500Name name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        // The first CN with the prefix decides: "node-42" gives 42, "node-abc" gives null, and a
        // CN without the prefix is skipped; no matching CN gives null.
        for (RDN rdn : name.getRDNs(BCStyle.CN)) {
            // In a multi-valued RDN only its first attribute is looked at.
            String cn = IETFUtils.valueToString(rdn.getFirst().getValue());
            if (cn.startsWith(NODE_PRAEFIX)) {
                try {
                    return Long.parseLong(cn.substring(NODE_PRAEFIX.length()));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Das Zertifikat als PEM. */
    public static String pem(X509Certificate cert) {
        try {
            return pem("CERTIFICATE", cert.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ─── intern ────────────────────────────────────────────────────────────────

    private Stand ladenOderAnlegen(Path dir) {
        // Both files must exist; with only one present, a new CA is created and both files are
        // overwritten.
        Path crt = dir.resolve("ca.crt");
        Path key = dir.resolve("ca.key");
        try {
            if (Files.exists(crt) && Files.exists(key)) {
                String certPem = Files.readString(crt);
                X509Certificate cert = zertifikat(certPem);
                // Expects the PKCS#8 DER form that this method writes as "PRIVATE KEY" when
                // creating the CA.
                PrivateKey schluessel = KeyFactory.getInstance("EC")
                        .generatePrivate(new PKCS8EncodedKeySpec(derAus(Files.readString(key))));
                return new Stand(certPem, cert, schluessel);
            }
            Files.createDirectories(dir);
            KeyPair paar = neuesPaar();
            // The creation time in epoch seconds is part of the CA name, so two CAs created at
            // different seconds have different subject names.
            X500Name name = new X500Name("CN=Kastra Agent CA " + Instant.now().getEpochSecond());
            Instant jetzt = Instant.now();
            // notBefore is one hour back so that a peer whose clock lags by up to an hour already
            // accepts the certificate; issuer and subject are the same name.
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, seriennummer(),
                    Date.from(jetzt.minus(Duration.ofHours(1))), Date.from(jetzt.plus(CA_LAUFZEIT)), name, paar.getPublic());
            // Path length 0: the CA may sign end-entity certificates but no intermediate CA below
            // it.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            // The authority key identifier in issued certificates refers to this value.
            b.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(paar.getPublic()));
            X509Certificate cert = signieren(b, paar.getPrivate());
            String certPem = pem("CERTIFICATE", cert.getEncoded());
            // The key is written first and owner-only; the certificate marks a complete CA.
            Files.writeString(key, pem("PRIVATE KEY", paar.getPrivate().getEncoded()));
            try {
                // On file systems without POSIX permissions the key keeps the default permissions.
                Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // not a POSIX file system
            }
            Files.writeString(crt, certPem);
            log.info("Neue Agent-CA angelegt unter {} (Fingerabdruck {})", dir, fingerprint(certPem));
            return new Stand(certPem, cert, paar.getPrivate());
        } catch (Exception e) {
            // Any failure ends startup with the directory named in the message.
            throw new IllegalStateException("Die Agent-CA unter " + dir + " ließ sich nicht laden oder anlegen"
                    + " (kastra.paths.state-root muss beschreibbar sein): " + e.getMessage(), e);
        }
    }

    private X509Certificate ausstellen(X500Name betreff, PublicKey schluessel, Duration laufzeit,
                                       KeyPurposeId zweck, List<GeneralName> san) {
        try {
            Instant jetzt = Instant.now();
            // The issuer name is taken from the loaded CA certificate.
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(stand.getCaCert(), seriennummer(),
                    Date.from(jetzt.minus(Duration.ofHours(1))), Date.from(jetzt.plus(laufzeit)), betreff, schluessel);
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            // Issued certificates are end-entity certificates and cannot act as a CA.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(zweck));
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(stand.getCaCert()));
            b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(schluessel));
            // Agent certificates pass an empty list, so the extension is left out altogether.
            if (!san.isEmpty()) {
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san.toArray(GeneralName[]::new)));
            }
            // Signed with the CA key held in stand, which the constructor must have set before any
            // certificate is issued.
            return signieren(b, stand.getCaKey());
        } catch (Exception e) {
            throw new IllegalStateException("Zertifikat nicht ausstellbar: " + e.getMessage(), e);
        }
    }

    private static X509Certificate signieren(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATUR).build(key);
        return new JcaX509CertificateConverter().getCertificate(b.build(signer));
    }

    private static KeyPair neuesPaar() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // The named curve P-256.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private BigInteger seriennummer() {
        // 127 random bits give a non-negative number below 2^127, which fits the 20-octet limit
        // for X.509 serial numbers.
        return new BigInteger(127, zufall);
    }

    private static X509Certificate zertifikat(String pem) throws GeneralSecurityException {
        // PEM is ASCII text; CertificateFactory reads only the first certificate from the stream.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] derAus(String pem) {
        // Removes the BEGIN and END marker lines and all whitespace, leaving only the base64 body
        // to decode.
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(b64);
    }

    private static String pem(String typ, byte[] der) {
        // Base64 is wrapped at 64 characters with plain newlines, and the block ends with a
        // newline, which the certificate chain built in serverZertifikat relies on.
        return "-----BEGIN " + typ + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + typ + "-----\n";
    }
}
