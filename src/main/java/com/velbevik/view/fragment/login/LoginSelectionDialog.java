/*
 * Full-screen dialog that hosts a LoginSelectionFragment and relays its login result upward.
 * showLoginSelection puts the login mode and Facebook session status in the arguments, and
 * onViewCreated hands that same bundle to the child fragment. Because the child is added through
 * the child fragment manager, its getParentFragment() is this dialog. The dialog's onLoggedIn
 * forwards the result to its own parent fragment or activity and then dismisses.
 */
package com.velbevik.view.fragment.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.friendly_corsica.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class LoginSelectionDialog extends BaseDialogFragment implements LoginSelectionFragment.LoginListener {

    public static void showLoginSelection(final FragmentManager fm, final int loginMode, final int facebookSessionStatus) {
        BaseDialogFragment.dismissExisting(fm, LoginSelectionDialog.class.toString());

        final LoginSelectionDialog dialog = new LoginSelectionDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        // These keys must match the ones LoginSelectionFragment.onCreate reads, where a missing
        // key yields -1.
        arguments.putInt("MODE_KEY", loginMode);
        arguments.putInt("facebook-session", facebookSessionStatus);
        dialog.setArguments(arguments);

        dialog.show(fm, LoginSelectionDialog.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_selection_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // add fragment, unless the child fragment manager restored it (as after a rotation):
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction addFragment = getChildFragmentManager().beginTransaction();
        LoginSelectionFragment loginSelectionFragment = new LoginSelectionFragment();
        // The child reads the mode and session from the very bundle given to this dialog, so both
        // see the same values.
        loginSelectionFragment.setArguments(getArguments());
        addFragment.add(R.id.fragment_container, loginSelectionFragment);
        addFragment.commit();
    }

    @Override
    public final void onLoggedIn(int loginMode, int facebookSessionStatus) {

        // notify caller:
        if (getParentFragment() instanceof LoginSelectionFragment.LoginListener) {
            ((LoginSelectionFragment.LoginListener)getParentFragment()).onLoggedIn(loginMode, facebookSessionStatus);
        }
        else if (getActivity() instanceof LoginSelectionFragment.LoginListener) {
            ((LoginSelectionFragment.LoginListener)getActivity()).onLoggedIn(loginMode, facebookSessionStatus);
        }
        // The dialog is dismissed after the caller is notified, whether or not any listener was
        // found.
        dismiss();
    }
}
