/*
 * Stand-in for the Kastra node agent: PEM and fingerprint helpers. Fingerprints are SHA-256 over the
 * certificate's DER bytes as colon-separated hex pairs, the form the panel shows; comparisons
 * ignore colons and case.
 */
package com.galrono.kastra.agentstub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

/** PEM lesen und schreiben, Fingerabdrücke. */
final class Pem {

    private Pem() {
    }

    static String pem(String typ, byte[] der) {
        return "-----BEGIN " + typ + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + typ + "-----\n";
    }

    static byte[] der(String pem) {
        return Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    static X509Certificate zertifikat(String pem) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    static PrivateKey schluessel(String pem, String algorithmus) throws GeneralSecurityException {
        return KeyFactory.getInstance(algorithmus).generatePrivate(new PKCS8EncodedKeySpec(der(pem)));
    }

    static String fingerprint(X509Certificate cert) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(hash);
    }

    static boolean gleich(String fp1, String fp2) {
        return norm(fp1).equals(norm(fp2));
    }

    private static String norm(String fp) {
        return fp.replace(":", "").trim().toLowerCase(Locale.ROOT);
    }
}
