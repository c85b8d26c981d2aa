// Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): nobody is ever signed in.
package com.facebook.login;

public class LoginResult {
    /** The access token of the sign-in; there is none here. */
    public Object getAccessToken() {
        return null;
    }
}
