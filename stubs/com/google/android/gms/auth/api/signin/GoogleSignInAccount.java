// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

/** A signed-in account; the stand-in never makes one. Each getter answers null. */
public class GoogleSignInAccount {
    public String k() { return null; }

    public String s() { return null; }

    public String q() { return null; }

    public String l() { return null; }

    public String getId() { return null; }

    public String y() { return null; }
}
