/*
 * Holds the settings bound from configuration keys under the prefix kastra, grouped into nested
 * classes for sign-in, sessions, gRPC, paths, ports, DNS, GitHub, load assessment, mail statistics
 * and reports. Lombok generates the getters and setters that Spring Boot's binder uses, and every
 * field carries its default, so a key left out of the configuration keeps the value written here.
 * Apart from the enroll port, which is derived from the gRPC port, the class only stores values
 * and checks none of them.
 */
package com.galrono.kastra.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Kastra-spezifische Konfiguration unter dem Präfix {@code kastra}.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "kastra")
public class KastraProperties {

    /**
     * Each group starts as its own instance, so its getter returns an object filled with defaults
     * even when the configuration has no matching section. Camel-case names bind to dashed keys,
     * for example acmeDns to kastra.acme-dns.
     */
    private Webauthn webauthn = new Webauthn();
    private Session session = new Session();
    private Grpc grpc = new Grpc();
    private Paths paths = new Paths();
    private Ports ports = new Ports();
    private Security security = new Security();
    private Betrieb betrieb = new Betrieb();
    private Dns dns = new Dns();
    private AcmeDns acmeDns = new AcmeDns();
    private Github github = new Github();
    private Auslastung auslastung = new Auslastung();
    private MailStatistik mailStatistik = new MailStatistik();
    private Berichte berichte = new Berichte();

    /**
     * Schalter je Betriebsbereich.
     */
    @Getter
    @Setter
    public static class Betrieb {
        /**
         * All areas default to true, so each one is switched on unless the configuration turns it
         * off.
         */
        private boolean kunden = true;

        private boolean reseller = true;

        private boolean subscriptions = true;

        private boolean nodes = true;
    }

    /**
     * WebAuthn (Passkeys).
     */
    @Getter
    @Setter
    public static class Webauthn {
        private String rpId = "localhost";
        private String rpName = "Kastra";
        /**
         * List.of gives an immutable default that callers cannot add to; a configured list
         * replaces it as a whole.
         */
        private List<String> origins = List.of("https://localhost:8443");
        /**
         * 300 seconds is five minutes.
         */
        private int challengeTtlSeconds = 300;
    }

    /**
     * Sitzung.
     */
    @Getter
    @Setter
    public static class Session {
        /**
         * 480 minutes is eight hours.
         */
        private int ttlMinutes = 480;
        private String secret = "";
    }

    /** gRPC-Server. */
    @Getter
    @Setter
    public static class Grpc {
        private int port = 8444;
        /**
         * Unlike the List.of defaults elsewhere, this starts as a mutable, empty ArrayList.
         */
        private List<String> zertifikatsnamen = new ArrayList<>();

        /** Der Enroll-Port folgt dem gRPC-Port. */
        public int getEnrollPort() {
            // No field backs this value and Lombok adds no setter for it, so it always moves with
            // port: the default 8444 gives 8445.
            return port + 1;
        }
    }

    /**
     * Dateisystem-Pfade.
     */
    @Getter
    @Setter
    public static class Paths {
        private String wwwRoot = "/var/www/kastra";
        private String configRoot = "/etc/kastra";
        private String stateRoot = "/var/lib/kastra";
    }

    /**
     * Portbereiche und feste Ports.
     */
    @Getter
    @Setter
    public static class Ports {
        /**
         * The default ranges follow one another without overlap: node 10000 to 19999, Docker 20000
         * to 29999, FTP passive 30000 to 30999. Nothing here checks that a start lies below its
         * end or that configured ranges stay apart.
         */
        private int apacheBase = 8080;
        private int nodeRangeStart = 10000;
        private int nodeRangeEnd = 19999;
        private int dockerRangeStart = 20000;
        private int dockerRangeEnd = 29999;
        private int ftpPassiveStart = 30000;
        private int ftpPassiveEnd = 30999;
        private int wildflyHttp = 8280;
        private int wildflyManagement = 19990;
        private int wildflyHttps = 8283;
        private int postfach = 8284;
        /**
         * The default reserved list includes 8080, the same value as apacheBase.
         */
        private List<Integer> reserviert = List.of(8080, 8081, 8082);
    }

    /**
     * Anmeldesperre und Schlüssel.
     */
    @Getter
    @Setter
    public static class Security {
        private int maxFailedLogins = 5;
        private int lockoutMinutes = 15;
        private String secretKey = "";
    }

    /** GitHub-Anbindung. */
    @Getter
    @Setter
    public static class Github {
        private String clientId = "";
        private String clientSecret = "";
        private String apiBase = "https://api.github.com";
        private String webBase = "https://github.com";
        private String panelUrl = "";
    }

    @Getter
    @Setter
    public static class Dns {
        private String nsDomain = "";
        private List<String> nameserver = List.of();
        private int nsTtl = 86400;
        private List<String> secondaries = List.of();
        private String pruefResolver = "9.9.9.9";
    }

    @Getter
    @Setter
    public static class AcmeDns {
        private String zone = "";
        private String apiUrl = "";
        private int ttl = 60;
        private int soaMinimum = 60;
        private int werte = 5;
        private int rateProKonto = 30;
        private int rateProAdresse = 60;
    }

    @Getter
    @Setter
    public static class Auslastung {
        private int tage = 30;
        private int aufbewahrungTage = 100;
        /**
         * Each metric has a Beobachten threshold and a higher Eng threshold. The double values are
         * fractions, so 0.60 means 60 percent.
         */
        private double cpuBeobachten = 0.60;
        private double cpuEng = 0.80;
        private double lastBeobachten = 0.70;
        private double lastEng = 1.00;
        private double ramBeobachten = 0.80;
        private double ramEng = 0.90;
        /**
         * The L suffix makes the product long from the first factor: 64 × 1024 × 1024 = 67,108,864
         * bytes, and the Eng value of 256 × 1024 × 1024 is 268,435,456 bytes.
         */
        private long swapBeobachtenBytes = 64L * 1024 * 1024;
        private long swapEngBytes = 256L * 1024 * 1024;
        private double iowaitBeobachten = 0.05;
        private double iowaitEng = 0.10;
        private double stealBeobachten = 0.02;
        private double stealEng = 0.05;
        private double platteBeobachten = 0.75;
        private double platteEng = 0.85;
        private double schieflage = 0.30;
        private int mindestStunden = 24;
    }

    @Getter
    @Setter
    public static class MailStatistik {
        private int aufbewahrungTage = 100;
        private int sendungenTage = 30;
        private int stauAnzahl = 100;
        private int stauAlterStunden = 6;
    }

    @Getter
    @Setter
    public static class Berichte {
        private String zeitzone = "Europe/Berlin";
        private int aufbewahrungTage = 100;
        private String geoQuelle = "";
        private boolean geoAus = false;
    }
}
