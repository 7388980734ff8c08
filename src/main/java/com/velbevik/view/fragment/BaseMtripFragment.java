package com.velbevik.view.fragment;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

/**
 * Base of the app's fragments.
 */
public class BaseMtripFragment extends Fragment {
    private static Context appContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    public static DatabaseHelper getDatabase() {
        return DatabaseHelper.getInstance(appContext);
    }

    // True once the fragment is leaving its activity, or has left it.
    public boolean isFinishing() {
        return getActivity() == null || isRemoving() || isDetached() || getActivity().isFinishing();
    }

    public final void performLoginAction(int option) {
        onLoginOption(option);
    }

    protected void onLoginOption(int option) {
        trackEvent("Account", "LoginOption", String.valueOf(option), false);
    }

    // The Facebook session's token, or null when nobody is signed in there.
    protected String getFacebookToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    protected void showProgress(int id) {
        ((BaseMtripActivity) getActivity()).showProgressDialog(id);
    }

    protected void hideProgress(int id) {
        ((BaseMtripActivity) getActivity()).hideProgressDialog(id);
    }

    // Closes the dialog that holds this fragment, or else removes the fragment.
    public void close() {
        if (getParentFragment() instanceof DialogFragment) ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
        else if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public void trackEvent(String category, String action, String label, boolean once) {
        Analytics.trackEvent(category, action, label);
    }
}
