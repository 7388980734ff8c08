/*
 * Tests the ArticleDescription lookups on rows inserted straight into the database. It covers
 * which language's row is picked, external links with affiliate ids, inserting and deleting notes,
 * and the guide description text. All tests share the setup's selected guide, its language
 * configuration and three descriptions.
 */
package com.velbevik.model;

import static com.velbevik.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.dao.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleDescriptionTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    // The selected guide speaks English (its default) and French; the user reads French.
    @Before
    public void setUp() {
        // The guide's ZLANGUAGECONF 1 ties it to the two configuration items below. The French
        // language row carries ZUSERLANGUAGE 1, which makes French the language tried first.
        insert(db, "ZGUIDE", "ZIDMTRIP", 175, "ZISSELECTED", 1, "ZLANGUAGECONF", 1, "ZGUIDETYPE", "app");
        insert(db, "ZLANGUAGE", "ZIDMTRIP", 1, "ZCODE", "en");
        insert(db, "ZLANGUAGE", "ZIDMTRIP", 2, "ZCODE", "fr", "ZUSERLANGUAGE", 1);
        insert(db, "ZLANGUAGECONFITEM", "ZLANGUAGECONF", 1, "ZLANGUAGE", 1, "ZDEFAULTLANGUAGE", 1);
        insert(db, "ZLANGUAGECONFITEM", "ZLANGUAGECONF", 1, "ZLANGUAGE", 2);
        // Article 110 has category 6, the category findDescriptionText falls back to when no
        // category 38 article exists.
        insert(db, "ZARTICLE", "ZIDMTRIP", 110, "ZARTICLECATEGORY", 6, "ZGUIDE", 175);
        insert(db, "ZDESCRIPTION", "ZARTICLE", 110, "ZLANGUAGE", "en", "ZSUBJECT", "Climate", "ZTEXTHTML", "Mild");
        insert(db, "ZDESCRIPTION", "ZARTICLE", 110, "ZLANGUAGE", "fr", "ZSUBJECT", "Climat", "ZTEXTHTML", "Doux");
        // Article 101 has only an English description and no ZARTICLE row, yet lookups by its id
        // still find it.
        insert(db, "ZDESCRIPTION", "ZARTICLE", 101, "ZLANGUAGE", "en", "ZSUBJECT", "Ferries", "ZTEXTHTML", "From Nice");
    }

    @Test
    public void findsTheUsersLanguageElseTheGuidesDefault() {
        // Article 110 has a French row, so the user's language wins. Article 101 has only English,
        // the guide's default. Article 999 has no row at all and gives null.
        assertEquals("Climat", ArticleDescription.findDescription(110, db).subject);
        ArticleDescription fallback = ArticleDescription.findDescription(101, db);
        assertEquals("From Nice", fallback.html);
        assertEquals(101, fallback.articleRef);
        assertNull(ArticleDescription.findDescription(999, db));
    }

    @Test
    public void findExternalLinkFallsBackAndPutsTheAffiliateIdIn() {
        // The link contains a placeholder that findExternalLink replaces with the affiliate id it
        // reaches through ZSOURCE, ZSOURCETYPE and ZANCILLARY: description 40 leads to source type
        // 3, which leads to ancillary id A42.
        insert(db, "ZDESCRIPTION", "ZIDMTRIP", 40, "ZPOI", 500, "ZLANGUAGE", "en", "ZEXTERNALLINK", "https://book.example/stay?aff=---affiliate_id---");
        insert(db, "ZSOURCE", "ZMODELTYPE", "description", "ZMODELID", 40, "ZSOURCETYPE", 3);
        insert(db, "ZSOURCETYPE", "ZIDMTRIP", 3);
        insert(db, "ZANCILLARY", "ZSOURCETYPE", 3, "ZAFFILIATE_ID", "A42");
        // Point 500 has only an English row, so the lookup fell back to the default language and
        // still applied the affiliate id.
        assertEquals("https://book.example/stay?aff=A42", ArticleDescription.findExternalLink(500, db));
        // Point 501's only row is in German, which is neither configured language, and its link is
        // not a URL, so the lookup returns null.
        insert(db, "ZDESCRIPTION", "ZPOI", 501, "ZLANGUAGE", "de", "ZEXTERNALLINK", "not a link");
        assertNull(ArticleDescription.findExternalLink(501, db));
    }

    @Test
    public void hasDescriptionInEitherLanguage() {
        assertTrue(ArticleDescription.hasDescription(110, db));
        assertTrue(ArticleDescription.hasDescription(101, db));
        assertFalse(ArticleDescription.hasDescription(120, db));
    }

    private int rows(String where) {
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM ZDESCRIPTION WHERE " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void insertReplacesInTheUsersLanguageAndDeleteRemoves() {
        assertTrue(ArticleDescription.insertDescription("<p>Note</p>", "local-1", db));
        // The second insert for the same local id replaces the first instead of adding a row. It
        // trims the surrounding spaces and stores the text under the user's language, French.
        assertTrue(ArticleDescription.insertDescription(" <p>Note 2</p> ", "local-1", db));
        assertEquals(1, rows("ZPOIIDLOCAL='local-1' AND ZLANGUAGE='fr' AND ZTEXTHTML='<p>Note 2</p>'"));

        // deleteDescriptions takes three numeric ids and a local id, and -1 or null marks the ones
        // not in use. With all four unset it deletes nothing and returns false.
        assertTrue(ArticleDescription.deleteDescriptions(-1, -1, -1, "local-1", db));
        assertEquals(0, rows("ZPOIIDLOCAL='local-1'"));
        insert(db, "ZDESCRIPTION", "ZPOIIDSHARE", 77, "ZTEXTHTML", "x");
        assertTrue(ArticleDescription.deleteDescriptions(-1, -1, 77, null, db));
        assertEquals(0, rows("ZPOIIDSHARE=77"));
        assertFalse(ArticleDescription.deleteDescriptions(-1, -1, -1, null, db));
    }

    @Test
    public void descriptionTextIsCategory38ElseCategory6() {
        // With no category 38 article, the French text of category 6 article 110 is returned. Once
        // a category 38 article exists, its only text, which is English, is returned instead.
        assertEquals("Doux", ArticleDescription.findDescriptionText(db));
        insert(db, "ZARTICLE", "ZIDMTRIP", 200, "ZARTICLECATEGORY", 38, "ZGUIDE", 175);
        insert(db, "ZDESCRIPTION", "ZARTICLE", 200, "ZLANGUAGE", "en", "ZTEXTHTML", "About the guide");
        assertEquals("About the guide", ArticleDescription.findDescriptionText(db));
    }
}
