-- Gruppe C: Fremdschluessel der Tabellen aus V1_3__tabellen_c.sql.
-- CASCADE, wo die Zeile ohne den Eltern-Datensatz nichts bedeutet; SET NULL, wo der Verlauf
-- bleiben soll (Suchlaeufe, Funde, Probelaeufe, Mail-Umzuege). mail_statistik, mail_sendung und
-- mail_bewertung haben bewusst keinen Schluessel auf mail_domain: ihre Zeilen behalten die Id
-- einer geloeschten oder umgezogenen Domain.

ALTER TABLE server_role ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE mailbox ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE CASCADE;

ALTER TABLE mail_move ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE SET NULL;
ALTER TABLE mail_move ADD FOREIGN KEY (source_server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE mail_move ADD FOREIGN KEY (target_server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE mail_move ADD FOREIGN KEY (job_id) REFERENCES job(id) ON DELETE SET NULL;
ALTER TABLE mail_move ADD FOREIGN KEY (created_by) REFERENCES app_user(id) ON DELETE SET NULL;

ALTER TABLE mail_statistik ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE mail_sendung ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE mail_bewertung ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE mail_statistik_stand ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE postfach_app_passwort ADD FOREIGN KEY (mailbox_id) REFERENCES mailbox(id) ON DELETE CASCADE;
ALTER TABLE postfach_code ADD FOREIGN KEY (mailbox_id) REFERENCES mailbox(id) ON DELETE CASCADE;
ALTER TABLE postfach_schluessel ADD FOREIGN KEY (mailbox_id) REFERENCES mailbox(id) ON DELETE CASCADE;

ALTER TABLE malware_scan ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE malware_scan ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE malware_finding ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE malware_finding ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;

ALTER TABLE restore_test ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE restore_test ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;

ALTER TABLE node_auslastung ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE plan ADD FOREIGN KEY (organization_id) REFERENCES organization(id) ON DELETE CASCADE;

ALTER TABLE port_allocation ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE port_allocation ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE php_settings ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE node_settings ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE proxy_settings ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
