/*
 * Decides what the signed-in user may see. Admins see everything; a reseller sees the customers
 * whose reseller is that user (and everything below them); any other user sees the customer their
 * account is linked to. Rows without a customer (a null subscription, customer or vhost) are for
 * admins only. Repositories take the same rule as a Sicht record in their findSichtbar queries.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.Optional;

import org.springframework.stereotype.Component;

/** Sichtbarkeit von Kunden, Subscriptions und Domains für den angemeldeten Benutzer. */
@Component
public class AccessScope {

    /**
     * Sicht eines Benutzers: alles ({@code admin}), die Kunden eines Resellers ({@code resellerId}) oder
     * ein Kunde ({@code customerId}). Ohne beides sieht ein Nicht-Admin nichts.
     */
    public record Sicht(boolean admin, Long resellerId, Long customerId) {}

    private final CurrentUser currentUser;

    public AccessScope(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    /** Die Sicht des angemeldeten Benutzers; ohne Anmeldung sieht man nichts. */
    public Sicht sicht() {
        return currentUser.find().map(AccessScope::sichtVon).orElse(new Sicht(false, null, null));
    }

    /** Sieht der Benutzer alles? */
    public boolean seesEverything() {
        return sicht().admin();
    }

    /** Die eigene Id, wenn der Benutzer Reseller ist. */
    public Optional<Long> resellerId() {
        return Optional.ofNullable(sicht().resellerId());
    }

    public boolean maySee(Customer customer) {
        return sieht(sicht(), customer);
    }

    public boolean maySee(Subscription subscription) {
        // A missing subscription, like one without a customer, is the admins' alone.
        return sieht(sicht(), subscription == null ? null : subscription.getCustomer());
    }

    public boolean maySee(Vhost vhost) {
        return maySee(vhost == null ? null : vhost.getSubscription());
    }

    /** Sähe {@code user} (nicht der Aufrufer) diesen Kunden? */
    public boolean maySee(AppUser user, Customer customer) {
        return user != null && sieht(sichtVon(user), customer);
    }

    public void require(Customer customer) {
        if (!maySee(customer)) throw verboten();
    }

    public void require(Subscription subscription) {
        if (!maySee(subscription)) throw verboten();
    }

    public void require(Vhost vhost) {
        if (!maySee(vhost)) throw verboten();
    }

    /** Rollen wie in BerichtRechnung.sicht: ADMIN vor RESELLER vor der Kundenbindung. */
    private static Sicht sichtVon(AppUser user) {
        if (user.getRoles().contains("ADMIN")) {
            return new Sicht(true, null, null);
        }
        if (user.getRoles().contains("RESELLER")) {
            return new Sicht(false, user.getId(), null);
        }
        return new Sicht(false, null, user.getCustomer() == null ? null : user.getCustomer().getId());
    }

    private static boolean sieht(Sicht sicht, Customer customer) {
        if (sicht.admin()) {
            return true;
        }
        if (customer == null) {
            return false;
        }
        if (sicht.resellerId() != null && customer.getResellerUser() != null
                && sicht.resellerId().equals(customer.getResellerUser().getId())) {
            return true;
        }
        return sicht.customerId() != null && sicht.customerId().equals(customer.getId());
    }

    private static KastraException verboten() {
        return KastraException.of(ErrorCode.FORBIDDEN);
    }
}
