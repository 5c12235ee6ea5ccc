/*
 * The operating switches of this installation (kunden, reseller, subscriptions, nodes) from
 * kastra.betrieb.*, all on by default. require refuses an action in a switched-off area with
 * FEATURE_DISABLED; beschreiben lists the switches for the UI (GET /api/v1/betrieb).
 */
package com.galrono.kastra.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

/** Betriebsbereiche und ihre Schalter. */
@Component
public class Betrieb {

    private final KastraProperties props;

    public Betrieb(KastraProperties props) {
        this.props = props;
    }

    /** Wirft {@code FEATURE_DISABLED}, wenn der Bereich abgeschaltet ist. */
    public void require(String bereich) {
        if (Boolean.FALSE.equals(beschreiben().get(bereich))) {
            throw KastraException.of(ErrorCode.FEATURE_DISABLED)
                    .detail("Bereich: " + bereich);
        }
    }

    /** Die Schalter je Bereich. */
    public Map<String, Object> beschreiben() {
        KastraProperties.Betrieb b = props.getBetrieb();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kunden", b.isKunden());
        m.put("reseller", b.isReseller());
        m.put("subscriptions", b.isSubscriptions());
        m.put("nodes", b.isNodes());
        return m;
    }
}
