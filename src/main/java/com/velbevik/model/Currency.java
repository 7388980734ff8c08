/*
 * Reads currency rows from the ZCURRENCY table into plain value objects, either as a full list or
 * as a single entry looked up by name or id. Single lookups fall back to the USD row when nothing
 * matches or the query fails, and to an empty object when USD is also absent. getSelected derives
 * a currency from the selected guide's city, while getCurrent uses the saved "currencyKey" setting
 * or the default locale's currency code. Both results are cached in AppSettings, and each has its
 * own cache slot.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.LanguageSql;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.DownloadState;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import static com.velbevik.tools.ErrorLogger.log;

public final class Currency  {

    /**
     * name is the ZNAME lookup key in getByName, and together with symbol it drives toString and
     * equals.
     */
    public String name, longName, symbol;
    public double rate;
    /**
     * Holds ZIDMTRIP; isValid needs it above zero.
     */
    public int idMtrip;

    public Currency() {
    }

    public Currency(int idMtrip) {
        this.idMtrip = idMtrip;
    }

    /**
     * Rows come back ordered by zname. Rows read before an error stay in the list, so the result
     * is never null but may be partial or empty.
     */
    public static ArrayList<Currency> getAll(Database db) {
        ArrayList<Currency> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("zcurrency", LanguageSql.CURRENCY_COLUMNS, null, new String[0], "zname");
            // A null cursor leaves the list empty.
            while (c != null && c.moveToNext()) {
                Currency t = new Currency();
                t.name      = c.getString(c.getColumnIndex("ZNAME"));
                t.longName  = c.getString(c.getColumnIndex("ZLONGNAME"));
                t.symbol    = c.getString(c.getColumnIndex("ZSYMBOL"));
                t.rate      = c.getDouble(c.getColumnIndex("ZRATE"));
                t.idMtrip   = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                list.add(t);
            }
        } catch (Throwable t) {
            log(t, false);
        } finally {
            // Runs on every path, so the cursor is released even after a read error.
            ErrorLogger.closeCursor(c);
        }
        return list;
    }

    /**
     * Uses the first matching row. A miss or any exception switches to getUsd, which itself
     * catches its errors, so this never returns null.
     */
    private static Currency getByName(Database db, String name) {
        Cursor c = null;
        Currency item = new Currency();
        try {
            c = db.query("ZCURRENCY", LanguageSql.CURRENCY_COLUMNS, "ZNAME=?", new String[]{name});
            if (c != null && c.moveToFirst()) {
                String n   = c.getString(c.getColumnIndex("ZNAME"));
                String ln  = c.getString(c.getColumnIndex("ZLONGNAME"));
                String s  = c.getString(c.getColumnIndex("ZSYMBOL"));
                item.name = n;
                item.longName = ln;
                item.symbol = s;
                item.rate=c.getDouble(c.getColumnIndex("ZRATE"));
                item.idMtrip=c.getInt(c.getColumnIndex("ZIDMTRIP"));
            } else {
                // For example, a name with no ZNAME row returns the USD entry instead.
                item = getUsd(db);
            }
        } catch (Throwable t) {
            log(t, false);
            item = getUsd(db);
        } finally {
            ErrorLogger.closeCursor(c);
        }
        return item;
    }

    // Fallback: the USD entry, or an empty currency when it is missing
    private static Currency getUsd(Database db) {
        // When the USD row is missing, the strings stay null and rate and idMtrip stay 0, so
        // isValid returns false.
        Cursor c = null;
        Currency item = new Currency();
        try {
            c = db.query("ZCURRENCY", LanguageSql.CURRENCY_COLUMNS, "ZNAME=?", new String[]{"USD"});
            if (c != null && c.moveToFirst()) {
                String n   = c.getString(c.getColumnIndex("ZNAME"));
                String ln  = c.getString(c.getColumnIndex("ZLONGNAME"));
                String s  = c.getString(c.getColumnIndex("ZSYMBOL"));
                item.name = n;
                item.longName = ln;
                item.symbol = s;
                item.rate=c.getDouble(c.getColumnIndex("ZRATE"));
                item.idMtrip=c.getInt(c.getColumnIndex("ZIDMTRIP"));
            }
        } catch (Throwable t) {
            log(t, false);
        } finally {
            ErrorLogger.closeCursor(c);
        }
        return item;
    }

    /**
     * Same shape as getByName but keyed on ZIDMTRIP, with the int bound as a string argument.
     */
    public static Currency getById(Database db, int idMtrip) {
        Cursor c = null;
        Currency item = new Currency();
        try {
            c = db.query("ZCURRENCY", LanguageSql.CURRENCY_COLUMNS, "ZIDMTRIP=?", new String[]{String.valueOf(idMtrip)});
            if (c != null && c.moveToFirst()) {
                String n   = c.getString(c.getColumnIndex("ZNAME"));
                String ln  = c.getString(c.getColumnIndex("ZLONGNAME"));
                String s  = c.getString(c.getColumnIndex("ZSYMBOL"));
                item.name = n;
                item.longName = ln;
                item.symbol = s;
                item.rate=c.getDouble(c.getColumnIndex("ZRATE"));
                item.idMtrip=c.getInt(c.getColumnIndex("ZIDMTRIP"));
            } else {
                item = getUsd(db);
            }
        } catch (Throwable t) {
            log(t, false);
            item = getUsd(db);
        } finally {
            ErrorLogger.closeCursor(c);
        }
        return item;
    }

    /**
     * Goes through getSelected with the cache enabled, using the database's own context.
     */
    public static Currency getForUser(Database db) {
        return getSelected(db, db.context, false);
    }

    /**
     * A non-null cached value wins. Otherwise this joins the selected guide (zisselected=1) to its
     * city-type region's city and that city's currency. Because the joins are LEFT JOINs, a
     * missing city or currency yields a null name and so a null result. idMtrip is not selected,
     * so a returned object keeps idMtrip 0.
     */
    @SuppressWarnings("ConstantConditions")
    public static Currency getSelected(Database db, Context context, boolean skipCache) {
        if (!skipCache && AppSettings.getInstance(context).getCachedSelectedCurrency() != null)
            return AppSettings.getInstance(context).getCachedSelectedCurrency();
        Currency currency = null;
        Cursor c = null;
        try {
            String q = " SELECT zcurrency.zname,zcurrency.zlongname,zcurrency.zsymbol,zcurrency.zrate"
                    + " FROM zguide LEFT JOIN zregiontype ON zregiontype.zsku='city'"
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype"
                    + " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency"
                    + " WHERE  zguide.zisselected=1 LIMIT 1 ";
            // Columns are read by position, so indexes 0 to 3 must follow the SELECT order.
            c = db.rawQuery(q, (String[])null);
            while (c != null && c.moveToNext()) {
                String cn = c.getString(0);
                // A blank name means the joins found no currency, so the row is skipped.
                if (StringUtils.isBlank(cn)) continue;
                currency = new Currency();
                currency.name     = cn;
                currency.longName = c.getString(1);
                currency.symbol   = c.getString(2);
                currency.rate     = c.getDouble(3);
                // only the first row with a currency name is used
                break;
            }
        } catch (Throwable t) {
            log(t, false);
        } finally {
            ErrorLogger.closeCursor(c);
        }
        // A null result is cached too, but a cached null is not treated as a hit, so the query
        // runs again next time.
        if (!skipCache)
            AppSettings.getInstance(context).setCachedSelectedCurrency(currency);
        return currency;
    }

    /**
     * Returns null only when an exception escapes. Otherwise getForLocale supplies the value,
     * which is then cached unless skipCache is set.
     */
    public static Currency getCurrent(Database db, boolean skipCache) {
        try {
            if (!skipCache) {
                // This cache slot is separate from the selected-currency slot that getSelected
                // uses.
                Currency cached = AppSettings.getInstance(db.context).getCachedCurrency();
                if (cached != null) return cached;
            }
            Currency current = getForLocale(db);
            if (!skipCache) AppSettings.getInstance(db.context).setCachedCurrency(current);
            return current;
        } catch (Exception t) {
            log(t, false);
        }
        return null;
    }

    /**
     * The saved "currencyKey" setting wins; otherwise the default locale's currency code from
     * DownloadState.currencyOf is used. For example, with no saved key and a locale whose code is
     * "EUR", this looks up ZNAME "EUR" and falls back to USD if it is absent. The method returns
     * null only when db is null or the fallback throws.
     */
    public static Currency getForLocale(Database db) {
        try {
            AppSettings as = AppSettings.getInstance(db.context);
            String code =  as.getString("currencyKey", DownloadState.currencyOf(Locale.getDefault()).getCurrencyCode());
            return getByName(db, code);
        } catch (Exception e){
            log(e, false);
            // A null db fails at db.context, so this guard is what lets the method return null
            // instead of throwing again.
            if (db != null){
                try {
                    return getUsd(db);
                } catch (Exception e0) {
                    log(e, false);
                }
            }
            return null;
        }
    }

    /**
     * Any object whose toString matches case-insensitively counts as equal, so "eur(x)" equals
     * "EUR(X)". Null fields render as "null".
     */
    @Override
    public boolean equals(Object o) {
        return o != null && toString().equalsIgnoreCase(o.toString());
    }

    @Override
    public String toString() {
        // For example, name "EUR" with symbol "€" gives "EUR(€)".
        return name + "("+symbol+")";
    }

    /**
     * Both a positive id and a non-blank name are required, so objects built by getSelected or by
     * the empty USD fallback are not valid.
     */
    public boolean isValid() {
        return idMtrip > 0 && !StringUtils.isBlank(name);
    }
}
