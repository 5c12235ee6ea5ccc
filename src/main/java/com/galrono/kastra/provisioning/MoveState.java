/*
 * Holder of the types of a subscription move that the domain move shares. Only the DNS change line
 * is in the build; the whole-subscription move itself is not written.
 */
package com.galrono.kastra.provisioning;

/**
 * Zustand eines Subscription-Umzugs; hier nur die geteilten Typen.
 */
public final class MoveState {

    private MoveState() {
    }

    /** Ein umgeschriebener DNS-Eintrag: Zone, ihr Node (oder null) und eine Zeile für das Protokoll. */
    public record RecordChange(Long zoneId, Long zoneServerId, String zoneName, String description) {
    }
}
