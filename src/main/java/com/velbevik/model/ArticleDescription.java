/*
 * Looks up, stores and deletes article descriptions held in the ZDESCRIPTION table, choosing which
 * language row to use for the currently selected guide. Most lookups form a fallback chain: each
 * public finder runs one SQL query and, when it finds nothing usable or throws, hands off to a
 * private helper with a broader language filter. Every step logs and swallows its own exception,
 * closes its cursor in a finally block and then moves to the next step, so callers get null, false
 * or "" instead of an exception. The selected-language queries share one CASE join that resolves
 * which ZLANGUAGE row counts as LANGUAGE.
 */
package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.GuideJoinSql;
import com.velbevik.dao.LanguageSql;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

/**
 * A plain holder whose fields are filled differently by each finder: fromCursor sets rowId,
 * articleRef, superArticleId, html, subject and link, while findArticleDescription sets only html,
 * subject, hasSuperArticle and articleRef.
 */
public final class ArticleDescription {
    /**
     * Read from result column 0 in fromCursor.
     */
    public int rowId;
    public int superArticleId;
    public int articleRef;
    /**
     * Starts as an empty string, but both readers overwrite it with Cursor.getString, which
     * returns null for a SQL NULL column.
     */
    public String html = "";
    public String subject;
    public String link;
    /**
     * Only findArticleDescription sets this flag, to true when ZARTICLE.ZSUPERARTICLE is greater
     * than 0; instances built by fromCursor leave it false.
     */
    public boolean hasSuperArticle;

    // Uses the description in the selected language, else the guide's default language.
    public static ArticleDescription findDescription(final int articleId, final Database database) {
        // findSelectedDescription already falls back to findFallbackDescription, so this result
        // can come from either step or be null.
        final ArticleDescription selected = findSelectedDescription(articleId, database);
        // A row whose html is null or empty is not accepted here, so the default-language query
        // gets a chance to supply real text.
        if (selected != null && !StringUtils.isEmpty(selected.html)) {
            return selected;
        }
        Cursor cursor = null;
        try {
            // Same joins as the selected-language query, but the filter compares
            // ZDESCRIPTION.ZLANGUAGE with the guide's default language code (LANGUAGEDEFAULT)
            // rather than the resolved LANGUAGE.
            cursor = database.query("ZDESCRIPTION",
                    " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    LanguageSql.DESCRIPTION_COLUMNS, "zarticle=" + articleId + " AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''", new String[0], null);
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // Reached when the default-language query finds no row or throws; returns the earlier
        // result, which may be null or carry empty html.
        return selected;
    }

    /**
     * Returns the description whose language code equals the resolved LANGUAGE and whose ZTEXTHTML
     * is not null or empty; otherwise returns findFallbackDescription's result.
     */
    public static ArticleDescription findSelectedDescription(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // The CASE join works like this: if some ZLANGUAGE row marked ZUSERLANGUAGE = 1 has a
            // code that also appears in the selected guide's language configuration, LANGUAGE is
            // that user-language row; otherwise LANGUAGE is the guide's default language row from
            // the ZDEFAULTLANGUAGE = 1 config item.
            cursor = database.query("ZDESCRIPTION",
                    " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    LanguageSql.DESCRIPTION_COLUMNS, "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''", new String[0], null);
            // Only the first matching row is used; the query has no ORDER BY, so when several rows
            // match, SQLite decides which comes first.
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return findFallbackDescription(articleId, database);
    }

    /**
     * Reads by position, so the query's column list must keep these indexes; index 3 is skipped.
     */
    private static ArticleDescription fromCursor(final Cursor cursor) {
        final ArticleDescription description = new ArticleDescription();
        description.rowId = cursor.getInt(0);
        description.articleRef = cursor.getInt(1);
        description.superArticleId = cursor.getInt(2);
        description.html = cursor.getString(4);
        description.subject = cursor.getString(5);
        description.link = cursor.getString(6);
        return description;
    }

    /**
     * Last step of the description chain; returns null when the query finds no row or throws,
     * because the catch only logs and then falls through.
     */
    private static ArticleDescription findFallbackDescription(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.query("ZDESCRIPTION", " left join zguide on zguide.zisselected=1 ",
                    LanguageSql.DESCRIPTION_COLUMNS, "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''", new String[0], null);
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return null;
    }

    // Tries the selected language, then the default language, then English, then any language.
    public static String findExternalLink(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // The selected query rewrites the placeholder token in ZEXTERNALLINK with the
            // affiliate id that is reached through zsource, zsourcetype and zancillary. For
            // example, a link ending "?id=---affiliate_id---" with affiliate id 42 becomes
            // "?id=42"; with no ancillary row it becomes "?id=". A NULL link becomes "".
            cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) "
                    + " FROM zdescription left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip "
                    + " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype "
                    + "LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI=" + articleId + " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ", null);
            // Only the first row is checked. On a fresh cursor moveToNext behaves like
            // moveToFirst.
            if (cursor != null && cursor.moveToNext()) {
                final String url = cursor.getString(0);
                // A first row that fails the link check does not stop the search; control falls
                // through to the next language step.
                if (ErrorLogger.isValidLink(url)) {
                    return url;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // The default-language step also runs when this query throws, because the catch only logs.
        return findExternalLinkDefault(articleId, database);
    }

    private static String findExternalLinkDefault(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // Same query as findExternalLink except the filter, which matches the guide's default
            // language code.
            cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) "
                    + " FROM zdescription left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip "
                    + " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype "
                    + "LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI=" + articleId + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE ", null);
            if (cursor != null && cursor.moveToNext()) {
                final String url = cursor.getString(0);
                if (ErrorLogger.isValidLink(url)) {
                    return url;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return findExternalLinkEnglish(articleId, database);
    }

    private static String findExternalLinkEnglish(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // Drops the language joins and filters on the literal code 'en'; the affiliate
            // substitution is unchanged.
            cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) "
                    + " FROM zdescription left join zguide on zguide.zisselected=1 "
                    + " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip "
                    + " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype "
                    + "LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI=" + articleId + "  AND ZDESCRIPTION.zlanguage='en'", null);
            if (cursor != null && cursor.moveToNext()) {
                final String url = cursor.getString(0);
                if (ErrorLogger.isValidLink(url)) {
                    return url;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return findAnyExternalLink(articleId, database);
    }

    private static String findAnyExternalLink(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // No language filter at all, so any description row for the article may come first,
            // depending on SQLite's row order.
            cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) "
                    + " FROM zdescription left join zguide on zguide.zisselected=1 "
                    + " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip "
                    + " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype "
                    + "LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI=" + articleId, null);
            if (cursor != null && cursor.moveToNext()) {
                final String url = cursor.getString(0);
                if (ErrorLogger.isValidLink(url)) {
                    return url;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // null means no step in the four-step chain produced a link that passed the check.
        return null;
    }

    /**
     * Reports whether the article has usable text in the resolved language and, failing that, in
     * the guide's default language.
     */
    public static boolean hasDescription(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // count() always yields exactly one row, so LIMIT 1 does not change the result. This
            // step also rejects rows whose text is the literal string 'null'.
            cursor = database.rawQuery("SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " WHERE ZDESCRIPTION.zarticle=" + articleId + " AND ZDESCRIPTION.ZLANGUAGE =language.zcode "
                    + "AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' "
                    + "LIMIT 1 ", null);
            // The count is greater than 0 only when at least one row passed the text filters.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // A zero count and a thrown exception both lead to the default-language check.
        return hasDescriptionDefault(articleId, database);
    }

    private static boolean hasDescriptionDefault(final int articleId, final Database database) {
        Cursor cursor = null;
        try {
            // Filters on LANGUAGEDEFAULT.ZCODE; only null or empty ZTEXTHTML is excluded here.
            cursor = database.rawQuery("SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " WHERE LANGUAGEDEFAULT.ZCODE=ZDESCRIPTION.ZLANGUAGE AND ZDESCRIPTION.zarticle="
                    + articleId + " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != '' LIMIT 1 ", null);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // false when the default-language row is missing too, or when this query throws.
        return false;
    }

    /**
     * Writes html as the description of a local POI in the language picked by languageSelect,
     * stamping ZUPDATEDAT with the current time.
     */
    public static boolean insertDescription(final String html,
            final String poiId,
            final Database database) {
        try {
            // Picks the first non-null code in this order: the user-language row, then the
            // selected guide's default language, then 'en'. It reads a single row from the
            // selected guide.
            final String languageSelect = " SELECT " + LanguageSql.coalesce("LANGUAGE.zcode", "LANGUAGEDEFAULT.zcode", "'en'") + " "
                    + "FROM zguide  left join ZLANGUAGE LANGUAGE ON LANGUAGE.ZUSERLANGUAGE=1 "
                    + " left join ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
                    + "AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + "where zguide.zisselected=1 LIMIT 1";
            // Keeps the original creation date when the row already exists.
            final String createdQuery = "COALESCE((select ZCREATEDAT FROM zdescription "
                    + "WHERE zpoiidlocal=? AND zlanguage = (" + languageSelect + ")), ?)";

            // INSERT OR REPLACE removes a row that clashes on a unique constraint before it
            // inserts, which is why ZCREATEDAT is read from the old row by a subquery inside the
            // same statement. The five bind values follow the order the ? marks appear: html,
            // update time, ZPOIIDLOCAL, the poiId for the created-at lookup, and the fallback
            // creation time.
            database.execute(" INSERT OR replace into ZDESCRIPTION "
                    + "(ZTEXTHTML,ZUPDATEDAT,ZPOIIDLOCAL,ZLANGUAGE,ZCREATEDAT ) VALUES (?,?,?,(" + languageSelect + "),(" + createdQuery + ") ) ", new String[]{ StringUtils.sanitize(html), "" + StringUtils.timestamp(), poiId,
                    poiId, "" + StringUtils.timestamp()
            });
            // true only means execute returned without throwing; the row count is not checked.
            return true;
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    /**
     * Reads the first row for one article, with its text, subject and super-article flag; returns
     * null when no row exists or the query throws.
     */
    public static ArticleDescription findArticleDescription(final Database database, final int articleId) {
        Cursor cursor = null;
        try {

            // Ordering by zcity and then zguide, both descending, puts an article row tied to a
            // city or guide ahead of one with a lower or NULL value; only that first row is read.
            cursor = database.rawQuery(" SELECT ZDESCRIPTION.ZTEXTHTML , ZDESCRIPTION.zsubject , ZARTICLE.ZSUPERARTICLE, zARTICLE.zidmtrip "
                    + "FROM ZARTICLE  left join zguide on zguide.zisselected=1  "
                    + "left join zcity on zcity.zguide=zguide.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY " + GuideJoinSql.guideJoins()
                    + " WHERE  ZARTICLE.zidmtrip=" + articleId
                    + " order by ZARTICLE.zcity desc, ZARTICLE.zguide desc", null);
            if (cursor != null && cursor.moveToFirst()) {
                ArticleDescription description = new ArticleDescription();
                description.html = cursor.getString(0);
                description.subject = cursor.getString(1);
                description.hasSuperArticle = cursor.getInt(2) > 0;
                // articleRef is set to the article id (ZARTICLE.zidmtrip), not to a description
                // column.
                description.articleRef = cursor.getInt(3);
                return description;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Uses only the first positive or non-empty key in this order: poiId (a zpoi z_pk), poiJavaId,
     * shareId, localId. For example, poiId = 0, poiJavaId = 12 and shareId = 5 deletes only rows
     * with ZPOI = 12.
     */
    public static boolean deleteDescriptions(int poiId, int poiJavaId, int shareId, String localId, Database database) {
        try {
            if (poiId > 0) {
                // The z_pk is turned into the POI's three ids, and every description linked by any
                // one of them is removed.
                return database.delete("zdescription", " ( zdescription.ZPOI IN (select zidmtrip FROM zpoi WHERE z_pk=" + poiId + " ))"
                        + " OR ( zdescription.ZPOIIDSHARE IN (select zidshare FROM zpoi WHERE z_pk=" + poiId + " ))"
                        + " OR ( zdescription.ZPOIIDLOCAL IN (select zidlocal FROM zpoi WHERE z_pk=" + poiId + " )) ", null);
            } else if (poiJavaId > 0) {
                return database.delete("zdescription", "zdescription.ZPOI=" + poiJavaId, null);
            } else if (shareId > 0) {
                return database.delete("zdescription", "zdescription.ZPOIIDSHARE=" + shareId, null);
            } else if (!StringUtils.isEmpty(localId)) {
                // localId is passed as a bound argument, not concatenated into the SQL like the
                // numeric ids.
                return database.delete("zdescription", "zdescription.ZPOIIDLOCAL=?", new String[]{localId});
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        // Reached when every key is 0 or empty, or when the delete throws.
        return false;
    }

    public static String findDescriptionText(Database database) {
        // Tries article category 38 first and uses category 6 only when that yields null or an
        // empty string.
        String topDescriptions = concatDescriptions(database, 38);
        if (!StringUtils.isEmpty(topDescriptions)) {
            return topDescriptions;
        }
        return concatDescriptions(database, 6);
    }

    // Joins the texts of all articles in the category, using the default language where the user's is missing.
    public static String concatDescriptions(final Database database, final int articleCategoryId) {
        Cursor cursor = null;
        try {
            // Per article, the text is ZDESCRIPTION.ZTEXTHTML, else the default-language subquery,
            // else ''. Only articles of the 'app' guide or with no guide (zguide < 1 or NULL) are
            // included. GROUP_CONCAT skips only NULLs, so an empty '' still adds a separator:
            // texts "A", "", "C" become "A<br><br><br><br>C".
            cursor = database.rawQuery(" SELECT GROUP_CONCAT(ZDESCRIPTION_ZTEXTHTML, '<br><br>') "
                    + "  FROM (  SELECT coalesce(ZDESCRIPTION.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML "
                    + "FROM ZDESCRIPTION    left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF="
                    + "guide_app.ZLANGUAGECONF "
                    + "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 left join ZLANGUAGE LANGUAGEDEFAULT on "
                    + "LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on LANGUAGEDEFAULT.ZIDMTRIP "
                    + "    where zdescription.zarticle=zarticle.zidmtrip  "
                    + "AND zdescription.zlanguage=LANGUAGEDEFAULT.zcode  ) ,'') "
                    + " AS ZDESCRIPTION_ZTEXTHTML "
                    + " FROM ZARTICLE LEFT JOIN "
                    + " zguide guide_app "
                    + "on  guide_app.zguidetype = 'app' "
                    + " left join ZLANGUAGE LANGUAGE on LANGUAGE.ZUSERLANGUAGE =1 " + GuideJoinSql.guideJoins() + " WHERE "
                    + "ZARTICLE.ZARTICLECATEGORY=" + articleCategoryId + " "
                    + " AND (   ZARTICLE.zguide = guide_app.zidmtrip or ZARTICLE.zguide <1 "
                    + "or ZARTICLE.zguide is null  ) group by zarticle.zidmtrip "
                    + " order by    ZARTICLE.zguide desc , ZARTICLE.zposition asc , case when "
                    + "ZARTICLE.zguide>0 then 1 else 0 end asc)", null);
            // The aggregate yields one row. Its value is NULL when no articles match, and then the
            // loop ends without returning.
            while (cursor != null && cursor.moveToNext()) {
                final String description = cursor.getString(0);
                if (!StringUtils.isEmpty(description)) {
                    return description;
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        // An empty string marks both no match and a failed query, and findDescriptionText relies
        // on this to try the next category.
        return "";
    }
}
