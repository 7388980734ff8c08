/*
 * Wraps the account calls of the service: each public method posts its fields through send, and
 * the two sign-in methods then go through signIn, which on success stores the credentials and
 * fetches the picture. No state is kept between calls.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.files.FilePaths;
import com.velbevik.network.client.HttpClient;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

/**
 * The account requests. Each returns the service's code (200 ok, 201 not validated or unknown,
 * 202 email not confirmed, 203 wrong password, 205 email taken, 208 confirmed), or -1 when the
 * request fails. A successful sign-in stores the credentials and fetches the user's picture.
 */
public final class AccountApi {
    private static final String ACCOUNT_URL = "https://api.guideservice.example/v1/account/";

    public static int login(Context context, String email, String password, String source) {
        return signIn(context, "login", "email", email, "password", password, "source", source);
    }

    public static int loginWithFacebook(Context context, DatabaseHelper db, String facebookToken) {
        return signIn(context, "facebook", "facebook_token", facebookToken);
    }

    public static int register(Context context, int mode, String name, String email, String password) {
        return send(context, "register", "mode", mode, "name", name, "email", email, "password", password).optInt("code", -1);
    }

    public static int resendConfirmation(String email, Context context) {
        return send(context, "resend_confirmation", "email", email).optInt("code", -1);
    }

    public static int resetPassword(Context context, String email) {
        return send(context, "password_reset", "email", email).optInt("code", -1);
    }

    private static int signIn(Context context, String action, Object... fields) {
        JSONObject answer = send(context, action, fields);
        // A missing code, as in the empty object that send returns on failure, reads as -1.
        int code = answer.optInt("code", -1);
        if (code == 200 || code == 208) {
            int id = answer.optInt("id");
            String picture = answer.optString("picture_url");
            // Credentials are saved before the picture download, so a failed download still leaves
            // the user signed in and the code unchanged.
            AppSettings.getInstance(context).saveCredentials(answer.optString("token"), id,
                    answer.optString("name"), answer.optString("email"), picture);
            try {
                // The picture goes to the images folder as <id>_cover_img, e.g. 42_cover_img for
                // user 42; a blank URL skips the download.
                if (!StringUtils.isBlank(picture)) HttpClient.download(picture, FilePaths.getInstance(context).getImagesDir() + "/" + id + "_cover_img", context);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        return code;
    }

    // Posts the fields (name, value, …) as JSON; the answer, or {} when the request fails.
    private static JSONObject send(Context context, String action, Object... fields) {
        try {
            JSONObject body = new JSONObject();
            // Fields alternate name then value; an odd count runs past the end, throws, and so
            // yields {} and code -1.
            for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
            String answer = HttpClient.request(ACCOUNT_URL + action, body, new JSONObject(), "POST", context).body;
            // An answer that is not a JSON object also throws here and ends as {}.
            return new JSONObject(answer);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return new JSONObject();
        }
    }
}
