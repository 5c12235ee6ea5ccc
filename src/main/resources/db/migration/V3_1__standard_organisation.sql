-- The default organization. Customers, plans and branding belong to an organization, and the
-- panel takes the first one found (MiscController: createCustomer without organizationId,
-- createPlan, updateBranding); nothing else creates one, so the schema brings it.
INSERT INTO organization (name) VALUES ('Standard');
