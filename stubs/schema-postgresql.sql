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
  org_tz_id bigint REFERENCES org_tz, first_name text, last_name text);
CREATE TABLE role (role_id bigint PRIMARY KEY, name text);
CREATE TABLE persons_func (person_id bigint REFERENCES recipients, func_id bigint REFERENCES role);
CREATE TABLE org_dvc_names (org_dvc_name_id bigint PRIMARY KEY, org_id bigint REFERENCES orgs, name text);
CREATE TABLE dvc (dvc_id bigint PRIMARY KEY REFERENCES recipients, person_id bigint REFERENCES recipients);
