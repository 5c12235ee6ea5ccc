-- Foreign keys of group D (tables in V1_4__tabellen_d.sql).

-- A subscription may lose its node, customer or plan; it stays and the link is cleared.
ALTER TABLE subscription ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE subscription ADD FOREIGN KEY (customer_id) REFERENCES customer(id) ON DELETE SET NULL;
ALTER TABLE subscription ADD FOREIGN KEY (plan_id) REFERENCES plan(id) ON DELETE SET NULL;

ALTER TABLE subscription_move ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;

ALTER TABLE vhost ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE vhost ADD FOREIGN KEY (parent_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE vhost ADD FOREIGN KEY (domain_move_id) REFERENCES domain_move(id) ON DELETE SET NULL;

-- Rows that belong to one vhost go with it (VhostService.delete removes the vhost row only).
ALTER TABLE vhost_alias ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE vhost_route ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE webserver_settings ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE traffic_daily ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE sftp_user ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE sftp_key ADD FOREIGN KEY (sftp_user_id) REFERENCES sftp_user(id) ON DELETE CASCADE;

ALTER TABLE smtp_user ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE CASCADE;

ALTER TABLE storage_target ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE update_rollout_node ADD FOREIGN KEY (rollout_id) REFERENCES update_rollout(id) ON DELETE CASCADE;
ALTER TABLE update_rollout_node ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE wildfly_instance ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
ALTER TABLE wildfly_konfig_fassung ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;
