/*
 * Holder of the types of a subscription move that the domain move shares. Only the certificate task
 * is in the build; the whole-subscription move itself is not written.
 */
package com.galrono.kastra.provisioning;

import java.util.List;

/**
 * Ausführung eines Subscription-Umzugs; hier nur die geteilten Typen.
 */
public final class MoveExecutor {

    private MoveExecutor() {
    }

    /** Ein Let's-Encrypt-Zertifikat, das auf dem Ziel neu auszustellen ist. */
    public record CertTask(String hostname, List<String> sans) {
    }
}
