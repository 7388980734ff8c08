package com.velbevik.tools;

import android.content.Context;
import android.widget.Toast;

public final class ToastTools {

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
}
