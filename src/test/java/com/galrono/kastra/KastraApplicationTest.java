/*
 * Starts the whole application context against the local PostgreSQL (database kastra_test): Flyway
 * migrates the schema and Hibernate validates every entity against it.
 */
package com.galrono.kastra;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/** Der Kontext startet und das Schema passt zu den Entities. */
// Same context configuration as the other tests, so they share one context (and one gRPC port).
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class KastraApplicationTest {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void kontextStartetMitGeprueftemSchema() {
        // ddl-auto=validate has already checked the entities while the context started.
        Integer fehlgeschlagen = jdbc.queryForObject(
                "SELECT count(*) FROM flyway_schema_history WHERE NOT success", Integer.class);
        assertThat(fehlgeschlagen).isZero();
    }
}
