/*
 * Delivers alerts and plain mails, either as a JSON POST to a webhook URL or as SMTP mail built
 * from stored settings. The public entry points `senden`, `mail` and `mailMitHtml` each wrap a
 * delivery in the same retry loop: any exception leads to a pause and a new attempt, and after the
 * third failure the last exception is rethrown. Webhook calls go through `webhook`, with `hmac`
 * and `lesen`. Every mail path ends in the four-argument `smtp`, which reads host, port,
 * credentials and sender from the `SettingRepository` on every call.
 */
package com.galrono.kastra.alert;

import com.galrono.kastra.domain.AlertChannel;
import com.galrono.kastra.repo.SettingRepository;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/** Schickt eine Meldung über einen Alert-Kanal. {@code email} geht über SMTP (Daten aus den Einstellungen);
 *  {@code webhook} ist ein HTTP-POST mit JSON-Rumpf, dazu optional eine HMAC-Signatur über den Rumpf. Scheitert der
 *  Versand, wird nach kurzer Pause erneut versucht — drei Versuche, erst dann zählt der Versand als endgültig
 *  gescheitert. */
@Component
public class AlertSender {
    /**
     * Counts total attempts, not retries, so there are at most two pauses.
     */
    private static final int VERSUCHE = 3;
    /**
     * Applies to the HTTP connect and read timeouts and to the SMTP connect, read and write
     * timeouts alike.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Queried on every SMTP send, never cached in this class.
     */
    private final SettingRepository settings;

    public AlertSender(SettingRepository settings) { this.settings = settings; }

    /** Alarmiert über {@code channel}. Gibt die Antwort des Webhooks bzw. eine kurze Auslieferungsnotiz zurück;
     *  scheitert der Versand, ist es eine {@link Exception}. Bis zu drei Versuche mit wachsender Pause. */
    public String senden(AlertChannel channel, AlertText.Nachricht nachricht, String rumpf) throws Exception {
        Exception letzte = null;
        // Any channel kind other than exactly "webhook", including null, is sent as mail. With
        // three failures the pauses are 1000·1·1 = 1000 ms and 1000·2·2 = 4000 ms, and there is no
        // pause after the third attempt. An interrupt during `Thread.sleep` propagates and ends
        // the loop early.
        for (int versuch = 1; versuch <= VERSUCHE; versuch++) {
            try {
                return "webhook".equals(channel.getKind())
                        ? webhook(channel, rumpf)
                        : email(channel, nachricht);
            } catch (Exception e) {
                letzte = e;
                if (versuch < VERSUCHE) Thread.sleep(1000L * versuch * versuch);  // 1 s, dann 4 s
            }
        }
        // `letzte` is non-null here because the loop runs at least once and only leaves without
        // returning through caught exceptions.
        throw letzte;
    }

    /** JSON-POST an die Ziel-URL, optional mit {@code X-Kastra-Signature: sha256=<hex(HMAC(secret, body))>} — ein
     *  Empfänger prüft damit, dass der Rumpf von Kastra kommt und unterwegs nicht verändert wurde. */
    private String webhook(AlertChannel channel, String rumpf) throws IOException {
        // The target must be an absolute URL; a malformed one throws inside the retry loop of
        // `senden` and is tried again.
        HttpURLConnection con = (HttpURLConnection) URI.create(channel.getTarget()).toURL().openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("User-Agent", "kastra");
        // With a null or blank secret, neither the timestamp nor any signature header is sent.
        if (channel.getSecret() != null && !channel.getSecret().isBlank()) {
            // Seconds since the epoch; the V2 signature covers the string "<timestamp>.<body>", so
            // the receiver needs this header to recompute it.
            String zeitstempel = String.valueOf(Instant.now().getEpochSecond());
            con.setRequestProperty("X-Kastra-Timestamp", zeitstempel);
            con.setRequestProperty("X-Kastra-Signature", "sha256=" + hmac(channel.getSecret(), rumpf));
            con.setRequestProperty("X-Kastra-Signature-V2", "sha256="
                    + hmac(channel.getSecret(), zeitstempel + "." + rumpf));                            // Zeitstempel gegen Wiedereinspielen
        }
        // The body bytes must be the exact UTF-8 bytes that were signed, otherwise a receiver's
        // HMAC check fails.
        try (OutputStream out = con.getOutputStream()) {
            out.write(rumpf.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();                     // 2xx = zugestellt
        String antwort = lesen(con);
        // A non-2xx status becomes an `IOException` carrying the server's text, which `senden`
        // treats like any other failure and retries.
        if (code >= 200 && code < 300) return antwort;
        throw new IOException("HTTP " + code + ": " + antwort);
    }

    /** Liest die Rückmeldung des Servers vollständig; ohne Inhalt oder bei einem Lesefehler ein leerer Text. */
    private static String lesen(HttpURLConnection con) {
        // For status 400 and above the body comes from the error stream, which may be null;
        // 1xx–3xx responses read the normal input stream.
        try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the SHA-256 MAC as 64 lowercase hex characters, since `HexFormat.of()` formats
     * lowercase.
     */
    private static String hmac(String secret, String rumpf) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private String email(AlertChannel channel, AlertText.Nachricht nachricht) throws Exception {
        // `InternetAddress.parse` accepts a comma-separated list, so one channel target can name
        // several recipients; a parse error is thrown inside `senden`'s loop and retried.
        return smtp(InternetAddress.parse(channel.getTarget()), nachricht.betreff(), nachricht.text());
    }

    /** Schickt eine Mail direkt, ohne Alert-Kanal. Selbe Einstellungen (SMTP), selbe Wiederholungen wie
     *  {@link #senden}. */
    public String mail(String an, String betreff, String text) throws Exception {
        // The strict address check runs before the loop, so an invalid address fails at once with
        // no retries or pauses.
        InternetAddress[] empfaenger = {new InternetAddress(an, true)};
        Exception letzte = null;
        for (int versuch = 1; versuch <= VERSUCHE; versuch++) {
            try {
                return smtp(empfaenger, betreff, text);
            } catch (Exception e) {
                letzte = e;
                if (versuch < VERSUCHE) Thread.sleep(1000L * versuch * versuch);
            }
        }
        throw letzte;
    }

    /** Wie {@link #mail}, aber mit HTML-Fassung: der Empfänger sieht das Layout, ein Klartext-Client den
     *  {@code text}-Teil. Mehrere {@code an} stehen gemeinsam im An-Feld. */
    public String mailMitHtml(List<String> an, String betreff, String text, String html) throws Exception {
        InternetAddress[] empfaenger = new InternetAddress[an.size()];
        // Every address is parsed strictly up front; one bad entry aborts the whole call before
        // any send attempt.
        for (int i = 0; i < an.size(); i++) empfaenger[i] = new InternetAddress(an.get(i), true);
        Exception letzte = null;
        for (int versuch = 1; versuch <= VERSUCHE; versuch++) {
            try {
                return smtp(empfaenger, betreff, text, html);
            } catch (Exception e) {
                letzte = e;
                if (versuch < VERSUCHE) Thread.sleep(1000L * versuch * versuch);
            }
        }
        throw letzte;
    }

    private String smtp(InternetAddress[] an, String betreff, String text) throws Exception {
        return smtp(an, betreff, text, null);
    }

    /** Ohne {@code html} nur Klartext, sonst multipart/alternative aus Klartext und HTML. */
    private String smtp(InternetAddress[] an, String betreff, String text, String html) throws Exception {
        // A missing setting falls back to the given default, e.g. with nothing stored the mail
        // goes to localhost:25 without authentication.
        String host = wert("alert.smtp.host", "localhost");
        int port = zahl("alert.smtp.port", 25);
        String user = wert("alert.smtp.user", "");
        String pass = wert("alert.smtp.password", "");
        // `parseBoolean` yields true only for "true" in any letter case; any other stored text
        // disables STARTTLS.
        boolean starttls = Boolean.parseBoolean(wert("alert.smtp.starttls", "false"));
        String from = wert("alert.from", "kastra@localhost");

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.starttls.enable", String.valueOf(starttls));
        // Authentication depends only on a non-blank user; an empty password is still passed on.
        boolean auth = !user.isBlank();
        props.put("mail.smtp.auth", String.valueOf(auth));
        Session session = auth
                ? Session.getInstance(props, new Authenticator() {
                    @Override protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pass);
                    }
                })
                : Session.getInstance(props);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, an);
        msg.setSubject(betreff, "UTF-8");
        if (html == null) {
            msg.setText(text, "UTF-8");
        } else {
            // The plain part is added first and the HTML part last, because multipart/alternative
            // lists parts in increasing preference and clients show the last one they can render.
            MimeMultipart teile = new MimeMultipart("alternative");
            MimeBodyPart klar = new MimeBodyPart();
            klar.setText(text, "UTF-8");
            MimeBodyPart reich = new MimeBodyPart();
            reich.setContent(html, "text/html; charset=UTF-8");
            teile.addBodyPart(klar);
            teile.addBodyPart(reich);
            msg.setContent(teile);
        }
        Transport.send(msg);
        return "an " + InternetAddress.toString(an) + " über " + host + ":" + port;
    }

    private String wert(String key, String fallback) {
        return settings.findById(key).map(s -> s.getValue()).orElse(fallback);
    }

    private int zahl(String key, int fallback) {
        // The stored value is trimmed, so " 587 " gives 587; non-numeric text such as "abc"
        // returns the fallback.
        try { return Integer.parseInt(wert(key, String.valueOf(fallback)).trim()); }
        catch (NumberFormatException e) { return fallback; }
    }
}
