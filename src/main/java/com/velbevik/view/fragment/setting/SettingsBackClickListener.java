package com.velbevik.view.fragment.setting;

import android.view.View;

// Closes the settings.
final class SettingsBackClickListener implements View.OnClickListener {
    private final SettingsDialog dialog;

    SettingsBackClickListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
