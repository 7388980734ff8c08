/*
 * Reads articles from ZARTICLE into Article objects, and a row becomes an ArticleGroup when
 * another row names it as its super-article. findArticles builds the WHERE clause for one level of
 * the tree plus the guide filter, and read runs the single shared query, ordered by position and
 * then id. read takes columns by their index in COLUMNS. Both id and articleId get ZIDMTRIP, while
 * rowId keeps Z_PK.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

/**
 * An article of the guides (ZARTICLE), or an entry of a menu.
 */
public class Article {
    /**
     * Column order is fixed: read takes Z_PK at 0, ZIDMTRIP at 1, ZTITLE at 2 and the child test
     * at 3. The EXISTS gives 1 when any row's ZSUPERARTICLE equals this row's ZIDMTRIP.
     */
    static final String COLUMNS = "ZARTICLE.Z_PK, ZARTICLE.ZIDMTRIP, ZARTICLE.ZTITLE,"
            + " EXISTS (SELECT 1 FROM ZARTICLE CHILD WHERE CHILD.ZSUPERARTICLE = ZARTICLE.ZIDMTRIP) ";

    public int id, articleId, rowId;
    public String title, icon, content;

    public Article(int id, String title, String icon) {
        this.id = id;
        // Both ids start equal; only rowId, set by read, holds the table's own key.
        this.articleId = id;
        this.title = title;
        this.icon = icon;
    }

    public Article(int id, String title, String icon, String content) {
        this(id, title, icon);
        this.content = content;
    }

    /**
     * The general-info articles under the group parentId, or at the top (no parent) when it is
     * null. Unless allGuides is set, only those of the selected guide or of no guide.
     */
    public static ArrayList<Article> findArticles(Database db, String parentId, boolean allGuides) {
        // At the top, a null, zero or negative ZSUPERARTICLE counts as no parent, and only
        // articles whose category has SKU general_info qualify; under a parent, the id is bound to
        // the single placeholder.
        String where = parentId == null
                ? "ifnull(ZARTICLE.ZSUPERARTICLE, 0) <= 0 AND ZARTICLE.ZARTICLECATEGORY IN (SELECT ZIDMTRIP FROM ZARTICLECATEGORY WHERE ZSKU = 'general_info')"
                : "ZARTICLE.ZSUPERARTICLE = ?";
        // A null or non-positive ZGUIDE means the article belongs to no guide and is always kept.
        if (!allGuides) {
            where += " AND (ifnull(ZARTICLE.ZGUIDE, 0) <= 0 OR ZARTICLE.ZGUIDE IN (SELECT ZIDMTRIP FROM ZGUIDE WHERE ZISSELECTED = 1))";
        }
        // The argument array must match the placeholders: none at the top, one under a parent.
        return read(db, where, parentId == null ? new String[0] : new String[]{parentId});
    }

    static ArrayList<Article> read(Database db, String where, String[] args) {
        ArrayList<Article> articles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The where text is spliced into the SQL, while values reach it only through args.
            cursor = db.rawQuery("SELECT " + COLUMNS + " FROM ZARTICLE WHERE " + where + " ORDER BY ZARTICLE.ZPOSITION, ZARTICLE.ZIDMTRIP", args);
            while (cursor.moveToNext()) {
                Article article = cursor.getInt(3) == 1
                        ? new ArticleGroup(cursor.getInt(1), cursor.getString(2))
                        : new Article(cursor.getInt(1), cursor.getString(2), null);
                article.rowId = cursor.getInt(0);
                articles.add(article);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return articles;
    }

    // A group is listed even without a description of its own.
    public static boolean isExcluded(String articleId, Database db) {
        // True when at least one article names this id as its super-article, that is, when the
        // article is a group.
        return db.exists("ZARTICLE", "ZSUPERARTICLE = ?", new String[]{articleId});
    }
}
