-- Foreign keys of the tables in V1_2__tabellen_b.sql. Settings, rules, logins and logs go with
-- their node, vhost, subscription, job or mail domain. Jobs keep their history when node,
-- subscription or vhost go (SET NULL). A mail archive outlives its mail domain, customer and node
-- (SET NULL); its own records go only with the archive. Domain moves keep their plain ids except
-- for vhost, job and creator.

ALTER TABLE docker_settings ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE error_page ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE error_page ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;

ALTER TABLE domain_move ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;
ALTER TABLE domain_move ADD FOREIGN KEY (job_id) REFERENCES job(id) ON DELETE SET NULL;
ALTER TABLE domain_move ADD FOREIGN KEY (created_by) REFERENCES app_user(id) ON DELETE SET NULL;

ALTER TABLE drift_event ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE firewall_source ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE firewall_rule ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE firewall_rule ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE firewall_ban_log ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE ftp_user ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE ftp_user ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;

ALTER TABLE git_repository ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE git_repository ADD FOREIGN KEY (account_id) REFERENCES git_account(id) ON DELETE SET NULL;

ALTER TABLE job ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE job ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE job ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;
ALTER TABLE job_log ADD FOREIGN KEY (job_id) REFERENCES job(id) ON DELETE CASCADE;

ALTER TABLE mail_domain ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE mail_domain ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE mail_domain ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;
ALTER TABLE mail_alias ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE CASCADE;

ALTER TABLE mail_archiv ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE SET NULL;
ALTER TABLE mail_archiv ADD FOREIGN KEY (customer_id) REFERENCES customer(id) ON DELETE SET NULL;
ALTER TABLE mail_archiv ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE mail_archiv_eintrag ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_bezug ADD FOREIGN KEY (eintrag_id) REFERENCES mail_archiv_eintrag(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_bezug ADD FOREIGN KEY (mailbox_id) REFERENCES mailbox(id) ON DELETE SET NULL;
ALTER TABLE mail_archiv_tag ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_pruefung ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_sperre ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_loeschung ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_recht ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_recht ADD FOREIGN KEY (user_id) REFERENCES app_user(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_zugriff ADD FOREIGN KEY (archiv_id) REFERENCES mail_archiv(id) ON DELETE CASCADE;
ALTER TABLE mail_archiv_zugriff ADD FOREIGN KEY (user_id) REFERENCES app_user(id) ON DELETE SET NULL;
