/*
 * Supplies SQL text that export queries build on: getSelectSubstition returns the expression for
 * one export column, and getFilters returns a WHERE-clause suffix for one export table and
 * organization. Select entries are built in two passes. The base pass writes text using FROM_TZ
 * and || concatenation and picks some entries by job type. A second pass, only for "sqlserver" or
 * "postgresql", overwrites or removes entries in that same map. The filter text reads ORG_IDS and
 * SYNC_KEYS together, and both hold the same 21 table names.
 */
package com.quabelor.delta;

import com.quabelor.epic.EpicUploadDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds three static lookup tables of SQL fragments keyed by export table name, or by table.field
 * for select substitutions. Each table is filled lazily on first use and kept for the life of the
 * class; the select substitutions are built again for another job type or dbms.
 */
public class DeltaSubtitutionFactory {

	/**
	 * Maps "TABLE.FIELD" in upper case to a SQL expression for the select list. It is replaced by
	 * a new map on each rebuild, so dialect overrides must run after the base pass fills it.
	 */
	private static Map<String,String> SELECT_SUBS;

	/**
	 * The job type and dbms that SELECT_SUBS was built for.
	 */
	private static String SELECT_SUBS_FOR;
	
	/**
	 * Maps an export table name to the column that holds its organization id; getFilters compares
	 * that column against the caller's org id.
	 */
	private static Map<String, String> ORG_IDS;
	/**
	 * Maps an export table name to the key expression that getFilters requires to be non-null; it
	 * holds the same table names as ORG_IDS, so a new table needs an entry in both.
	 */
	private static Map<String, String> SYNC_KEYS;
	
	/**
	 * Gets the select substitition from the name of the table/field.
	 */
	public static String getSelectSubstition(String jobType, String dbms, String table, String key)
	{
		// The map is built on the first call, from that call's jobType and dbms, and built again
		// when a later call passes another job type or dbms.
		if (SELECT_SUBS == null || !(jobType + "|" + dbms).equals(SELECT_SUBS_FOR)) {
			// The marker is set before the map is built, so the next call with the same pair, e.g.
			// "X|postgresql", finds a match and reuses the map.
			SELECT_SUBS_FOR = jobType + "|" + dbms;
			initSelectSubtitutions(jobType);
			// The dbms string must match exactly and is case-sensitive; any other value, including
			// "SQLServer", keeps the base entries unchanged. A null dbms throws here, but only
			// when a rebuild is needed.
			if (dbms.equals("sqlserver")) {
				initSqlServerReplacements();
			} else if (dbms.equals("postgresql")) {
				initPostgresqlReplacements();
			}	
		}
		// Both parts are upper-cased before lookup, so ("ds_users", "site_name") finds
		// "DS_USERS.SITE_NAME". A pair with no entry returns null, as DS_USERS.ROLE_LIST does
		// after the SQL Server pass removes it.
		return SELECT_SUBS.get(table.toUpperCase() + "." + key.toUpperCase());
	}

	/**
	 * Get the filters for the queries
	 */
	public static String getFilters(String tableName, long orgId)
	{
		// Only ORG_IDS is checked, because both maps are filled in the same step here and are
		// never cleared. Once built, they are reused for every later call.
		if (ORG_IDS == null) {
			initOrgIds();
			initSyncKeys();
		}
		
		// For example, ("DS_SITES", 42) gives " AND SITES.ORG_ID = 42 AND SITES.SYNC_EXTERNAL_KEY
		// IS NOT NULL ". The name is matched exactly, with no upper-casing. For a name missing
		// from the maps, string concatenation inserts the text "null" in place of both columns.
		// The leading and trailing spaces let the text be appended directly after an existing
		// condition.
		return " AND " + ORG_IDS.get(tableName) +
			" = " + orgId + " AND " + SYNC_KEYS.get(tableName) + " IS NOT NULL ";
	}
	
	/*
	 * Initializes the select substititions.
	 */
	private static void initSelectSubtitutions(String jobType)
	{
		// A fresh map each time means entries from an earlier job type do not carry over. For
		// example, IS_EXTERNALLY_OWNED keys are absent when isZipSync is false. The entries below
		// use Oracle-style syntax (FROM_TZ, ||), which the dialect passes replace where needed.
		SELECT_SUBS = new HashMap<String,String>();
		SELECT_SUBS.put("DS_ATTRIBUTES.EXTERNAL_KEY", "ATTRS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_ATTRIBUTES.ATTRIBUTE_CATEGORY_KEY", "(SELECT SYNC_EXTERNAL_KEY FROM CUST_ATTR_CAT WHERE CUST_ATTR_CAT_ID = ATTR_CAT.ATTR_CAT_ID)");
		SELECT_SUBS.put("DS_ATTRIBUTE_CATEGORIES.EXTERNAL_KEY", "(SELECT SYNC_EXTERNAL_KEY FROM CUST_ATTR_CAT WHERE CUST_ATTR_CAT_ID = ATTR_CAT.ATTR_CAT_ID)");
		// Each device table gets an IS_EXTERNALLY_OWNED column only for zip-sync job types. The
		// USER_KEY and SERVICE_PROVIDER_NAME subqueries below read the person and provider ids
		// from the query's alias d.
		if (EpicUploadDataType.isZipSync(jobType)) {SELECT_SUBS.put("DS_EMAIL_DEVICES.IS_EXTERNALLY_OWNED", "R.IS_EXTERNALLY_OWNED"); }
		SELECT_SUBS.put("DS_EMAIL_DEVICES.EXTERNAL_KEY", "R.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_EMAIL_DEVICES.USER_KEY", "(SELECT R1.SYNC_EXTERNAL_KEY FROM RECIPIENTS R1 WHERE R1.recipient_id = d.person_id)");
		SELECT_SUBS.put("DS_EMAIL_DEVICES.SERVICE_PROVIDER_NAME", "(SELECT lower(name) FROM ORG_SVC_PROVS osp WHERE osp.org_svc_prov_id = d.org_svc_prov_id)");
		if (EpicUploadDataType.isZipSync(jobType)) {SELECT_SUBS.put("DS_TEXT_PAGER_DEVICES.IS_EXTERNALLY_OWNED", "R.IS_EXTERNALLY_OWNED"); }
		SELECT_SUBS.put("DS_TEXT_PAGER_DEVICES.EXTERNAL_KEY", "R.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEXT_PAGER_DEVICES.USER_KEY", "(SELECT R1.SYNC_EXTERNAL_KEY FROM RECIPIENTS R1 WHERE R1.recipient_id = d.person_id)");
		SELECT_SUBS.put("DS_TEXT_PAGER_DEVICES.SERVICE_PROVIDER_NAME", "(SELECT lower(name) FROM ORG_SVC_PROVS osp WHERE osp.org_svc_prov_id = d.org_svc_prov_id)");
		if (EpicUploadDataType.isZipSync(jobType)) {SELECT_SUBS.put("DS_TEXT_PHONE_DEVICES.IS_EXTERNALLY_OWNED", "R.IS_EXTERNALLY_OWNED"); }		
		SELECT_SUBS.put("DS_TEXT_PHONE_DEVICES.EXTERNAL_KEY", "R.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEXT_PHONE_DEVICES.COUNTRY_CODE", "DTL.COUNTRY_CODE");
		SELECT_SUBS.put("DS_TEXT_PHONE_DEVICES.USER_KEY", "(SELECT R1.SYNC_EXTERNAL_KEY FROM RECIPIENTS R1 WHERE R1.recipient_id = d.person_id)");
		SELECT_SUBS.put("DS_TEXT_PHONE_DEVICES.SERVICE_PROVIDER_NAME", "(SELECT lower(name) FROM ORG_SVC_PROVS osp WHERE osp.org_svc_prov_id = d.org_svc_prov_id)");
		if (EpicUploadDataType.isZipSync(jobType)) {SELECT_SUBS.put("DS_VOICE_DEVICES.IS_EXTERNALLY_OWNED", "R.IS_EXTERNALLY_OWNED"); }		
		SELECT_SUBS.put("DS_VOICE_DEVICES.EXTERNAL_KEY", "R.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_VOICE_DEVICES.USER_KEY", "(SELECT R1.SYNC_EXTERNAL_KEY FROM RECIPIENTS R1 WHERE R1.recipient_id = d.person_id)");
		SELECT_SUBS.put("DS_VOICE_DEVICES.SERVICE_PROVIDER_NAME", "(SELECT lower(name) FROM ORG_SVC_PROVS osp WHERE osp.org_svc_prov_id = d.org_svc_prov_id)");
		SELECT_SUBS.put("DS_CUSTOM_FIELDS.EXTERNAL_KEY", "CUST_FLDS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_CUSTOM_FIELD_JOIN_VALUES.FIELD_EXTERNAL_KEY", "CUST_FLDS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_SITES.EXTERNAL_KEY", "SITES.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_USERS.EXTERNAL_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		// SITE_NAME is always present but changes source: the site's NAME for zip sync, otherwise
		// the site's sync key.
		if (EpicUploadDataType.isZipSync(jobType)) {
			SELECT_SUBS.put("DS_USERS.SITE_NAME", "SITES.NAME");
			SELECT_SUBS.put("DS_USERS.IS_EXTERNALLY_OWNED", "RECIPIENTS.IS_EXTERNALLY_OWNED");			
		} else {
			SELECT_SUBS.put("DS_USERS.SITE_NAME", "SITES.SYNC_EXTERNAL_KEY");
		}
		// The GROUP BY on PERSON_ID collapses the joined role rows for one person to a single row,
		// so the scalar subquery returns one value. The SQL Server pass removes this entry.
		SELECT_SUBS.put("DS_USERS.ROLE_LIST", "(SELECT get_roles(RECIPIENTS.RECIPIENT_ID)" +
			"    FROM PERSONS_FUNC, ROLE" +
			"   WHERE ROLE.ROLE_ID = PERSONS_FUNC.FUNC_ID" +
			"     AND PERSONS_FUNC.PERSON_ID = RECIPIENTS.RECIPIENT_ID" +
			"  GROUP BY PERSONS_FUNC.PERSON_ID)");
		// Returns an empty string when there is no credential, otherwise CRED and SALT joined by
		// '|'. For example, CRED "ab" and SALT "cd" give "ab|cd". The SQL Server pass rewrites
		// this with + concatenation.
		SELECT_SUBS.put("DS_USERS.PHONE_PASSWORD", "CASE"+ 
			"   WHEN PHONE_CREDS.CRED IS NULL THEN ''" +
			"   ELSE PHONE_CREDS.CRED||'|'||PHONE_CREDS.SALT END");
		SELECT_SUBS.put("DS_PERSON_SUPERVISORS.PARENT_KEY", "PARENT.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_PERSON_SUPERVISORS.INNER_USER_EXTERNAL_KEY", "CHILD.SYNC_EXTERNAL_KEY");
		if (EpicUploadDataType.isZipSync(jobType)) {SELECT_SUBS.put("DS_GROUPS.IS_EXTERNALLY_OWNED", "RECIPIENTS.IS_EXTERNALLY_OWNED"); }
		SELECT_SUBS.put("DS_GROUPS.EXTERNAL_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		// Aggregates the sync keys of all supervisors of the group in the outer row, through
		// GRP_SUPS. The PostgreSQL pass replaces it with a version that passes ',' as the
		// separator, and the SQL Server pass replaces it with a FOR XML PATH form.
		SELECT_SUBS.put("DS_GROUPS.SUPERVISOR_LIST", "(SELECT STRING_AGG(r.SYNC_EXTERNAL_KEY)" +
				"  FROM GRP_SUPS gs, RECIPIENTS r" +
				"  WHERE gs.person_id = r.recipient_id" +
				"  AND gs.grp_id = GRP.grp_id" +
				"  GROUP BY gs.grp_id)");
		SELECT_SUBS.put("DS_GROUPS.OBSERVED_BY_ALL", "GRP.ALL_ROLES_OBSERVE");
		SELECT_SUBS.put("DS_GROUPS.OBSERVER_LIST", "(SELECT STRING_AGG(name)" +
				"    FROM role, grp_observers, grp" +
				"   WHERE grp.grp_id = grp_observers.grp_id" +
				"    AND role.role_id = grp_observers.role_id" +
				"    AND grp.grp_id=recipients.recipient_id)");
		SELECT_SUBS.put("DS_TEAMS.INNER_EXTERNAL_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEAMS.INNER_GROUP_KEY", "grp_r.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEAM_MEMBERSHIPS.TEAM_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEAM_MEMBERSHIPS.MEMBER_KEY", "recipient_m.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.EXTERNAL_KEY", "GRP_TF.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.OWNING_GROUP_KEY", "GRP.SYNC_EXTERNAL_KEY");
		// Yields NULL when the joined team row has no org id, for example when no team matched.
		// Otherwise it yields the team's sync key.
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.WORKER_TEAM_KEY", "CASE" + 
			"   WHEN tm.org_id is NULL THEN NULL" +
			"   ELSE tm.SYNC_EXTERNAL_KEY END");
		// The JVM default zone ID is inserted into the text when the map is built. FROM_TZ reads
		// the stored timestamp as being in that zone, then AT TIME ZONE converts it to the owning
		// group's zone found through GRP and ORG_TZ. The text keeps that zone until a rebuild.
		// Formatting is 'yyyy/mm/dd' here and 'hh24:mi' for the time entries, e.g. 09:05.
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.START_DATE", 
			"TO_CHAR(FROM_TZ(DATE_RPT_PATTERNS.INIT_START, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.START_TIME",
			"TO_CHAR(FROM_TZ(DATE_RPT_PATTERNS.INIT_START, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.RECURRENCE_END", 
			"TO_CHAR(FROM_TZ(DATE_RPT_PATTERNS.CONTINUE_UNTIL, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_DEVICE_TIMEFRAMES.EXTERNAL_KEY", "DATE_RPT_PATTERNS.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_DEVICE_TIMEFRAMES.DT_OWNING_DEVICE_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		// Unlike the group coverages, the target zone comes straight from the device timeframe's
		// own ORG_TZ_ID, with no GRP join.
		SELECT_SUBS.put("DS_DEVICE_TIMEFRAMES.DT_START_TIME",
			"TO_CHAR(FROM_TZ(DATE_RPT_PATTERNS.INIT_START, '" + TimeZone.getDefault().getID() + "') AT TIME ZONE " +
			"(SELECT itz.ID " +
			"   FROM TZ itz, ORG_TZ otz " +
			"  WHERE otz.ORG_TZ_ID = DVC_TF.ORG_TZ_ID " +
			"    AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		// For zip sync, FIELD_KEY is the custom field's NAME. The cloud-sync put below runs later,
		// so if both checks were true for one job type the sync key would replace it. If neither
		// is true, the table has no FIELD_KEY entry.
		if (EpicUploadDataType.isZipSync(jobType)) {
			SELECT_SUBS.put("DS_USER_CUSTOM_VALUES.IS_EXTERNALLY_OWNED", "PERSON_CUST_VALUES.IS_EXTERNALLY_OWNED");
			SELECT_SUBS.put("DS_USER_CUSTOM_VALUES.FIELD_KEY", "CUST_FLDS.NAME");
		}
		SELECT_SUBS.put("DS_USER_CUSTOM_VALUES.EXTERNAL_KEY", "PERSON_CUST_VALUES.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_USER_CUSTOM_VALUES.CUSTOM_USER_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		if (EpicUploadDataType.isCloudSync(jobType)) {
			SELECT_SUBS.put("DS_USER_CUSTOM_VALUES.FIELD_KEY", "CUST_FLDS.SYNC_EXTERNAL_KEY");
		}
		SELECT_SUBS.put("DS_USER_JOIN_ATTRIBUTES.USER_EXTERNAL_KEY", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		// Zip sync builds the attribute key as category name, '|', attribute name; e.g. category
		// "Dept" and attribute "Sales" give "Dept|Sales". Other job types use the attribute's sync
		// key.
		if (EpicUploadDataType.isZipSync(jobType)) {
			SELECT_SUBS.put("DS_USER_JOIN_ATTRIBUTES.ATTRIBUTE_EXTERNAL_KEY",
				"(SELECT ATTR_CAT.NAME||'|'||ATTRS.NAME" +
				"           FROM ATTRS, ATTR_CAT, ATTR_CAT_JOIN" +
				"          WHERE ATTRS.attr_id = person_attrs.attr_id" +
				"            AND ATTRS.attr_id = attr_cat_join.attr_id" +
				"            AND attr_cat.attr_cat_id = attr_cat_join.attr_cat_id)");			
		} else {
			SELECT_SUBS.put("DS_USER_JOIN_ATTRIBUTES.ATTRIBUTE_EXTERNAL_KEY", "ATTRS.SYNC_EXTERNAL_KEY");
		}
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.EXTERNAL_KEY", "GRP_TF.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.OWNING_GROUP_KEY", "RECIPIENT_G.SYNC_EXTERNAL_KEY");
		// Same NULL-or-key rule as the recurrent coverage team key, but read from the RECIPIENT_T
		// alias.
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.WORKER_TEAM_KEY", "CASE " +
			"  WHEN RECIPIENT_T.ORG_ID is NULL THEN null" +
			"   ELSE RECIPIENT_T.SYNC_EXTERNAL_KEY END");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.START_DATE", 
			"TO_CHAR(FROM_TZ(DATE_RNG.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.START_TIME",
			"TO_CHAR(FROM_TZ(DATE_RNG.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.RECURRENCE_END", 
			"TO_CHAR(FROM_TZ(DATE_HOLIDAY_CNTNER.END_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.EXTERNAL_KEY", "GRP_TF.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.OWNING_GROUP_KEY", "RECIPIENT_G.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.WORKER_TEAM_KEY", "CASE" +
			"   WHEN RECIPIENT_T.ORG_ID is NULL THEN null" +
			"   ELSE RECIPIENT_T.SYNC_EXTERNAL_KEY END");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.START_DATE", 
			"TO_CHAR(FROM_TZ(DATE_RNG.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.START_TIME",
			"TO_CHAR(FROM_TZ(DATE_RNG.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.EXTERNAL_KEY", "rpmt.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_GROUP", "grp.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.USER_TO_REPLACE", "p.SYNC_EXTERNAL_KEY");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_USER", "r.SYNC_EXTERNAL_KEY");
		// Chooses the target zone per row. When the person has no ORG_TZ_ID, the zone comes from
		// the person's site's ORG_TZ. Otherwise it comes from the person's own ORG_TZ_ID. Both
		// branches convert dr.START_DATE from the JVM default zone. The three entries after this
		// one repeat the pattern for start time and for the end date and end time.
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_START_DATE", 
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(FROM_TZ(dr.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"ELSE " +
			"  TO_CHAR(FROM_TZ(dr.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_START_TIME",
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(FROM_TZ(dr.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"ELSE " +
			"  TO_CHAR(FROM_TZ(dr.START_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_END_DATE", 
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(FROM_TZ(dr.END_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"ELSE " +
			"  TO_CHAR(FROM_TZ(dr.END_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_END_TIME",
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(FROM_TZ(dr.END_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"ELSE " +
			"  TO_CHAR(FROM_TZ(dr.END_DATE, '" + TimeZone.getDefault().getID() + "') " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"END");
	}

	/**
	 * Replaces the aggregate lists and every date or time entry; entries not named here keep the
	 * base text. The time conversions drop FROM_TZ and the JVM default zone, applying AT TIME ZONE
	 * directly to the stored value.
	 */
	private static void initPostgresqlReplacements() {
		// Same join as the base entry, with ',' given explicitly as the separator to STRING_AGG;
		// for example, keys A and B give "A,B".
		SELECT_SUBS.put("DS_GROUPS.SUPERVISOR_LIST", "(SELECT STRING_AGG(r.SYNC_EXTERNAL_KEY, ',')" +
				"  FROM GRP_SUPS gs, RECIPIENTS r" +
				"  WHERE gs.person_id = r.recipient_id" +
				"  AND gs.grp_id = GRP.grp_id" +
				"  GROUP BY gs.grp_id)");
		SELECT_SUBS.put("DS_GROUPS.OBSERVER_LIST", "(SELECT STRING_AGG(name, ',')" +
				"    FROM role, grp_observers, grp" +
				"   WHERE grp.grp_id = grp_observers.grp_id" +
				"    AND role.role_id = grp_observers.role_id" +
				"    AND grp.grp_id=recipients.recipient_id)");
		// The zone lookup through GRP_TF, GRP and ORG_TZ is the same as in the base entry; only
		// the conversion around it changes.
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.START_DATE",
			"TO_CHAR(DATE_RPT_PATTERNS.INIT_START AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.START_TIME",
			"TO_CHAR(DATE_RPT_PATTERNS.INIT_START AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_RECURRENT_COVERAGES.RECURRENCE_END",
			"TO_CHAR(DATE_RPT_PATTERNS.CONTINUE_UNTIL AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_DEVICE_TIMEFRAMES.DT_START_TIME",
			"TO_CHAR(DATE_RPT_PATTERNS.INIT_START AT TIME ZONE " +
			"(SELECT itz.ID " +
			"   FROM TZ itz, ORG_TZ otz " +
			"  WHERE otz.ORG_TZ_ID = DVC_TF.ORG_TZ_ID " +
			"    AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.START_DATE",
			"TO_CHAR(DATE_RNG.START_DATE AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.START_TIME",
			"TO_CHAR(DATE_RNG.START_DATE AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		SELECT_SUBS.put("DS_HOLIDAY_COVERAGES.RECURRENCE_END",
			"TO_CHAR(DATE_HOLIDAY_CNTNER.END_DATE AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.START_DATE",
			"TO_CHAR(DATE_RNG.START_DATE AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')");
		SELECT_SUBS.put("DS_ONE_TIME_COVERAGES.START_TIME",
			"TO_CHAR(DATE_RNG.START_DATE AT TIME ZONE " +
			" (SELECT itz.ID " +
			"    FROM TZ itz, ORG_TZ otz, GRP ig " +
			"   WHERE ig.GRP_ID = GRP_TF.GRP_ID " +
			"     AND otz.ORG_TZ_ID = ig.ORG_TZ_ID " +
			"     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')");
		// Keeps the base per-row zone choice between the person's ORG_TZ_ID and the site's zone,
		// without FROM_TZ.
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_START_DATE", 
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(dr.START_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"ELSE " +
			"  TO_CHAR(dr.START_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_START_TIME",
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(dr.START_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"ELSE " +
			"  TO_CHAR(dr.START_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_END_DATE", 
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(dr.END_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"ELSE " +
			"  TO_CHAR(dr.END_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd') " +
			"END");
		SELECT_SUBS.put("DS_TEMP_REPLACEMENTS.REPLACEMENT_END_TIME",
			"CASE WHEN per.ORG_TZ_ID is NULL THEN" +
			"   TO_CHAR(dr.END_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz, SITES s " +
			"              WHERE s.SITE_ID = per.SITE_ID " +
			"                AND otz.ORG_TZ_ID = s.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"ELSE " +
			"  TO_CHAR(dr.END_DATE " +
			"           AT TIME ZONE " +
			"            (SELECT itz.ID " +
			"               FROM TZ itz, ORG_TZ otz " +
			"              WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID " +
			"                AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi') " +
			"END");
	}

	/**
	 * Entries not touched here, including all the date and time entries, keep the base FROM_TZ
	 * text.
	 */
	private static void initSqlServerReplacements() {
		// replace Oracle specific substitutions with SQL Server syntax
		SELECT_SUBS.remove("DS_USERS.ROLE_LIST");
		// SQL Server concatenates strings with + rather than ||; the result is the same, e.g.
		// "ab|cd", or an empty string when CRED is null.
		SELECT_SUBS.put("DS_USERS.PHONE_PASSWORD", "CASE"+ 
			"   WHEN PHONE_CREDS.CRED IS NULL THEN ''" +
			"   ELSE PHONE_CREDS.CRED+'|'+PHONE_CREDS.SALT END");	
		// The inner FOR XML PATH('') query joins each supervisor key followed by a comma into one
		// string, and LEFT with LEN-1 strips the final comma. For example, keys A and B give
		// "A,B,", which has length 4, so LEFT keeps 3 characters: "A,B".
		SELECT_SUBS.put("DS_GROUPS.SUPERVISOR_LIST", "(SELECT LEFT(" +
				"SUP_TABLE.SUPS, LEN(SUP_TABLE.SUPS)-1)" +
				"  FROM" +
				"  (SELECT" +
				"  (SELECT r.SYNC_EXTERNAL_KEY+','" +
				"  FROM GRP_SUPS, RECIPIENTS r" +
				"  WHERE GRP_ID = GRP.GRP_ID" +
				"  AND GRP_SUPS.PERSON_ID = r.RECIPIENT_ID" +
				"  FOR XML PATH(''))\"SUPS\")\"SUP_TABLE\")");
		
		// This key and the one below exist only after the SQL Server pass; under other dbms
		// values, lookups for them return null.
		SELECT_SUBS.put("DS_PERSON_SUPERVISORS.USER_EXTERNAL_KEY", "CHILD.SYNC_EXTERNAL_KEY");
		// Lists each supervisor of the row's person as ORG_ID|RECIPIENT_ID, ordered by recipient
		// id, and trims the trailing comma the same way. For example, org 7 with supervisor ids 3
		// and 5 gives "7|3,7|5,", which becomes "7|3,7|5". The ids are cast to VARCHAR so that +
		// concatenates them instead of adding them.
		SELECT_SUBS.put("DS_PERSON_SUPERVISORS.PERSON_SUPERVISOR_LIST","(SELECT LEFT(\"supervisors\".SUPS, LEN(\"supervisors\".SUPS)-1) \"SUPS\"" +
				"  FROM" +
				"    (SELECT" +
				"      (SELECT (CAST(parent.ORG_ID AS VARCHAR)" +
				"              +'|'+CAST(parent.RECIPIENT_ID AS VARCHAR)+ ',')" +
				"         FROM PERSON_SUPS st1, RECIPIENTS \"parent\"" +
				"        WHERE st1.PERSON_ID=PERSON_SUPS.PERSON_ID" +
				"          AND st1.SUP_ID=parent.RECIPIENT_ID" +
				"       ORDER BY parent.recipient_id" +
				"  FOR XML PATH ('')) \"SUPS\") \"supervisors\")");
	}

	private static void initOrgIds()
	{
		// Column references depend on the table aliases each export query uses, such as R for
		// devices, CHILD for supervisors and RECIPIENT_G for holiday and one-time coverages. Bare
		// ORG_ID relies on the query having only one such column in scope.
		ORG_IDS = new HashMap<String, String>();
		ORG_IDS.put("DS_SITES", "SITES.ORG_ID");
		ORG_IDS.put("DS_USERS", "SITES.ORG_ID");
		ORG_IDS.put("DS_PERSON_SUPERVISORS", "CHILD.ORG_ID");
		ORG_IDS.put("DS_ATTRIBUTE_CATEGORIES", "ORG_ID");
		ORG_IDS.put("DS_ATTRIBUTES", "ORG_ID");
		ORG_IDS.put("DS_USER_JOIN_ATTRIBUTES", "RECIPIENTS.ORG_ID");
		ORG_IDS.put("DS_CUSTOM_FIELDS", "ORG_ID");
		ORG_IDS.put("DS_CUSTOM_FIELD_JOIN_VALUES", "ORG_ID");
		ORG_IDS.put("DS_USER_CUSTOM_VALUES", "RECIPIENTS.ORG_ID");
		ORG_IDS.put("DS_GROUPS", "RECIPIENTS.ORG_ID");
		ORG_IDS.put("DS_TEAMS", "RECIPIENTS.ORG_ID");
		ORG_IDS.put("DS_TEAM_MEMBERSHIPS", "RECIPIENTS.ORG_ID");
		ORG_IDS.put("DS_TEMP_REPLACEMENTS", "p.ORG_ID");
		ORG_IDS.put("DS_HOLIDAY_COVERAGES", "RECIPIENT_G.ORG_ID");
		ORG_IDS.put("DS_ONE_TIME_COVERAGES", "RECIPIENT_G.ORG_ID");
		ORG_IDS.put("DS_RECURRENT_COVERAGES", "GRP.ORG_ID");
		ORG_IDS.put("DS_VOICE_DEVICES", "R.ORG_ID");
		ORG_IDS.put("DS_EMAIL_DEVICES", "R.ORG_ID");
		ORG_IDS.put("DS_TEXT_PAGER_DEVICES", "R.ORG_ID");
		ORG_IDS.put("DS_TEXT_PHONE_DEVICES", "R.ORG_ID");
		ORG_IDS.put("DS_DEVICE_TIMEFRAMES", "RECIPIENTS.ORG_ID");
	}
	
	private static void initSyncKeys()
	{
		// Mostly matches the EXTERNAL_KEY select entries of the same table, so rows without a sync
		// key are left out of the export. DS_ATTRIBUTE_CATEGORIES uses the same CUST_ATTR_CAT
		// subquery as its select entry.
		SYNC_KEYS = new HashMap<String, String>();
		SYNC_KEYS.put("DS_SITES", "SITES.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_USERS", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_PERSON_SUPERVISORS", "CHILD.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_ATTRIBUTE_CATEGORIES", "(SELECT SYNC_EXTERNAL_KEY FROM CUST_ATTR_CAT WHERE CUST_ATTR_CAT_ID = ATTR_CAT.ATTR_CAT_ID)");
		SYNC_KEYS.put("DS_ATTRIBUTES", "ATTRS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_USER_JOIN_ATTRIBUTES", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_CUSTOM_FIELDS", "CUST_FLDS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_CUSTOM_FIELD_JOIN_VALUES", "CUST_FLDS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_USER_CUSTOM_VALUES", "PERSON_CUST_VALUES.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_GROUPS", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_TEAMS", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_TEAM_MEMBERSHIPS", "RECIPIENTS.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_TEMP_REPLACEMENTS", "rpmt.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_HOLIDAY_COVERAGES", "GRP_TF.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_RECURRENT_COVERAGES", "GRP_TF.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_ONE_TIME_COVERAGES", "GRP_TF.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_VOICE_DEVICES", "R.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_EMAIL_DEVICES", "R.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_TEXT_PAGER_DEVICES", "R.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_TEXT_PHONE_DEVICES", "R.SYNC_EXTERNAL_KEY");
		SYNC_KEYS.put("DS_DEVICE_TIMEFRAMES", "DATE_RPT_PATTERNS.SYNC_EXTERNAL_KEY");
	}
}
