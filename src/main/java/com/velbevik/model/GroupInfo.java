/*
 * Keeps the travel group's profile in the ZGROUPINFO table. save writes the first JSON object of a
 * server array as a row, choosing high-resolution picture URLs when that setting is on. It also
 * removes any stale logo file and optionally downloads a new one. getCurrent reads back the group
 * of the main voyage, or a row whose zuser matches the current group id setting. deleteAll clears
 * group rows together with custom ancillaries.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.files.FilePaths;
import com.velbevik.network.client.HttpClient;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.velbevik.tools.StringUtils.isBlank;
import static com.velbevik.tools.StringUtils.orEmpty;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class GroupInfo  {

    // groupId comes from ZGROUPID and shareId from zidshare.
    public int groupId, shareId;
    public String name, phone, description, email, facebookPage, pictureBig,
            website, city, country, address1, address2, zip, twitterPage, forwardEmail,
            corporateId, officeId;
    public boolean hasReviewActivities;
    // Stays null when the stored ZGROUPCONTACTS text is blank.
    public JSONObject groupContacts;

    public GroupInfo(int groupId) {
        this.groupId=groupId;
    }

    public GroupInfo() {
    }

    // The id from AppSettings.getCurrentGroupId is matched against the zuser column, which save
    // fills with its userId argument.
    public static GroupInfo getCurrent(Database dbOpenHelper) {
        int groupId=AppSettings.getCurrentGroupId(dbOpenHelper.context);
        return getById(groupId, dbOpenHelper);
    }

    // Returns null when no row matches or on any error, including malformed group contacts JSON.
    private static GroupInfo getById(int groupId, Database dbOpenHelper) {
        Cursor c = null;
        GroupInfo mTripPush;
        try {
            // The scalar subquery takes the ZGROUPID of the zvoyage row with zismain=1. A group
            // row matches when its zgroupid equals that value and the value is positive.
            StringBuilder q = new StringBuilder("SELECT ZGROUPINFO.ZGROUPID, ZGROUPINFO.ZNAME, ZGROUPINFO.zphone, "
                    + "ZGROUPINFO.zemail, ZGROUPINFO.zwebsite, ZGROUPINFO.zdescription, ZGROUPINFO.zfb_page, "
                    + "ZGROUPINFO.zpicture_big, ZGROUPINFO.zpicture_big_x2, ZGROUPINFO.zidshare, ZGROUPINFO.zaddress1, "
                    + "ZGROUPINFO.ztwpage, ZGROUPINFO.zaddress2, ZGROUPINFO.zcity, ZGROUPINFO.zcountry, ZGROUPINFO.zzip , "
                    + "ZGROUPINFO.zforward_email , ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES , ZGROUPINFO.ZGROUPCONTACTS , "
                    + "ZGROUPINFO.ZOFFICEID , ZGROUPINFO.ZCORPORATEID , "
                    + "(select zvoyage.ZGROUPID from zvoyage where zismain=1) as CURRENT_TRAVEL_GROUP_ID "
                    + "FROM ZGROUPINFO WHERE  CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID ");
            // Because AND binds tighter than OR, the filter reads as "main-voyage match OR zuser =
            // groupId". With groupId 0 or less, only the main-voyage match applies.
            q.append(groupId > 0 ? " or zgroupinfo.zuser=" + groupId : "")
                    .append(" order by case when CURRENT_TRAVEL_GROUP_ID>0 then 1 else 10 end asc ");
            c = dbOpenHelper.rawQuery(q.toString(), (String[]) null);
            // Only the first row is read.
            if (c != null && c.moveToFirst()) {
                mTripPush = new GroupInfo(c.getInt(0));
                mTripPush.name           = orEmpty(c.getString(1));
                mTripPush.phone          = orEmpty(c.getString(2));
                mTripPush.email          = orEmpty(c.getString(3));
                mTripPush.website          = orEmpty(c.getString(4));
                mTripPush.description    = orEmpty(c.getString(5));
                mTripPush.facebookPage   = orEmpty(c.getString(6));
                mTripPush.pictureBig     = orEmpty(c.getString(7));
                mTripPush.shareId        = c.getInt(9);
                mTripPush.address1       = orEmpty(c.getString(10));
                mTripPush.twitterPage    = orEmpty(c.getString(11));
                mTripPush.address2       = orEmpty(c.getString(12));
                mTripPush.city           = orEmpty(c.getString(13));
                mTripPush.country        = orEmpty(c.getString(14));
                mTripPush.zip            = orEmpty(c.getString(15));
                mTripPush.forwardEmail   = orEmpty(c.getString(16));
                // True only for a stored 1, which is what save writes for can_review_activities.
                mTripPush.hasReviewActivities   = c.getInt(17) == 1;
                // Index 20 is ZCORPORATEID and index 19 is ZOFFICEID, following the SELECT order.
                mTripPush.corporateId   = orEmpty(c.getString(20));
                mTripPush.officeId  = orEmpty(c.getString(19));
                String grContact=c.getString(18);
                // A JSON parse failure throws into the outer catch, so the whole lookup returns
                // null.
                if (!isBlank(grContact))
                    mTripPush.groupContacts=new JSONObject(grContact);
            } else return null;
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        } finally {
            ErrorLogger.closeCursor(c);
        }
        return mTripPush;
    }

    // Only the first array element is saved. A null array, or a first element that is not an
    // object, writes nothing. Missing keys become "" or 0 through the opt getters.
    public static void save(final Database db, final JSONArray items,
                            final int userId, final boolean saveImages) {
        if (items == null) return;
        try {
            AppSettings ps = AppSettings.getInstance(db.context);
            boolean hiResImages = ps.isHighResPictures();

            try {
                JSONObject o = items.optJSONObject(0);
                if (o == null) return;
                ContentValues cv = new ContentValues();
                cv.put("ZGROUPCONTACTS", o.optString("group_contacts"));
                cv.put("ZUSER", userId);
                cv.put("zaddress1", o.optString("address1"));
                cv.put("zaddress2", o.optString("address2"));
                cv.put("ZGROUPID", o.optInt("group_id"));
                cv.put("zidshare", o.optInt("id"));
                cv.put("zcity", o.optString("city"));
                cv.put("zcountry", o.optString("country"));
                cv.put("zdescription", o.optString("description"));
                cv.put("zemail", o.optString("email"));
                cv.put("zfb_page", o.optString("fb_page"));
                cv.put("zname", o.optString("name"));
                cv.put("zphone", o.optString("phone"));
                cv.put("ztwpage", o.optString("tw_page"));
                cv.put("ZOFFICEID", o.optString("office_id"));
                cv.put("ZCORPORATEID", o.optString("corporate_id"));
                cv.put("ZHAS_REVIEW_ACTIVITIES", o.optBoolean("can_review_activities") ? 1 : 0);
                // A blank or missing language_code is stored as "en".
                String lng = o.optString("language_code");
                if (!StringUtils.isBlank(lng)) {
                    cv.put("zlanguage", lng);
                }else cv.put("zlanguage", "en");
                // The x2 URL is used only when the high-resolution setting is on and that URL is
                // non-blank. For example, with the setting on and an empty picture_app_x2,
                // picture_app is stored.
                cv.put("zpicture_app", !hiResImages || StringUtils.isBlank(o.optString("picture_app_x2")) ? o.optString("picture_app") : o.optString("picture_app_x2"));
                String urlForDownload = !hiResImages || StringUtils.isBlank(o.optString("picture_big_x2")) ? o.optString("picture_big") : o.optString("picture_big_x2");
                cv.put("zpicture_big", urlForDownload);
                cv.put("zwebsite", o.optString("website"));

                cv.put("zforward_email", o.optString("forward_email"));

                cv.put("zzip", o.optString("zip"));
                db.insert("ZGROUPINFO", cv);
                // The old logo is deleted even when saveImages is false. The path uses the same
                // pattern as getLogoFileName. If group_id is missing, getString throws after the
                // insert, so the row remains but no file work happens.
                if (!StringUtils.isBlank(urlForDownload)){
                    FilePaths appFolders = FilePaths.getInstance(db.context);
                    String savedFile = appFolders.getImagesDir() + "/picture_app_logo_img_" + o.getString("group_id") + ".png";
                    File file = new File(savedFile);
                    if (file.exists()) file.delete();
                    if (saveImages)
                        HttpClient.download(urlForDownload, savedFile, db.context);
                }
            } catch (Exception e) {
                // Errors here are logged after whatever was already written, and the method
                // returns normally.
                ErrorLogger.log(e, false);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
    }

    // Always returns true, even when a delete throws. If the first delete fails, the ZANCILLARY
    // delete is skipped.
    public static boolean deleteAll(Database db) {
        try {
            db.delete("ZGROUPINFO", (String) null);
            db.delete("ZANCILLARY", "ZISCUSTOM=1");
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return true;
    }

    // For example, groupId 42 gives "picture_app_logo_img_42.png", matching the file save writes
    // under the images directory.
    public String getLogoFileName() {
        return "picture_app_logo_img_" + this.groupId + ".png";
    }
}
