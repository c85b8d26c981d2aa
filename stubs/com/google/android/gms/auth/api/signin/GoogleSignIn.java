// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The sign-in status code for "sign in required". */
    private static final int SIGN_IN_REQUIRED = 4;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Every result says no account is signed in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(new ApiException(SIGN_IN_REQUIRED));
    }
}
