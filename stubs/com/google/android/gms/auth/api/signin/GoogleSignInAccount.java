// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in account; the stand-in never makes one. Each getter answers null. */
public class GoogleSignInAccount {
    public String getDisplayName() { return null; }

    public String getGivenName() { return null; }

    public String getFamilyName() { return null; }

    public String getEmail() { return null; }

    public String getId() { return null; }

    public Uri getPhotoUrl() { return null; }
}
