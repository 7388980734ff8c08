// Stand-in for the Facebook SDK's CallbackManager: it takes activity results and, with no
// Facebook sign-in running, handles none.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        public static CallbackManager create() {
            // Always false; the SDK's manager passes results to registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
