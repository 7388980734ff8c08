/*
 * Loads the user's display name and picture key on a background thread and applies them to a
 * ProfileFragment's views. The result is a two-element array: index 0 is the name, and index 1 is
 * the stored credentials id as text, or "" when the id is not positive. When the SDK is usable and
 * the stored name or picture URL is missing, the task fills them from the current SDK profile and
 * saves them before returning.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.velbevik.files.FilePaths;
import com.velbevik.model.UserCredentials;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;

final class ProfileInfoTask extends AsyncTask<Void, Void, String[]> {
    final ProfileFragment fragment;

    ProfileInfoTask(ProfileFragment profile) {
        fragment = profile;
    }

    @Override
    protected String[] doInBackground(Void... voids) {
        return loadProfileInfo();
    }

    @Override
    protected final void onPostExecute(String[] data) {
        super.onPostExecute(data);
        // A null result, from an exception or a missing token or profile, leaves the views
        // unchanged.
        if (!fragment.isFinishing() && data != null) {
            ProfileFragment profile = fragment;
            if (!profile.isFinishing() && profile.profileIcon != null) {
                if (StringUtils.isEmpty(data[1])) profile.profileIcon.setImageBitmap(null);
                else {
                    Context context = profile.profileIcon.getContext();
                    // The image key is the id text with spaces removed plus a suffix, loaded from
                    // the images directory; for example, id 42 gives "42_cover_img". An empty id
                    // clears the icon instead.
                    ImageLoader.load(data[1].trim().replaceAll(" ", "") + "_cover_img", FilePaths.getInstance(context).getImagesDir(), profile.profileIcon, null);
                }
            }
            if (fragment.nameView != null) {
                fragment.nameView.setText(data[0]);
            }
        }
    }

    private String[] loadProfileInfo() {
        try {
            Context context = fragment.getActivity().getApplicationContext();
            UserCredentials credentials = AppSettings.getInstance(context).getCredentials(context);
            if (fragment.isFacebookUsable() && (StringUtils.isEmpty(credentials.name) || StringUtils.isEmpty(credentials.getPictureUrl(context)))) {
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                String token = currentToken != null ? currentToken.getToken() : null;
                if (token != null) {
                    if (AccessToken.getCurrentAccessToken() == null) return null;
                    Profile currentProfile = Profile.getCurrentProfile();
                    if (currentProfile == null) return null;
                    // The cleaned first name is saved. The picture URL, built from the profile id,
                    // is saved only when none is stored yet.
                    String name = StringUtils.clean(currentProfile.getFirstName());
                    AppSettings.saveUserName(name, context);
                    if (StringUtils.isEmpty(credentials.getPictureUrl(context))) {
                        String badge = "https://graph.facebook.com/" + currentProfile.getId() + "/picture?type=normal";
                        AppSettings.savePictureUrl(badge, context);
                    }
                    // Even on this path the id part comes from the credentials read at the start,
                    // not from the SDK profile.
                    return new String[]{name, credentials.id > 0 ? "" + credentials.id : ""};
                }
            }
            return new String[]{credentials.name, credentials.id > 0 ? "" + credentials.id : ""};
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
            return null;
        }
    }
}
