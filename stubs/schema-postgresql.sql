-- Stand-in for the host platform's production database schema (PostgreSQL), in its plainest
-- form: only the tables and columns that the importer's SQL, its snapshot queries and the
-- stand-ins in stubs/ use. Values compared with the staging tables are text.

CREATE TABLE orgs (org_id bigint PRIMARY KEY, name text NOT NULL);
CREATE TABLE qcps (qcp_id bigint PRIMARY KEY, qcp_key text NOT NULL);
CREATE TABLE qcp_values (qcp_id bigint REFERENCES qcps, qcp_value text);

CREATE TABLE epic_uploads (
  id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, status text,
  when_created timestamp DEFAULT now(), load_started timestamp, job_concluded timestamp,
  synchronizer_name text, time_zone text, file_name text, data_type text, manifest text);

CREATE TABLE audit_evs_all (
  audit_ev_id bigserial PRIMARY KEY, org_id bigint, when_created timestamp DEFAULT now(),
  sync_name text, sync_level_type text, sync_audit_ev_type text, sync_status_type text,
  sync_job_status text, table_name text, row_key text, field_name text, field_value text,
  audit_msg text, param_1 text, param_2 text);

CREATE TABLE countries (country_id bigint PRIMARY KEY, country_code text, country_code3 text, name text);
CREATE TABLE langs (lang_id bigint PRIMARY KEY, locale text, name text);
CREATE TABLE org_langs (org_lang_id bigint PRIMARY KEY, org_id bigint REFERENCES orgs, lang_id bigint REFERENCES langs);
CREATE TABLE tz (tz_id bigint PRIMARY KEY, name text, id text);
CREATE TABLE org_tz (org_tz_id bigint PRIMARY KEY, org_id bigint REFERENCES orgs, tz_id bigint REFERENCES tz);

CREATE TABLE sites (
  site_id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, name text, sync_external_key text,
  status text, is_externally_owned text, address_line_1 text, address_line_2 text, city_name text,
  region_name text, mail_code text, country_id bigint REFERENCES countries,
  org_lang_id bigint REFERENCES org_langs, org_tz_id bigint REFERENCES org_tz,
  latitude numeric, longitude numeric);

-- Users, groups, teams and devices are recipients; deleted_id is -1 while the recipient exists.
CREATE TABLE recipients (
  recipient_id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, recipient_cat text,
  deleted_id bigint DEFAULT -1, sync_external_key text, target_name text, org_dvc_name_id bigint,
  is_externally_owned text, status text);
CREATE TABLE persons (
  person_id bigint PRIMARY KEY REFERENCES recipients, site_id bigint REFERENCES sites,
  org_tz_id bigint REFERENCES org_tz, first_name text, last_name text,
  org_lang_id bigint REFERENCES org_langs, recorded_name text, web_login text, phone_login text,
  web_login_type text, web_password text, has_mobile_access text);
CREATE TABLE role (role_id bigint PRIMARY KEY, name text);
CREATE TABLE persons_func (person_id bigint REFERENCES recipients, func_id bigint REFERENCES role);
CREATE TABLE org_dvc_names (org_dvc_name_id bigint PRIMARY KEY, org_id bigint REFERENCES orgs, name text);
CREATE TABLE org_svc_provs (org_svc_prov_id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, name text);
-- dvc_type is EMAIL, TEXT_PAGER, TEXT_PHONE or VOICE; phone numbers are in dvc_tel.
CREATE TABLE dvc (
  dvc_id bigint PRIMARY KEY REFERENCES recipients, person_id bigint REFERENCES recipients,
  dvc_type text, org_svc_prov_id bigint REFERENCES org_svc_provs, address text, pin text,
  is_two_way text, default_device text, device_order bigint, delay bigint, lock_24x7 text);
CREATE TABLE dvc_tel (dvc_id bigint PRIMARY KEY REFERENCES dvc, country_code text, area_code text, phone_number text);
CREATE TABLE phone_creds (person_id bigint PRIMARY KEY REFERENCES recipients, cred text, salt text);
CREATE TABLE person_sups (person_id bigint REFERENCES recipients, sup_id bigint REFERENCES recipients);

CREATE TABLE attr_cat (attr_cat_id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, name text, description text);
CREATE TABLE cust_attr_cat (cust_attr_cat_id bigint PRIMARY KEY REFERENCES attr_cat, sync_external_key text);
CREATE TABLE attrs (attr_id bigserial PRIMARY KEY, name text, description text, sync_external_key text);
CREATE TABLE attr_cat_join (attr_cat_id bigint REFERENCES attr_cat, attr_id bigint REFERENCES attrs);
CREATE TABLE person_attrs (person_id bigint REFERENCES recipients, attr_id bigint REFERENCES attrs);

CREATE TABLE cust_flds (
  cust_fld_id bigserial PRIMARY KEY, org_id bigint REFERENCES orgs, name text, fld_type text,
  description text, sync_external_key text);
CREATE TABLE cust_fld_values (cust_fld_id bigint REFERENCES cust_flds, fld_value text);
CREATE TABLE person_cust_values (
  person_cust_value_id bigserial PRIMARY KEY, person_id bigint REFERENCES recipients,
  cust_fld_id bigint REFERENCES cust_flds, cust_value text, sync_external_key text,
  is_externally_owned text);

-- Groups and teams extend their recipients row (name, key, status, org).
CREATE TABLE grp (
  grp_id bigint PRIMARY KEY REFERENCES recipients, site_id bigint REFERENCES sites,
  org_tz_id bigint REFERENCES org_tz, description text, use_default_devices text,
  all_roles_observe text, allow_duplicates text);
CREATE TABLE grp_sups (grp_id bigint REFERENCES grp, person_id bigint REFERENCES recipients);
CREATE TABLE grp_observers (grp_id bigint REFERENCES grp, role_id bigint REFERENCES role);
CREATE TABLE team (
  team_id bigint PRIMARY KEY REFERENCES recipients, grp_id bigint REFERENCES grp, description text,
  use_default_devices text, escalation_schedule text, is_round_robin text);
CREATE TABLE team_members (team_id bigint REFERENCES team, member_id bigint REFERENCES recipients, seq bigint);

-- Time frames: instants are stored as timestamptz and shown in the owner's zone (tz.id).
CREATE TABLE date_rng (date_rng_id bigserial PRIMARY KEY, start_date timestamptz, end_date timestamptz);
CREATE TABLE date_rpt_patterns (
  date_rpt_pattern_id bigserial PRIMARY KEY, init_start timestamptz, continue_until timestamptz,
  duration_min bigint, frequency text, days text, sync_external_key text);
CREATE TABLE date_holiday_cntner (date_holiday_cntner_id bigserial PRIMARY KEY, name text, end_date timestamptz);
-- tf_type is ONE_TIME, RECURRENT or HOLIDAY; team_id is null for the whole group.
CREATE TABLE grp_tf (
  grp_tf_id bigserial PRIMARY KEY, grp_id bigint REFERENCES grp, team_id bigint REFERENCES team,
  tf_type text, date_rng_id bigint REFERENCES date_rng,
  date_rpt_pattern_id bigint REFERENCES date_rpt_patterns,
  date_holiday_cntner_id bigint REFERENCES date_holiday_cntner, sync_external_key text);
CREATE TABLE dvc_tf (
  dvc_tf_id bigserial PRIMARY KEY, dvc_id bigint REFERENCES dvc, name text,
  date_rpt_pattern_id bigint REFERENCES date_rpt_patterns, org_tz_id bigint REFERENCES org_tz);
-- grp_id is null when the replacement covers every group of the person.
CREATE TABLE temp_rpmts (
  temp_rpmt_id bigserial PRIMARY KEY, person_id bigint REFERENCES recipients,
  replacer_id bigint REFERENCES recipients, grp_id bigint REFERENCES grp,
  date_rng_id bigint REFERENCES date_rng, sync_external_key text);

-- Templates of the DataSync staging tables: copied into the staging schema as X, X_T and X_D.
CREATE TABLE DS_SITES (EXTERNAL_KEY text, SITENAME text, SITE_STATUS text, SITE_LANGUAGE text,
  SITE_TIMEZONE text, SITE_ADDRESS_01 text, SITE_ADDRESS_02 text, SITE_CITY text, SITE_COUNTRY text,
  SITE_REGION_NAME text, SITE_MAIL_CODE text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text);
CREATE TABLE DS_USERS (EXTERNAL_KEY text, SITE_NAME text, ROLE_LIST text, STATUS text, LAST_NAME text,
  FIRST_NAME text, LANGUAGE_OVERRIDE text, TIMEZONE_OVERRIDE text, RECORDED_NAME text, WEB_LOGIN text,
  PHONE_LOGIN text, USER_ID text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text,
  WEB_LOGIN_TYPE text, WEB_PASSWORD text, PHONE_PASSWORD text, HAS_MOBILE_ACCESS text);
CREATE TABLE DS_PERSON_SUPERVISORS (USER_EXTERNAL_KEY text, PERSON_SUPERVISOR_LIST text,
  IS_EXTERNALLY_OWNED text, ALARMPOINT_ACTION text);
CREATE TABLE DS_ATTRIBUTE_CATEGORIES (EXTERNAL_KEY text, CATEGORY_NAME text, DESCRIPTION text,
  ALARMPOINT_ACTION text);
CREATE TABLE DS_ATTRIBUTES (EXTERNAL_KEY text, ATTRIBUTE_CATEGORY_KEY text, ATTRIBUTE_NAME text,
  DESCRIPTION text, ALARMPOINT_ACTION text);
CREATE TABLE DS_USER_JOIN_ATTRIBUTES (USER_EXTERNAL_KEY text, ATTRIBUTE_EXTERNAL_KEY text);
CREATE TABLE DS_CUSTOM_FIELDS (EXTERNAL_KEY text, CUSTOM_FIELD_NAME text, FIELD_TYPE text,
  DESCRIPTION text, ALARMPOINT_ACTION text);
CREATE TABLE DS_CUSTOM_FIELD_JOIN_VALUES (FIELD_EXTERNAL_KEY text, FIELD_VALUE text);
CREATE TABLE DS_USER_CUSTOM_VALUES (EXTERNAL_KEY text, CUSTOM_USER_KEY text, FIELD_KEY text,
  CUSTOM_VALUE text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text);
CREATE TABLE DS_GROUPS (EXTERNAL_KEY text, GROUP_NAME text, DESCRIPTION text, STATUS text,
  USE_DEFAULT_DEVICES text, TIMEZONE text, GROUP_SITE_NAME text, SUPERVISOR_LIST text,
  OBSERVED_BY_ALL text, OBSERVER_LIST text, ALLOW_DUPLICATES text, IS_EXTERNALLY_OWNED text,
  ALARMPOINT_ACTION text);
CREATE TABLE DS_TEAMS (EXTERNAL_KEY text, GROUP_KEY text, SUB_TARGET_NAME text, DESCRIPTION text,
  USE_DEFAULT_DEVICES text, ESCALATION_SCHEDULE text, IS_ROUND_ROBIN text, IS_EXTERNALLY_OWNED text,
  ALARMPOINT_ACTION text);
CREATE TABLE DS_TEAM_MEMBERSHIPS (TEAM_KEY text, MEMBER_KEY text, MEMBER_TYPE text,
  MEMBER_SUB_TYPE text, MEMBER_SEQUENCE_NUMBER text, IS_EXTERNALLY_OWNED text, ALARMPOINT_ACTION text);
CREATE TABLE DS_TEMP_REPLACEMENTS (EXTERNAL_KEY text, USER_TO_REPLACE text, REPLACEMENT_USER text,
  REPLACEMENT_GROUP text, REPLACEMENT_START_DATE text, REPLACEMENT_START_TIME text,
  REPLACEMENT_END_DATE text, REPLACEMENT_END_TIME text, ALARMPOINT_ACTION text);
CREATE TABLE DS_HOLIDAY_COVERAGES (EXTERNAL_KEY text, OWNING_GROUP_KEY text, WORKER_TEAM_KEY text,
  HOLIDAY_NAME text, START_DATE text, START_TIME text, DURATION text, RECURRENCE_END text,
  ALARMPOINT_ACTION text);
CREATE TABLE DS_ONE_TIME_COVERAGES (EXTERNAL_KEY text, OWNING_GROUP_KEY text, WORKER_TEAM_KEY text,
  START_DATE text, START_TIME text, DURATION text, ALARMPOINT_ACTION text);
CREATE TABLE DS_RECURRENT_COVERAGES (EXTERNAL_KEY text, OWNING_GROUP_KEY text, WORKER_TEAM_KEY text,
  START_DATE text, START_TIME text, DURATION text, FREQUENCY text, DAYS text, RECURRENCE_END text,
  ALARMPOINT_ACTION text);
CREATE TABLE DS_VOICE_DEVICES (EXTERNAL_KEY text, COUNTRY text, AREA_CODE text, PHONE_NUMBER text,
  USER_KEY text, DEVICE_NAME text, STATUS text, DEFAULT_DEVICE text, DEVICE_ORDER text, DELAY text,
  LOCK_24X7 text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text, SERVICE_PROVIDER_NAME text);
CREATE TABLE DS_EMAIL_DEVICES (EXTERNAL_KEY text, ADDRESS text, USER_KEY text, DEVICE_NAME text,
  STATUS text, DEFAULT_DEVICE text, DEVICE_ORDER text, DELAY text, LOCK_24X7 text,
  ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text, SERVICE_PROVIDER_NAME text);
CREATE TABLE DS_TEXT_PAGER_DEVICES (EXTERNAL_KEY text, PIN text, IS_TWO_WAY text, USER_KEY text,
  DEVICE_NAME text, SERVICE_PROVIDER_NAME text, STATUS text, DEFAULT_DEVICE text, DEVICE_ORDER text,
  DELAY text, LOCK_24X7 text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text);
CREATE TABLE DS_TEXT_PHONE_DEVICES (EXTERNAL_KEY text, COUNTRY_CODE text, TARGET_NUMBER text,
  USER_KEY text, DEVICE_NAME text, STATUS text, DEFAULT_DEVICE text, DEVICE_ORDER text, DELAY text,
  LOCK_24X7 text, ALARMPOINT_ACTION text, IS_EXTERNALLY_OWNED text, SERVICE_PROVIDER_NAME text);
CREATE TABLE DS_DEVICE_TIMEFRAMES (EXTERNAL_KEY text, DT_OWNING_DEVICE_KEY text, DT_NAME text,
  DT_START_TIME text, DT_DURATION text, DT_DAYS text, ALARMPOINT_ACTION text);
