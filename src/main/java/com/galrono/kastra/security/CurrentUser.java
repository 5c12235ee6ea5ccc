/*
 * Gives services the signed-in panel user from the Spring Security context: the AppUser row, its
 * id and name, or "system" when no user is signed in (scheduler, agent threads, public calls).
 * The async pools carry the security context over, so this also works on threads a request
 * started.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;

import java.util.Optional;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/** Der angemeldete Benutzer der laufenden Anfrage. */
@Component
public class CurrentUser {

    private final AppUserRepository users;

    public CurrentUser(AppUserRepository users) {
        this.users = users;
    }

    /** Der angemeldete Benutzer, leer ohne Anmeldung. */
    public Optional<AppUser> find() {
        String name = benutzername();
        return name == null ? Optional.empty() : users.findByUsername(name);
    }

    /** Der angemeldete Benutzer, sonst UNAUTHENTICATED. */
    public AppUser require() {
        return find().orElseThrow(() -> KastraException.of(ErrorCode.UNAUTHENTICATED));
    }

    /** Verlangt eine Rolle (ohne Präfix, z. B. "ADMIN"), sonst FORBIDDEN. */
    public void requireRole(String role) {
        if (!require().getRoles().contains(role)) {
            throw KastraException.of(ErrorCode.FORBIDDEN);
        }
    }

    /** Id des angemeldeten Benutzers oder null. */
    public Long userIdOrNull() {
        return find().map(AppUser::getId).orElse(null);
    }

    /** Name des angemeldeten Benutzers oder "system". */
    public String usernameOrSystem() {
        String name = benutzername();
        return name == null ? "system" : name;
    }

    /** Name aus dem Sicherheitskontext; null, wenn niemand angemeldet ist. */
    private static String benutzername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated() || auth instanceof AnonymousAuthenticationToken) {
            return null;
        }
        return auth.getName();
    }
}
