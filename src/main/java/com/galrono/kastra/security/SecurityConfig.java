/*
 * Sign-in and access rules of the panel. Panel users log in with a session cookie:
 * POST /api/v1/auth/login (form fields username, password) answers JSON, POST /api/v1/auth/logout
 * ends the session. Authorities are ROLE_<role> from the user's roles, so @PreAuthorize
 * ("hasRole('ADMIN')") works; method security is switched on here. CSRF tokens are off because
 * HerkunftGuard checks the origin of state-changing calls instead. Wrong passwords count against
 * the account and lock it for kastra.security.lockout-minutes after max-failed-logins failures.
 * 401 and 403 answer with the ApiError JSON. When app_user is empty at start, the first
 * administrator "admin" is created with a random password that is logged once.
 */
package com.galrono.kastra.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ApiError;
import com.galrono.kastra.error.CorrelationId;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.util.Hashing;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/** Anmeldung am Panel, Rollen, Methodenschutz und der erste Administrator. */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    static final String LOGIN = "/api/v1/auth/login";
    static final String LOGOUT = "/api/v1/auth/logout";

    /** Ohne Anmeldung erreichbar: ACME-DNS-Protokoll, Git-Webhooks, Postfach-Selbstbedienung, Branding. */
    private static final String[] OEFFENTLICH = {
            "/update", "/register", "/health", "/api/v1/acme-dns/**",
            "/api/v1/git/webhook/**", "/api/v1/postfach/**", "/api/v1/branding/public", "/error"};

    private final AppUserRepository users;
    private final KastraProperties props;
    private final ObjectMapper json;
    private final PanelBan panelBan;

    public SecurityConfig(AppUserRepository users, KastraProperties props, ObjectMapper json, PanelBan panelBan) {
        this.users = users;
        this.props = props;
        this.json = json;
        this.panelBan = panelBan;
    }

    @Bean
    static PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /** Lädt den Benutzer mit seinen Rollen als ROLE_-Rechte; ein gesperrtes Konto meldet sich als gesperrt. */
    @Bean
    UserDetailsService userDetailsService() {
        return name -> users.findByUsername(name)
                .map(u -> User.withUsername(u.getUsername())
                        .password(u.getPasswordHash() == null ? "" : u.getPasswordHash())
                        .authorities(u.getRoles().stream().map(r -> "ROLE_" + r).toArray(String[]::new))
                        .accountLocked(gesperrt(u))
                        .build())
                .orElseThrow(() -> new UsernameNotFoundException(name));
    }

    @Bean
    SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(c -> c.disable())
                .requestCache(c -> c.disable())
                .authorizeHttpRequests(a -> a
                        .requestMatchers(OEFFENTLICH).permitAll()
                        .requestMatchers(HttpMethod.POST, LOGIN).permitAll()
                        .anyRequest().authenticated())
                .formLogin(f -> f
                        // The same URL as page keeps Spring's generated HTML login page away.
                        .loginPage(LOGIN)
                        .loginProcessingUrl(LOGIN)
                        .usernameParameter("username")
                        .passwordParameter("password")
                        .successHandler(this::angemeldet)
                        .failureHandler(this::abgewiesen))
                .logout(l -> l
                        .logoutRequestMatcher(PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, LOGOUT))
                        .deleteCookies("JSESSIONID")
                        .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler(HttpStatus.NO_CONTENT)))
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, res, ex) -> fehler(res, 401, ErrorCode.UNAUTHENTICATED,
                                "Melde dich erneut an."))
                        .accessDeniedHandler((req, res, ex) -> fehler(res, 403, ErrorCode.FORBIDDEN,
                                "Wende dich an einen Administrator, wenn du die Berechtigung benötigst.")));
        return http.build();
    }

    /** Legt beim ersten Start ohne Benutzer den Administrator "admin" an und protokolliert sein Passwort einmal. */
    @Bean
    ApplicationRunner ersterAdministrator(PasswordEncoder encoder) {
        return args -> {
            if (users.count() > 0) {
                return;
            }
            String passwort = Hashing.randomToken(12);
            AppUser admin = new AppUser();
            admin.setUsername("admin");
            admin.setDisplayName("Administrator");
            admin.setPasswordHash(encoder.encode(passwort));
            admin.getRoles().add("ADMIN");
            users.save(admin);
            log.warn("Erster Administrator angelegt: admin / {}", passwort);
        };
    }

    /** Erfolgreiche Anmeldung: Zähler zurücksetzen, Sitzungsdauer setzen, Benutzer als JSON. */
    private void angemeldet(HttpServletRequest req, HttpServletResponse res, Authentication auth) throws IOException {
        Optional<AppUser> user = users.findByUsername(auth.getName());
        user.filter(u -> u.getFailedLogins() != 0 || u.getLockedUntil() != null).ifPresent(u -> {
            u.setFailedLogins(0);
            u.setLockedUntil(null);
            users.save(u);
        });
        req.getSession().setMaxInactiveInterval(props.getSession().getTtlMinutes() * 60);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", user.map(AppUser::getId).orElse(null));
        m.put("username", auth.getName());
        m.put("displayName", user.map(AppUser::getDisplayName).orElse(null));
        m.put("roles", auth.getAuthorities().stream().map(GrantedAuthority::getAuthority)
                .map(a -> a.substring("ROLE_".length())).toList());
        res.setStatus(200);
        res.setContentType(MediaType.APPLICATION_JSON_VALUE);
        res.setCharacterEncoding("UTF-8");
        json.writeValue(res.getOutputStream(), m);
    }

    /** Gescheiterte Anmeldung: falsches Passwort zählt gegen das Konto; 401 LOGIN_FAILED oder 423 ACCOUNT_LOCKED. */
    private void abgewiesen(HttpServletRequest req, HttpServletResponse res, AuthenticationException ex)
            throws IOException {
        String username = req.getParameter("username");
        boolean gesperrt = ex instanceof LockedException;
        if (ex instanceof BadCredentialsException && username != null) {
            gesperrt = fehlschlagZaehlen(username);
        }
        fehlversuchMelden(req, username);
        if (gesperrt) {
            fehler(res, 423, ErrorCode.ACCOUNT_LOCKED,
                    "Versuche es in " + props.getSecurity().getLockoutMinutes() + " Minuten erneut.");
        } else {
            fehler(res, 401, ErrorCode.LOGIN_FAILED, "Prüfe Benutzername und Passwort.");
        }
    }

    /** Zählt einen Fehlversuch am Konto; true, wenn es damit gesperrt wurde. */
    private boolean fehlschlagZaehlen(String username) {
        return users.findByUsername(username).map(u -> {
            // After a lock has run out the count starts again.
            if (u.getLockedUntil() != null && !gesperrt(u)) {
                u.setFailedLogins(0);
                u.setLockedUntil(null);
            }
            u.setFailedLogins(u.getFailedLogins() + 1);
            boolean sperren = u.getFailedLogins() >= props.getSecurity().getMaxFailedLogins();
            if (sperren) {
                u.setLockedUntil(Instant.now().plus(Duration.ofMinutes(props.getSecurity().getLockoutMinutes())));
            }
            users.save(u);
            return sperren;
        }).orElse(false);
    }

    /**
     * Die eine Stelle für jeden gescheiterten Anmeldeversuch. Sie ruft
     * {@code PanelBan.fehlversuch(request, username)}, das die Adresse nach wiederholten Fehlern sperrt.
     */
    private void fehlversuchMelden(HttpServletRequest request, String username) {
        panelBan.fehlversuch(request, username);
    }

    private static boolean gesperrt(AppUser u) {
        return u.getLockedUntil() != null && u.getLockedUntil().isAfter(Instant.now());
    }

    /** Schreibt eine ApiError-Antwort. */
    private void fehler(HttpServletResponse res, int status, ErrorCode code, String hinweis) throws IOException {
        res.setStatus(status);
        res.setContentType(MediaType.APPLICATION_JSON_VALUE);
        res.setCharacterEncoding("UTF-8");
        json.writeValue(res.getOutputStream(), new ApiError(code.name(), code.defaultMessage(), hinweis, null,
                CorrelationId.current(), Instant.now(), null, null, null));
    }
}
