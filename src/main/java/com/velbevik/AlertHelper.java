/*
 * Static helpers that the screens call to show a dialog, a confirm dialog or a toast, to reopen
 * the current screen for a group, and to close a screen. None keeps state; each acts only on the
 * activity, fragment manager or context passed in.
 */
package com.velbevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.friendly_corsica.guide.R;
import com.velbevik.tools.ToastTools;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.ConfirmDialog;

/**
 * Messages and navigation shared by the screens.
 */
public final class AlertHelper {

    public static void showMessage(BaseMtripActivity activity, String message) {
        // A null listener on the positive button only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.OK, null).show();
    }

    // The service could not be reached.
    public static void showConnectionFailure(BaseMtripActivity activity) {
        // The resource text is a format string whose one argument is the contact address.
        showMessage(activity, activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "contact@travelguide.example"));
    }

    // A message with one button, whose press comes back as a positive action with the code.
    public static void showAlert(FragmentManager fm, String button, String message, int code) {
        ConfirmDialog.show(fm, button, null, message, code, null);
    }

    public static void showEmpty(Activity activity) {
        ToastTools.showToast(activity, R.string.Nothing_to_show);
    }

    // Opens the same screen again on the articles of the group, under the group's title.
    public static void openGroup(Activity activity, String title, String groupId, Intent intent) {
        // Copying leaves the caller's intent unchanged, while the new one keeps its target and
        // extras.
        Intent group = new Intent(intent);
        group.putExtra("facebook-session", groupId);
        group.putExtra("title_key", title);
        activity.startActivity(group);
    }

    // Leaves the screen.
    public static void show(Context context) {
        // A context that is not an activity is ignored.
        if (context instanceof Activity) ((Activity) context).finish();
    }
}
