/*
 * Walks the ZARTICLE tree one level at a time: it reads a group's children through Article's
 * shared reader, and it finds a single article's parent.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

// An article that holds other articles.
public final class ArticleGroup extends Article {

    public ArticleGroup(int id, String title) {
        super(id, title, null);
    }

    public static ArrayList<Article> findGroupArticles(String groupId, Database db) {
        // Children come in position order, and each one is itself an ArticleGroup when it has
        // children.
        return read(db, "ZARTICLE.ZSUPERARTICLE = ?", new String[]{groupId});
    }

    // The group that holds the article, or 0 at the top.
    public static int findGroupId(int articleId, Database db) {
        Cursor cursor = null;
        try {
            cursor = db.query("ZARTICLE", new String[]{"ifnull(ZSUPERARTICLE, 0)"}, "ZIDMTRIP = ?", new String[]{String.valueOf(articleId)});
            // An unknown id and a top-level article both give 0; query errors reach the caller
            // once the cursor is closed.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
    }
}
