package com.velbevik.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * A message with up to two choices. The choice comes back to the listener with the action id and
 * the parameter.
 */
public class ConfirmDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    // A null label leaves its button out.
    public static void show(FragmentManager fm, String positive, String negative, String message, int action, String param) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("message", message);
        args.putInt("action", action);
        args.putString("param", param);
        dialog.setArguments(args);
        dialog.show(fm, ConfirmDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), this)
                .setNegativeButton(args.getString("negative"), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionListener listener = getActionListener();
        if (listener == null) return;
        int action = getArguments().getInt("action");
        String param = getArguments().getString("param");
        if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositiveAction(action, param, null);
        else listener.onNegativeAction(action, param, null);
    }
}
