package com.velbevik.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.widget.Toast;

import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.api.AccountApi;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Base of the app's screens: the settings, messages, progress, the connection check, and the
 * answers of the dialogs shown on it, handed on to its fragments.
 */
public class BaseMtripActivity extends FragmentActivity implements BaseDialogFragment.ActionListener {
    protected AppSettings settings;
    private final SparseArray<ProgressDialog> progressDialogs = new SparseArray<>();
    private boolean handingOn;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);
        onCreateContent(savedInstanceState);
    }

    protected void onCreateContent(Bundle savedInstanceState) {
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    public void onBack() {
        finish();
    }

    public void trackEvent(String category, String action, String label, boolean once) {
        Analytics.trackEvent(category, action, label);
    }

    public void trackPage(String page, boolean screen, boolean once) {
        Analytics.trackPage(page);
    }

    // Progress dialogs are kept by id: hideProgressDialog closes the one of the same id.
    public void showProgressDialog(int id) {
        if (progressDialogs.get(id) == null) progressDialogs.put(id, ProgressDialog.show(this, null, null, true));
    }

    public void hideProgressDialog(int id) {
        ProgressDialog dialog = progressDialogs.get(id);
        progressDialogs.remove(id);
        if (dialog != null) dialog.dismiss();
    }

    public void showMessage(int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(R.string.OK, null).show();
    }

    public void showAlert(int titleId, int messageId) {
        new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.OK, null).show();
    }

    public void showInfo(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    // Tells the message and returns false when there is no connection.
    public boolean checkInternetConnection(int messageId) {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) return true;
        showMessage(messageId);
        return false;
    }

    public void logOut() {
        settings.logOut(this, DatabaseHelper.getInstance(this));
    }

    // Asks the service to send the password reset link, then says whether it will come.
    public static void sendPasswordReset(final BaseMtripActivity activity, final String email) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return AccountApi.resetPassword(context, email);
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (activity.isFinishing()) return;
                if (code == 200) activity.showMessage(R.string.We_have_sent_you_an_email_to_reset_your_password);
                else if (code == 201) AlertHelper.showMessage(activity, activity.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, email));
                else AlertHelper.showConnectionFailure(activity);
            }
        }.execute();
    }

    @Override
    public void onPositiveAction(int action, String message, Object data) {
        handOn(0, action, message, data);
    }

    @Override
    public void onNegativeAction(int action, String message, Object data) {
        handOn(1, action, message, data);
    }

    @Override
    public void onDialogResult(int result) {
        handOn(2, result, null, null);
    }

    // Hands a dialog's answer (0 positive, 1 negative, 2 result) on to the fragments shown on the
    // activity that listen. MoreMenuDialog and SettingsDialog hand the answers that are not theirs
    // back here, so an answer that is being handed on goes no further.
    private void handOn(int kind, int action, String message, Object data) {
        if (handingOn) return;
        handingOn = true;
        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof BaseDialogFragment.ActionListener)) continue;
                BaseDialogFragment.ActionListener listener = (BaseDialogFragment.ActionListener) fragment;
                if (kind == 0) listener.onPositiveAction(action, message, data);
                else if (kind == 1) listener.onNegativeAction(action, message, data);
                else listener.onDialogResult(action);
            }
        } finally {
            handingOn = false;
        }
    }
}
