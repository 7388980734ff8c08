/*
 * Click handler that opens the sign-up form for the LoginSelectionFragment it holds, through
 * showJoinForm, which picks the form from the fragment's mode.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class JoinClickListener implements View.OnClickListener {
    private final LoginSelectionFragment fragment;

    public JoinClickListener(final LoginSelectionFragment loginSelectionFragment) {
        super();
        this.fragment = loginSelectionFragment;
    }

    @Override
    public final void onClick(View v) {
        LoginSelectionFragment.showJoinForm(this.fragment);
    }
}
