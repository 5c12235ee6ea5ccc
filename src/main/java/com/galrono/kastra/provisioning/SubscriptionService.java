/*
 * Loads a subscription for the current caller. requireVisible answers NOT_FOUND for an unknown id
 * and then lets AccessScope refuse subscriptions outside the caller's scope, the same two steps
 * VhostService.requireVisible takes for a vhost. It joins the caller's transaction, so plan and
 * server of the returned entity can still be navigated there.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Zugriff auf Subscriptions mit Sichtprüfung.
 */
@Service
public class SubscriptionService {

    private final SubscriptionRepository subscriptions;
    private final AccessScope scope;

    public SubscriptionService(SubscriptionRepository subscriptions, AccessScope scope) {
        this.subscriptions = subscriptions;
        this.scope = scope;
    }

    /** Die Subscription, sofern es sie gibt und der Aufrufer sie sehen darf. */
    @Transactional(readOnly = true)
    public Subscription requireVisible(long subscriptionId) {
        Subscription sub = subscriptions.findById(subscriptionId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
        scope.require(sub);
        return sub;
    }
}
