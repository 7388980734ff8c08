/*
 * Click listener that dismisses the AuthDialogFragment passed to it; that dialog attaches it to
 * its back button.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private final AuthDialogFragment dialog;

	public DismissClickListener(AuthDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
