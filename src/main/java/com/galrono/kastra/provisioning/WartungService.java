/*
 * Answers whether a vhost is in maintenance mode and which client addresses are let through
 * anyway. The error codes WARTUNG_AUSNAHME_UNGUELTIG and WARTUNG_ZU_VIELE_AUSNAHMEN name the
 * setting (a switch plus IP/network exceptions), but no table or entity of the schema holds it
 * yet: so no vhost is in maintenance and there are no exceptions. A domain in a domain move is
 * put into maintenance by NodeStateBuilder itself, not here.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Vhost;

import java.util.List;

/**
 * Wartungsmodus einer Domain.
 */
public final class WartungService {

    private WartungService() {
    }

    /** Ist die Domain im Wartungsmodus? Ohne gespeicherte Einstellung nie. */
    public static boolean aktiv(Vhost v) {
        return false;
    }

    /** Die Adressen und Netze, die trotz Wartung durchkommen; ohne gespeicherte Einstellung keine. */
    public static List<String> aktiveAusnahmen(Vhost v) {
        return List.of();
    }
}
