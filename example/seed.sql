-- Production data of the example organization 42, for the FILE and EXPORT uploads of example/.
-- Run with psql -v san=<SAN_LOCATION path>. Instants are stored with their zone and shown by the
-- snapshot queries in the owner's zone.

INSERT INTO qcps VALUES (1, 'SAN_LOCATION');
INSERT INTO qcp_values VALUES (1, :'san');
INSERT INTO orgs VALUES (42, 'Example Org');

INSERT INTO countries VALUES (1, 'US', 'USA', 'United States'), (2, 'CA', 'CAN', 'Canada');
INSERT INTO langs VALUES (1, 'en', 'English'), (2, 'fr', 'French');
INSERT INTO org_langs VALUES (1, 42, 1), (2, 42, 2);
INSERT INTO tz VALUES (1, 'America/New_York', 'America/New_York'), (2, 'America/Toronto', 'America/Toronto'),
  (3, 'Europe/London', 'Europe/London');
INSERT INTO org_tz VALUES (1, 42, 1), (2, 42, 3);
INSERT INTO role VALUES (1, 'Standard User'), (2, 'Group Supervisor');
INSERT INTO org_svc_provs VALUES (1, 42, 'Email'), (2, 42, 'Voice'), (3, 42, 'Acme Paging'), (4, 42, 'SMS');
INSERT INTO org_dvc_names VALUES (1, 42, 'Work Email'), (2, 42, 'Work Phone'), (3, 42, 'Pager'), (4, 42, 'SMS'),
  (5, 42, 'Home Phone');

INSERT INTO sites VALUES
  (1, 42, 'Headquarters', 'SITE-HQ', 'ACTIVE', 'Y', '1 Main Street', '', 'New York', 'NY', '10001', 1, 1, 1, 40.7128, -74.006),
  (2, 42, 'Annex', 'SITE-ANNEX', 'ACTIVE', 'Y', '5 Side Road', '', 'Newark', 'NJ', '07102', 1, 1, 1, NULL, NULL),
  (3, 42, 'Old Depot', 'SITE-OLD', 'INACTIVE', 'Y', '9 Dock Lane', '', 'Toronto', 'ON', 'M5V 1A1', 2, 2, 1, NULL, NULL);

-- Users, devices, the group and its team are recipients.
INSERT INTO recipients (recipient_id, org_id, recipient_cat, sync_external_key, target_name, org_dvc_name_id,
  is_externally_owned, status) VALUES
  (101, 42, 'PERSON', 'U1', 'alice', NULL, 'Y', 'ACTIVE'),
  (102, 42, 'PERSON', 'U2', 'bob', NULL, 'Y', 'ACTIVE'),
  (103, 42, 'PERSON', 'U3', 'carol', NULL, 'Y', 'ACTIVE'),
  (105, 42, 'PERSON', 'U5', 'erin', NULL, 'Y', 'ACTIVE'),
  (201, 42, 'DEVICE', 'U1-EMAIL', 'alice|Work Email', 1, 'Y', 'ACTIVE'),
  (202, 42, 'DEVICE', 'U2-EMAIL', 'bob|Work Email', 1, 'Y', 'ACTIVE'),
  (203, 42, 'DEVICE', 'U1-VOICE', 'alice|Work Phone', 2, 'Y', 'ACTIVE'),
  (204, 42, 'DEVICE', 'U1-PAGER', 'alice|Pager', 3, 'Y', 'ACTIVE'),
  (205, 42, 'DEVICE', 'U2-SMS', 'bob|SMS', 4, 'Y', 'ACTIVE'),
  (301, 42, 'GROUP', 'G1', 'Operations', NULL, 'Y', 'ACTIVE'),
  (302, 42, 'TEAM', 'T1', 'Day Team', NULL, 'Y', 'ACTIVE');
INSERT INTO persons VALUES
  (101, 1, NULL, 'Alice', 'Adams', 1, 'Alice Adams', 'alice', '1001', 'NATIVE', '', 'Y'),
  (102, 1, NULL, 'Bob', 'Brown', 1, 'Bob Brown', 'bob', '1002', 'NATIVE', '', 'N'),
  (103, 2, NULL, 'Carol', 'Clark', 1, 'Carol Clark', 'carol', '1003', 'NATIVE', '', 'N'),
  (105, 1, NULL, 'Erin', 'Evans', 1, 'Erin Evans', 'erin', '1005', 'NATIVE', '', 'N');
INSERT INTO persons_func VALUES (101, 1), (101, 2), (102, 1), (103, 1), (105, 1);
INSERT INTO person_sups VALUES (102, 101);
INSERT INTO dvc VALUES
  (201, 101, 'EMAIL', 1, 'alice@example.com', NULL, NULL, 'Y', 1, 0, 'N'),
  (202, 102, 'EMAIL', 1, 'bob@example.com', NULL, NULL, 'Y', 1, 0, 'N'),
  (203, 101, 'VOICE', 2, NULL, NULL, NULL, 'N', 2, 5, 'N'),
  (204, 101, 'TEXT_PAGER', 3, NULL, '55501', 'Y', 'N', 3, 10, 'N'),
  (205, 102, 'TEXT_PHONE', 4, NULL, NULL, NULL, 'N', 2, 5, 'N');
INSERT INTO dvc_tel VALUES (203, '1', '212', '5550101'), (205, '1', NULL, '2125550102');

INSERT INTO grp VALUES (301, 1, 1, 'Operations group', 'Y', 'N', 'N');
INSERT INTO grp_sups VALUES (301, 101);
INSERT INTO grp_observers VALUES (301, 1);
INSERT INTO team VALUES (302, 301, 'Day shift', 'Y', 'SIMPLE', 'N');
INSERT INTO team_members VALUES (302, 101, 1), (302, 102, 2);

INSERT INTO attr_cat VALUES (1, 42, 'Skills', 'Technical skills');
INSERT INTO cust_attr_cat VALUES (1, 'CAT-SKILLS');
INSERT INTO attrs VALUES (1, 'Java', 'Java programming', 'ATTR-JAVA'), (2, 'SQL', 'SQL queries', 'ATTR-SQL');
INSERT INTO attr_cat_join VALUES (1, 1), (1, 2);
INSERT INTO person_attrs VALUES (101, 1);

INSERT INTO cust_flds VALUES (1, 42, 'Badge', 'TEXT', 'Badge number', 'F1'),
  (2, 42, 'Shift', 'LIST', 'Work shift', 'F2'),
  (3, 42, 'xMod Password', 'TEXT', 'Password of LDAP users', 'F-XMOD');
INSERT INTO cust_fld_values VALUES (2, 'Day'), (2, 'Night');
INSERT INTO person_cust_values VALUES (1, 101, 1, '1001', 'CV1', 'Y'), (2, 102, 1, '1002', 'CV2', 'Y');

-- Coverages of G1 worked by T1, a temporary replacement of bob by alice, a time frame of alice's phone.
INSERT INTO date_rng VALUES
  (1, '2024-07-04 09:00 America/New_York', '2024-07-04 17:00 America/New_York'),
  (2, '2024-09-02 09:00 America/New_York', '2024-09-02 13:00 America/New_York'),
  (3, '2024-12-25 00:00 America/New_York', '2024-12-26 00:00 America/New_York'),
  (4, '2025-01-01 00:00 America/New_York', '2025-01-02 00:00 America/New_York'),
  (5, '2024-08-01 09:00 America/New_York', '2024-08-15 17:00 America/New_York');
INSERT INTO date_rpt_patterns VALUES
  (1, '2024-01-01 08:00 America/New_York', '2024-12-31 00:00 America/New_York', 480, 'WEEKLY', 'MO,TU,WE,TH,FR', 'RP1'),
  (2, '2024-01-01 09:00 America/New_York', NULL, 480, 'WEEKLY', 'MO,TU,WE,TH,FR', 'DT1');
INSERT INTO date_holiday_cntner VALUES (1, 'Christmas', '2030-12-25 00:00 America/New_York'),
  (2, 'New Year', '2030-01-01 00:00 America/New_York');
INSERT INTO grp_tf VALUES
  (1, 301, 302, 'ONE_TIME', 1, NULL, NULL, 'OT1'),
  (2, 301, 302, 'ONE_TIME', 2, NULL, NULL, 'OT2'),
  (3, 301, 302, 'RECURRENT', NULL, 1, NULL, 'RC1'),
  (4, 301, 302, 'HOLIDAY', 3, NULL, 1, 'HC1'),
  (5, 301, 302, 'HOLIDAY', 4, NULL, 2, 'HC2');
INSERT INTO temp_rpmts VALUES (1, 102, 101, 301, 5, 'TR1');
INSERT INTO dvc_tf VALUES (1, 203, 'Business Hours', 2, 1);

-- The ids above are explicit: move every serial past them.
DO $$
DECLARE c record;
BEGIN
  FOR c IN SELECT table_name, column_name FROM information_schema.columns
           WHERE table_schema = 'public' AND column_default LIKE 'nextval%' LOOP
    EXECUTE format('SELECT setval(pg_get_serial_sequence(%L, %L), COALESCE((SELECT max(%I) FROM %I), 0) + 1, false)',
      c.table_name, c.column_name, c.column_name, c.table_name);
  END LOOP;
END $$;
