package com.velbevik.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.friendly_corsica.guide.R;

/**
 * Asks for a line of text. The answer comes back to the listener under REQUEST_CODE.
 */
public class TextInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final int REQUEST_CODE = 570139;
    private EditText input;

    public static TextInputDialog newInstance(String prompt) {
        TextInputDialog dialog = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString("prompt", prompt);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("prompt"))
                .setView(input)
                .setPositiveButton(R.string.OK, this)
                .setNegativeButton(R.string.Cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionListener listener = getActionListener();
        if (listener == null) return;
        if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositiveAction(REQUEST_CODE, input.getText().toString().trim(), null);
        else listener.onNegativeAction(REQUEST_CODE, null, null);
    }
}
