// Stand-in for the app store's billing service, which can't be had here: every purchase answers
// unpaid.
package com.velbevik.dao.services;

import android.app.Activity;
import android.widget.Toast;

/**
 * Every purchase request shows a short toast naming the sku and reports false; restore,
 * showProgress and silent do not change that.
 */
public final class PurchaseService {

    // Returns whether the product is paid for: never, here.
    public static boolean launch(Activity activity, boolean restore, boolean showProgress, boolean silent, String sku) {
        Toast.makeText(activity, "Not purchased: " + sku, Toast.LENGTH_SHORT).show();
        return false;
    }
}
