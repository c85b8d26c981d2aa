// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}
