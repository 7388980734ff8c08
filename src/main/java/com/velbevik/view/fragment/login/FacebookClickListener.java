/*
 * Click handler that starts the Facebook login on the LoginSelectionFragment it was built with,
 * through that fragment's static startFacebookLogin helper.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class FacebookClickListener implements View.OnClickListener {
    private final LoginSelectionFragment fragment;

    public FacebookClickListener(final LoginSelectionFragment loginSelectionFragment) {
        this.fragment = loginSelectionFragment;
    }

    @Override
    public final void onClick(View v) {
        LoginSelectionFragment.startFacebookLogin(this.fragment);
    }
}
