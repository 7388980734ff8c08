package com.velbevik.view.fragment.login;

import android.view.View;

// Closes the login selection.
final class BackClickListener implements View.OnClickListener {
    private final LoginSelectionFragment fragment;

    BackClickListener(LoginSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.close();
    }
}
