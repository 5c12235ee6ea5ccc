/*
 * Works out the www name a vhost carries along: "www." plus the hostname, for a top-level vhost
 * (no parent) with wwwAlias set whose hostname does not already start with "www.". A subdomain's
 * flag has no effect, which is why a domain taken out of its parent loses the flag
 * (DomainMoveState). fuerAlle does the same for a whole node without queries, weitereNamen lists
 * the names a certificate needs besides the hostname (the www name, then the vhost's aliases),
 * and istVergeben tells whether a hostname is already taken as another vhost's www name.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.VhostRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der mitgeführte www-Name einer Domain.
 */
@Service
public class WwwName {

    private static final String WWW = "www.";

    private final VhostRepository vhosts;
    private final JdbcTemplate jdbc;

    public WwwName(VhostRepository vhosts, JdbcTemplate jdbc) {
        this.vhosts = vhosts;
        this.jdbc = jdbc;
    }

    /** Der www-Name der Domain, oder null, wenn sie keinen mitführt. */
    public String fuer(Vhost v) {
        String host = v.getHostname();
        if (!v.isWwwAlias() || v.getParent() != null || host == null || host.isBlank()) {
            return null;
        }
        String name = host.trim().toLowerCase(Locale.ROOT);
        // A hostname that already is a www name gets no second www.
        return name.startsWith(WWW) ? null : WWW + name;
    }

    /** Die www-Namen aller übergebenen Domains nach Vhost-Id; Domains ohne fehlen. */
    public Map<Long, String> fuerAlle(List<Vhost> vhosts) {
        Map<Long, String> out = new HashMap<>();
        for (Vhost v : vhosts) {
            String name = fuer(v);
            if (name != null) out.put(v.getId(), name);
        }
        return out;
    }

    /**
     * Die Namen eines Zertifikats neben dem Hostnamen: zuerst der www-Name, dann die Aliase.
     */
    @Transactional(readOnly = true)
    public List<String> weitereNamen(Vhost v) {
        String host = v.getHostname() == null ? "" : v.getHostname().trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        String www = fuer(v);
        if (www != null) out.add(www);
        if (v.getId() != null) {
            for (String alias : jdbc.queryForList(
                    "SELECT name FROM vhost_alias WHERE vhost_id = ? ORDER BY id", String.class, v.getId())) {
                String name = alias == null ? "" : alias.trim().toLowerCase(Locale.ROOT);
                // The hostname travels separately, so it never appears among the further names.
                if (!name.isEmpty() && !name.equals(host) && !out.contains(name)) out.add(name);
            }
        }
        return out;
    }

    /** Wird der Name schon als www-Name einer anderen Domain mitgeführt? */
    @Transactional(readOnly = true)
    public boolean istVergeben(String hostname) {
        if (hostname == null) return false;
        String name = hostname.trim().toLowerCase(Locale.ROOT);
        if (!name.startsWith(WWW) || name.length() == WWW.length()) return false;
        return vhosts.findByHostname(name.substring(WWW.length()))
                .map(v -> name.equals(fuer(v)))
                .orElse(false);
    }
}
