/*
 * Click handler that passes its LoginSelectionFragment to showLoginForm, which opens the sign-in
 * form matching the fragment's mode, or none.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
    private final LoginSelectionFragment fragment;

    public LoginClickListener(final LoginSelectionFragment loginSelectionFragment) {
        this.fragment = loginSelectionFragment;
    }

    @Override
    public final void onClick(View v) {
        LoginSelectionFragment.showLoginForm(this.fragment);
    }
}
