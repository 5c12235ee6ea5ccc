-- Foreign keys of the group A tables (V1_1__tabellen_a.sql). CASCADE where the row cannot live
-- without its parent, SET NULL for optional links. backup_run keeps its history when the policy
-- or node goes; audit_log.user_id has no key, so the log outlives deleted users.

ALTER TABLE app_user ADD FOREIGN KEY (customer_id) REFERENCES customer(id) ON DELETE SET NULL;
ALTER TABLE user_role ADD FOREIGN KEY (user_id) REFERENCES app_user(id) ON DELETE CASCADE;

ALTER TABLE customer ADD FOREIGN KEY (organization_id) REFERENCES organization(id) ON DELETE CASCADE;
ALTER TABLE customer ADD FOREIGN KEY (reseller_user_id) REFERENCES app_user(id) ON DELETE SET NULL;

ALTER TABLE branding ADD FOREIGN KEY (organization_id) REFERENCES organization(id) ON DELETE CASCADE;

ALTER TABLE certificate ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE certificate ADD FOREIGN KEY (mail_domain_id) REFERENCES mail_domain(id) ON DELETE CASCADE;
ALTER TABLE certificate ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE CASCADE;

ALTER TABLE acme_dns_account ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE backup_policy ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE backup_policy ADD FOREIGN KEY (storage_target_id) REFERENCES storage_target(id) ON DELETE SET NULL;
ALTER TABLE backup_run ADD FOREIGN KEY (policy_id) REFERENCES backup_policy(id) ON DELETE SET NULL;
ALTER TABLE backup_run ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;

ALTER TABLE antivirus_policy ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;

ALTER TABLE db_instance ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE db_instance ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE db_instance_vhost ADD FOREIGN KEY (db_instance_id) REFERENCES db_instance(id) ON DELETE CASCADE;
ALTER TABLE db_instance_vhost ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE db_user ADD FOREIGN KEY (db_instance_id) REFERENCES db_instance(id) ON DELETE CASCADE;
ALTER TABLE container_database ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
ALTER TABLE container_database ADD FOREIGN KEY (db_instance_id) REFERENCES db_instance(id) ON DELETE CASCADE;
ALTER TABLE container_database ADD FOREIGN KEY (db_user_id) REFERENCES db_user(id) ON DELETE CASCADE;

ALTER TABLE cronjob ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE CASCADE;
ALTER TABLE cronjob ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;

ALTER TABLE custom_config ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;

ALTER TABLE dns_zone ADD FOREIGN KEY (server_id) REFERENCES server(id) ON DELETE SET NULL;
ALTER TABLE dns_zone ADD FOREIGN KEY (subscription_id) REFERENCES subscription(id) ON DELETE SET NULL;
ALTER TABLE dns_zone ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE SET NULL;
ALTER TABLE dns_record ADD FOREIGN KEY (zone_id) REFERENCES dns_zone(id) ON DELETE CASCADE;
ALTER TABLE dns_befund ADD FOREIGN KEY (vhost_id) REFERENCES vhost(id) ON DELETE CASCADE;
