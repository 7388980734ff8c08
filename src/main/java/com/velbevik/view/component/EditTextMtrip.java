package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// The app's text field.
public class EditTextMtrip extends EditText {

    public EditTextMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
