// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default sign-in options. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /** Asks for the e-mail address too. */
        public Builder requestEmail() {
            return this;
        }

        /** Builds the options. */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
