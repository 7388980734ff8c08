/*
 * Tests currency lookups, the current-currency setting and its caching, the selected guide's city
 * currency, and group info and group ancillaries, all on rows inserted directly. Setup adds three
 * currencies keyed by numeric id, with the euro at rate 1.
 */
package com.velbevik.model;

import static com.velbevik.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyAndGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(context);

    @Before
    public void setUp() {
        insert(db, "ZCURRENCY", "ZIDMTRIP", 978, "ZNAME", "EUR", "ZLONGNAME", "Euro", "ZSYMBOL", "€", "ZRATE", 1);
        insert(db, "ZCURRENCY", "ZIDMTRIP", 840, "ZNAME", "USD", "ZLONGNAME", "US Dollar", "ZSYMBOL", "$", "ZRATE", 1.08);
        insert(db, "ZCURRENCY", "ZIDMTRIP", 826, "ZNAME", "GBP", "ZLONGNAME", "Pound", "ZSYMBOL", "£", "ZRATE", 0.85);
    }

    @Test
    public void getAllIsSortedAndAnUnknownIdGivesUsd() {
        // toString gives name(symbol), and the list comes back ordered by name: EUR, GBP, USD.
        ArrayList<Currency> all = Currency.getAll(db);
        assertEquals("[EUR(€), GBP(£), USD($)]", all.toString());
        // An id with no row falls back to USD, so its rate of 1.08 is returned.
        assertEquals(1.08, Currency.getById(db, 12345).rate, 0);
        assertEquals("Pound", Currency.getById(db, 826).longName);
    }

    @Test
    public void currentCurrencyFollowsTheSetting() {
        assertEquals("USD", Currency.getCurrent(db, true).name); // the locale's currency
        // Setting currencyKey to a currency name changes the current currency on the next fresh
        // read.
        AppSettings.getInstance(context).put("currencyKey", "GBP");
        assertEquals("GBP", Currency.getCurrent(db, false).name);
        AppSettings.getInstance(context).put("currencyKey", "EUR");
        // Passing false reuses the answer from the previous read, so the EUR setting only shows
        // once true forces a new read.
        assertEquals("GBP", Currency.getCurrent(db, false).name); // cached
        assertEquals("EUR", Currency.getCurrent(db, true).name);
    }

    @Test
    public void selectedCurrencyIsTheSelectedGuidesCitys() {
        // The selected guide's city, found through the region type whose sku is city, names
        // currency 978. EUR is therefore returned and also cached in AppSettings.
        insert(db, "ZGUIDE", "ZIDMTRIP", 175, "ZISSELECTED", 1);
        insert(db, "ZREGIONTYPE", "ZIDMTRIP", 1, "ZSKU", "city");
        insert(db, "ZCITY", "ZIDMTRIP", 1, "ZGUIDE", 175, "ZREGIONTYPE", 1, "ZCURRENCY", 978);
        assertEquals("EUR(€)", Currency.getSelected(db, context, false).toString());
        assertEquals("EUR", AppSettings.getInstance(context).getCachedSelectedCurrency().name);
    }

    @Test
    public void groupInfoOfTheMainVoyage() throws Exception {
        insert(db, "ZVOYAGE", "ZIDMTRIP", 1001, "ZGROUPID", 4, "ZISMAIN", 1);
        JSONObject group = new JSONObject().put("group_id", 4).put("id", 9).put("name", "Island Travel").put("phone", "+33 1");
        // The saved group's group_id 4 matches the main voyage's ZGROUPID, and that match is how
        // getCurrent finds it. The group's id 9 becomes its shareId.
        GroupInfo.save(db, new JSONArray().put(group), 7, false);
        GroupInfo current = GroupInfo.getCurrent(db);
        assertEquals("Island Travel", current.name);
        assertEquals(9, current.shareId);
        assertTrue(GroupInfo.deleteAll(db));
        assertNull(GroupInfo.getCurrent(db));
    }

    @Test
    public void groupAncillaryNeedsAPositiveId() {
        insert(db, "ZGROUPANCILLARY", "ZGROUPID", 3);
        // Group id 0 has a row too, yet hasGroupAncillary gives false for it, so an id must be
        // positive as well as present.
        insert(db, "ZGROUPANCILLARY", "ZGROUPID", 0);
        assertTrue(GroupAncillary.hasGroupAncillary(3, db));
        assertFalse(GroupAncillary.hasGroupAncillary(0, db));
    }
}
