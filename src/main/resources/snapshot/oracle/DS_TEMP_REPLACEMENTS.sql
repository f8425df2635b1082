SELECT rpmt.SYNC_EXTERNAL_KEY AS EXTERNAL_KEY,
       p.SYNC_EXTERNAL_KEY AS USER_TO_REPLACE,
       r.SYNC_EXTERNAL_KEY AS REPLACEMENT_USER,
       grp.SYNC_EXTERNAL_KEY AS REPLACEMENT_GROUP,
       CASE WHEN per.ORG_TZ_ID is NULL THEN
         TO_CHAR(dr.START_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz, SITES s
                   WHERE s.SITE_ID = per.SITE_ID
                     AND otz.ORG_TZ_ID = s.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')
       ELSE
         TO_CHAR(dr.START_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz
                   WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')
       END AS REPLACEMENT_START_DATE,
       CASE WHEN per.ORG_TZ_ID is NULL THEN
         TO_CHAR(dr.START_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz, SITES s
                   WHERE s.SITE_ID = per.SITE_ID
                     AND otz.ORG_TZ_ID = s.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')
       ELSE
         TO_CHAR(dr.START_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz
                   WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')
       END AS REPLACEMENT_START_TIME,
       CASE WHEN per.ORG_TZ_ID is NULL THEN
         TO_CHAR(dr.END_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz, SITES s
                   WHERE s.SITE_ID = per.SITE_ID
                     AND otz.ORG_TZ_ID = s.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')
       ELSE
         TO_CHAR(dr.END_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz
                   WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'yyyy/mm/dd')
       END AS REPLACEMENT_END_DATE,
       CASE WHEN per.ORG_TZ_ID is NULL THEN
         TO_CHAR(dr.END_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz, SITES s
                   WHERE s.SITE_ID = per.SITE_ID
                     AND otz.ORG_TZ_ID = s.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')
       ELSE
         TO_CHAR(dr.END_DATE AT TIME ZONE
                 (SELECT itz.ID
                    FROM TZ itz, ORG_TZ otz
                   WHERE otz.ORG_TZ_ID = per.ORG_TZ_ID
                     AND itz.TZ_ID = otz.TZ_ID), 'hh24:mi')
       END AS REPLACEMENT_END_TIME,
       TO_CHAR(NULL) AS ALARMPOINT_ACTION
  FROM TEMP_RPMTS rpmt LEFT JOIN RECIPIENTS grp ON grp.RECIPIENT_ID = rpmt.GRP_ID,
       RECIPIENTS p, PERSONS per, RECIPIENTS r, DATE_RNG dr
 WHERE p.RECIPIENT_ID = rpmt.PERSON_ID
   AND per.PERSON_ID = p.RECIPIENT_ID
   AND r.RECIPIENT_ID = rpmt.REPLACER_ID
   AND dr.DATE_RNG_ID = rpmt.DATE_RNG_ID
   AND p.DELETED_ID = -1 -- REPLACE_WITH_ORG_FILTER
