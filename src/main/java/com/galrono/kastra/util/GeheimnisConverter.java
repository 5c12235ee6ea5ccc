/*
 * JPA converter that keeps secrets (TOTP secrets, WireGuard configs) encrypted at rest with
 * AES-256-GCM. The key is the SHA-256 of kastra.security.secret-key when that is set; otherwise a
 * random key kept in the file geheimnis.key under kastra.paths.state-root, written on first use.
 * A stored value reads "v1:" plus Base64 of IV and ciphertext; null stays null. Hibernate gets the
 * instance from Spring, which passes in KastraProperties.
 */
package com.galrono.kastra.util;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

/** Verschlüsselt Geheimnisse in der Datenbank (AES-GCM). */
@Converter
public class GeheimnisConverter implements AttributeConverter<String, String> {

    private static final String PRAEFIX = "v1:";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String SCHLUESSELDATEI = "geheimnis.key";
    private static final SecureRandom ZUFALL = new SecureRandom();

    private final KastraProperties props;
    private volatile SecretKeySpec schluessel;

    public GeheimnisConverter(KastraProperties props) {
        this.props = props;
    }

    @Override
    public String convertToDatabaseColumn(String klartext) {
        if (klartext == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            ZUFALL.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, schluessel(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] geheim = c.doFinal(klartext.getBytes(StandardCharsets.UTF_8));
            byte[] alles = new byte[iv.length + geheim.length];
            System.arraycopy(iv, 0, alles, 0, iv.length);
            System.arraycopy(geheim, 0, alles, iv.length, geheim.length);
            return PRAEFIX + Base64.getEncoder().encodeToString(alles);
        } catch (GeneralSecurityException e) {
            throw KastraException.of(ErrorCode.SECRET_ENCRYPT_FAILED).detail(e.toString()).cause(e);
        }
    }

    @Override
    public String convertToEntityAttribute(String gespeichert) {
        if (gespeichert == null) {
            return null;
        }
        if (!gespeichert.startsWith(PRAEFIX)) {
            throw KastraException.of(ErrorCode.SECRET_DECRYPT_FAILED).detail("Unbekanntes Format");
        }
        try {
            byte[] alles = Base64.getDecoder().decode(gespeichert.substring(PRAEFIX.length()));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, schluessel(), new GCMParameterSpec(TAG_BITS, alles, 0, IV_BYTES));
            return new String(c.doFinal(alles, IV_BYTES, alles.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A wrong key fails the GCM tag check and lands here as well.
            throw KastraException.of(ErrorCode.SECRET_DECRYPT_FAILED).detail(e.toString()).cause(e);
        }
    }

    /** Der Schlüssel, beim ersten Bedarf geladen und danach behalten. */
    private SecretKeySpec schluessel() {
        SecretKeySpec k = schluessel;
        if (k == null) {
            synchronized (this) {
                if (schluessel == null) {
                    schluessel = new SecretKeySpec(schluesselBytes(), "AES");
                }
                k = schluessel;
            }
        }
        return k;
    }

    private byte[] schluesselBytes() {
        String konfiguriert = props.getSecurity().getSecretKey();
        try {
            if (konfiguriert != null && !konfiguriert.isBlank()) {
                return MessageDigest.getInstance("SHA-256").digest(konfiguriert.getBytes(StandardCharsets.UTF_8));
            }
            return ausDatei(Path.of(props.getPaths().getStateRoot(), SCHLUESSELDATEI));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw KastraException.of(ErrorCode.SECRET_KEY_MISSING)
                    .hint("Setze kastra.security.secret-key oder sorge dafür, dass "
                            + props.getPaths().getStateRoot() + " beschreibbar ist.")
                    .detail(e.toString()).cause(e);
        }
    }

    /** Liest die Schlüsseldatei; fehlt sie, wird sie mit einem neuen Zufallsschlüssel angelegt. */
    private static byte[] ausDatei(Path datei) throws IOException {
        if (!Files.exists(datei)) {
            byte[] neu = new byte[32];
            ZUFALL.nextBytes(neu);
            Files.createDirectories(datei.getParent());
            // CREATE_NEW: if another instance wrote the file meanwhile, its key wins below.
            try {
                Files.writeString(datei, Base64.getEncoder().encodeToString(neu), StandardOpenOption.CREATE_NEW);
                Files.setPosixFilePermissions(datei, PosixFilePermissions.fromString("rw-------"));
            } catch (java.nio.file.FileAlreadyExistsException ignored) {
                // The other writer's key is read below.
            }
        }
        byte[] k = Base64.getDecoder().decode(Files.readString(datei).trim());
        if (k.length != 32) {
            throw new IOException("Die Schlüsseldatei " + datei + " enthält keinen 256-Bit-Schlüssel.");
        }
        return k;
    }
}
