package com.velbevik.view.fragment.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.DatabaseHelper;

/**
 * Base of the app's dialogs. A dialog reports to its parent fragment when that listens, else to
 * the activity.
 */
public class BaseDialogFragment extends DialogFragment {

    public interface ActionListener {
        void onPositiveAction(int action, String message, Object data);

        void onNegativeAction(int action, String message, Object data);

        void onDialogResult(int result);
    }

    // Dismisses the dialog shown under the tag, if any.
    public static void dismissExisting(FragmentManager fm, String tag) {
        Fragment shown = fm.findFragmentByTag(tag);
        if (shown instanceof DialogFragment) ((DialogFragment) shown).dismissAllowingStateLoss();
    }

    // True once the dialog is leaving its activity, or has left it.
    public boolean isClosing() {
        return getActivity() == null || isRemoving() || isDetached() || getActivity().isFinishing();
    }

    public DatabaseHelper getDataSource() {
        return DatabaseHelper.getInstance(getActivity());
    }

    // Where a sign-in comes from, for the account service.
    protected String getLoginSource() {
        return "android:" + getActivity().getPackageName();
    }

    protected ActionListener getActionListener() {
        if (getParentFragment() instanceof ActionListener) return (ActionListener) getParentFragment();
        if (getActivity() instanceof ActionListener) return (ActionListener) getActivity();
        return null;
    }
}
