// Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): nobody is ever signed in.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/** Takes the callback; no sign-in ever completes, so it is never called. */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    }
}
