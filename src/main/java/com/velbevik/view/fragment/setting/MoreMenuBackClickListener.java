package com.velbevik.view.fragment.setting;

import android.view.View;

// Closes the More menu.
final class MoreMenuBackClickListener implements View.OnClickListener {
    private final MoreMenuDialog dialog;

    MoreMenuBackClickListener(MoreMenuDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
