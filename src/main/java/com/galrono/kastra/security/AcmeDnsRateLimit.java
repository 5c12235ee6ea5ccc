/*
 * Per-minute limits for the public ACME-DNS update endpoint: updates per delegation account
 * (kastra.acme-dns.rate-pro-konto) and rejected calls per sender network
 * (kastra.acme-dns.rate-pro-adresse). Counters live in memory (Minutenzaehler) and start at zero
 * every minute.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;

import org.springframework.stereotype.Component;

/** Tempogrenzen der ACME-DNS-Schnittstelle je Konto und je Absendernetz. */
@Component
public class AcmeDnsRateLimit {

    private final KastraProperties props;
    private final Minutenzaehler konten = new Minutenzaehler(10_000);
    private final Minutenzaehler adressen = new Minutenzaehler(10_000);

    public AcmeDnsRateLimit(KastraProperties props) {
        this.props = props;
    }

    /** Zählt eine Aktualisierung des Kontos; false, wenn es in dieser Minute zu viele waren. */
    public boolean erlaubtFuerKonto(Long kontoId) {
        // A full table admits known accounts only; a flood of new keys cannot lift the limit.
        return konten.erlaubt(String.valueOf(kontoId), props.getAcmeDns().getRateProKonto(), false);
    }

    /** Zählt eine Abweisung für das Netz der Adresse; false, wenn es in dieser Minute zu viele waren. */
    public boolean erlaubtFuerAdresse(String adresse) {
        return adressen.erlaubt(Minutenzaehler.netz(adresse), props.getAcmeDns().getRateProAdresse(), false);
    }
}
