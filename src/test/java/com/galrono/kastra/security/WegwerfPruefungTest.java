package com.galrono.kastra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.bericht.SicherheitEreignisse;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class WegwerfPruefungTest {
    @Autowired AuditService audit;
    @Autowired AlertService alerts;
    @Autowired SicherheitEreignisse sicherheit;
    @Autowired AccessScope scope;
    @Autowired CurrentUser cu;
    @Autowired JdbcTemplate jdbc;

    @Test
    void alles() throws Exception {
        audit.record(null, cu.usernameOrSystem(), "WEGWERF", "server", "-", "OK", "x");
        System.out.println("AUDIT " + jdbc.queryForList("select username, action, correlation_id, source_ip from audit_log where action='WEGWERF' order by id desc limit 1"));
        String key = "NODE_OFFLINE:" + System.nanoTime();
        assertThat(alerts.istOffen(key)).isFalse();
        alerts.entwarnung("NODE_OFFLINE", key, "nichts");
        alerts.alarm("NODE_OFFLINE", "critical", key, "Node weg", "d");
        assertThat(alerts.istOffen(key)).isTrue();
        Thread.sleep(50);
        alerts.entwarnung("NODE_OFFLINE", key, "Node wieder da");
        assertThat(alerts.istOffen(key)).isFalse();
        System.out.println("ALERT " + jdbc.queryForList("select kind, severity, resolved, subject from alert_event where alert_key=? order by id", key));
        sicherheit.panelVersuch("203.0.113.7", "admin");
        sicherheit.panelGesperrt("2001:db8::5", 30);
        jdbc.update("insert into mail_domain (name, subscription_id) select 'b.de', null where false");
        Long sid = jdbc.queryForObject("insert into server (hostname) values ('wegwerf-' || nextval('server_id_seq')) returning id", Long.class);
        sicherheit.eintragen(sid, List.of(new SicherheitEreignisse.Ereignis(Instant.now(), "mail", "anmeldung", "mail/imap",
                "198.51.100.9", "", "postfach", "a@b.de", 3, "gezaehlt", null, "zeile")));
        System.out.println("SICH " + jdbc.queryForList("select stunde, server_id, host(adresse), land, netz, ziel_art, ziel, anzahl, massnahme, sperrdauer_min from sicherheit_ereignis order by id desc limit 3"));
        System.out.println("SICHT " + scope.sicht() + " " + scope.seesEverything() + " " + scope.maySee((com.galrono.kastra.domain.Subscription) null));
    }
}
