/*
 * Opens the login selection dialog on a profile fragment's child fragment manager, passing 54
 * twice, but only when that fragment reports it can show a dialog.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.login.LoginSelectionDialog;

final class LoginClickListener implements View.OnClickListener {
    private final ProfileFragment fragment;

    public LoginClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.canShowDialog()) LoginSelectionDialog.showLoginSelection(fragment.getChildFragmentManager(), 54, 54);
    }
}
