/*
 * Builds an Apple configuration profile, a property-list XML document that sets up one IMAP
 * mailbox with password authentication but without the password, and a matching file name.
 * mobileconfig normalizes and XML-escapes the address and the server, takes the organization from
 * the part after the '@', and fills a text block through positional format indices. The payload
 * identifier and both UUIDs come from hash, which runs SHA-256 over a purpose tag plus the
 * normalized address. The same address therefore always yields the same identifiers, whatever its
 * casing or surrounding spaces. All members are static, and the class cannot be instantiated.
 */
package com.galrono.kastra.provisioning;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Das <em>.mobileconfig</em> für Mac und iOS.
 *
 * <p>Es richtet das Postfach ein, <strong>ohne das Passwort</strong>: Das Konto wird
 * angelegt, und das Gerät fragt beim Installieren nach dem Passwort.
 *
 * <p>Die Kennungen sind aus der Adresse abgeleitet statt zufällig erzeugt. Dieselbe
 * Adresse ergibt also immer dieselben Kennungen und dieselben UUIDs.
 */
public final class MailProfil {

    /** Das Profil mit den Servereinstellungen für IMAP und Versand. */
    public static String mobileconfig(String adresse, String server) {
        String mail = xml(norm(adresse));
        String srv = xml(norm(server));
        String domain = mail.contains("@") ? mail.substring(mail.indexOf('@') + 1) : mail;

        // %1$s is the address, used as description, user name and display name, and %2$s is the
        // server for both IMAP on 993 and submission on 465 with SSL. %3$s is the domain, %4$s the
        // short identifier, and %5$s and %6$s the account and profile UUIDs. The raw address goes
        // to kennung and uuid because hash normalizes it itself.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                  <key>PayloadContent</key>
                  <array>
                    <dict>
                      <key>EmailAccountDescription</key><string>%1$s</string>
                      <key>EmailAccountType</key><string>EmailTypeIMAP</string>
                      <key>EmailAddress</key><string>%1$s</string>
                      <key>IncomingMailServerAuthentication</key><string>EmailAuthPassword</string>
                      <key>IncomingMailServerHostName</key><string>%2$s</string>
                      <key>IncomingMailServerPortNumber</key><integer>993</integer>
                      <key>IncomingMailServerUseSSL</key><true/>
                      <key>IncomingMailServerUsername</key><string>%1$s</string>
                      <key>OutgoingMailServerAuthentication</key><string>EmailAuthPassword</string>
                      <key>OutgoingMailServerHostName</key><string>%2$s</string>
                      <key>OutgoingMailServerPortNumber</key><integer>465</integer>
                      <key>OutgoingMailServerUseSSL</key><true/>
                      <key>OutgoingMailServerUsername</key><string>%1$s</string>
                      <key>OutgoingPasswordSameAsIncomingPassword</key><true/>
                      <key>PayloadDisplayName</key><string>%1$s</string>
                      <key>PayloadIdentifier</key><string>kastra.mail.%4$s.konto</string>
                      <key>PayloadType</key><string>com.apple.mail.managed</string>
                      <key>PayloadUUID</key><string>%5$s</string>
                      <key>PayloadVersion</key><integer>1</integer>
                    </dict>
                  </array>
                  <key>PayloadDescription</key><string>Richtet das Postfach %1$s ein. Das Passwort fragt das Gerät beim Installieren ab.</string>
                  <key>PayloadDisplayName</key><string>Mail: %1$s</string>
                  <key>PayloadIdentifier</key><string>kastra.mail.%4$s</string>
                  <key>PayloadOrganization</key><string>%3$s</string>
                  <key>PayloadRemovalDisallowed</key><false/>
                  <key>PayloadType</key><string>Configuration</string>
                  <key>PayloadUUID</key><string>%6$s</string>
                  <key>PayloadVersion</key><integer>1</integer>
                </dict>
                </plist>
                """.formatted(mail, srv, domain, kennung(adresse),
                uuid("konto", adresse), uuid("profil", adresse));
    }

    /** Dateiname aus der Adresse; andere Zeichen als a-z, 0-9, @, ., _ und - werden zu _. */
    public static String dateiname(String adresse) {
        return norm(adresse).replaceAll("[^a-z0-9@._-]", "_") + ".mobileconfig";
    }

    /** Kurze, stabile Kennung aus der Adresse. */
    static String kennung(String adresse) {
        // Returns the first 16 hex digits (64 bits) of the digest tagged "kennung". Because its
        // tag differs from the UUID tags, it is independent of both UUIDs.
        return hash("kennung", adresse).substring(0, 16);
    }

    /** Die beiden UUIDs des Profils. Paket und Konto brauchen voneinander verschiedene. */
    static String uuid(String zweck, String adresse) {
        // The different purpose tags ("konto", "profil") give different digests, so the two UUIDs
        // differ for the same address. Only the first 32 of the 64 hex digits are used; digit 12
        // is replaced by 5, digit 16 by 8, and the result is uppercased.
        String h = hash(zweck, adresse);
        // 8-4-4-4-12, das Versionsfeld und das Variantenfeld an ihrem Platz
        return (h.substring(0, 8) + "-" + h.substring(8, 12) + "-5"
                + h.substring(13, 16) + "-8" + h.substring(17, 20) + "-"
                + h.substring(20, 32)).toUpperCase(Locale.ROOT);
    }

    private static String hash(String zweck, String adresse) {
        try {
            // The digest input is "kastra-mail-" + purpose + ":" + the normalized address in
            // UTF-8, so the address's casing and surrounding spaces never change the result.
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("kastra-mail-" + zweck + ":" + norm(adresse))
                            .getBytes(StandardCharsets.UTF_8));
            // The output is 64 lowercase hex characters for the 32 digest bytes, which the fixed
            // substring positions in kennung and uuid rely on.
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 gehört zur JRE
        }
    }

    private static String norm(String s) {
        // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Maskiert die Zeichen, die in XML-Text eine Sonderbedeutung haben. */
    private static String xml(String s) {
        // The & has to be replaced first, because otherwise the & in the entities added afterwards
        // would be escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private MailProfil() {}
}
