// Stand-in for the Facebook SDK's LoginManager: no Facebook sign-in is possible here, so a
// registered callback is never called and logging out has nothing to end.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers nothing, unlike the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
    }

    /**
     * The SDK's clears token and profile.
     */
    public void logOut() {
    }
}
