-- Foreign keys of the tables in V1_5__tabellen_nativ.sql. Node inventory, findings and traffic
-- receipts go with their node, visitor counts with their domain, reports with their owner; the
-- security events keep their history when a node, domain or subscription goes (SET NULL).

ALTER TABLE schwachstelle_befund ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE node_bestand ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE node_paket ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE sicherheit_ereignis ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE sicherheit_ereignis ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE sicherheit_ereignis ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;
ALTER TABLE sicherheit_ereignis ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE SET NULL;

ALTER TABLE bericht ADD FOREIGN KEY (user_id) REFERENCES app_user(id) ON DELETE CASCADE;
ALTER TABLE bericht_sofort ADD FOREIGN KEY (bericht_id) REFERENCES bericht(id) ON DELETE CASCADE;

ALTER TABLE traffic_stand ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE besucher_land ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE status_check ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE status_day ADD FOREIGN KEY (check_key) REFERENCES status_check(check_key) ON DELETE CASCADE;
