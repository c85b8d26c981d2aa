// Stand-in for the Facebook sign-in SDK (a sign-in service, not rebuilt): nobody is ever signed in.
package com.facebook;

import android.content.Intent;

/** Hands activity results to the sign-in callbacks; this stand-in has none to hand on. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
