/*
 * Asks for logout confirmation with a confirm dialog whose action id is
 * R.string.Log_out_from_account; ProfileFragment.onPositiveAction runs the logout only when it
 * receives that same action id.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.friendly_corsica.guide.R;
import com.velbevik.view.fragment.dialog.ConfirmDialog;

final class LogoutClickListener implements View.OnClickListener {
    private final ProfileFragment fragment;

    public LogoutClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ConfirmDialog.show(fragment.getChildFragmentManager(), fragment.getString(R.string.Logout), fragment.getString(R.string.Cancel), fragment.getString(R.string.Log_out_from_account), R.string.Log_out_from_account, (String) null);
    }
}
