package app.machine.ui

import android.os.Bundle
import app.R

/**
 * The password reset screen, opened with the username typed at sign-in; it shows that username.
 */
class ForgotPasswordFragment : PlainFragment(R.string.forgot_password) {
    override fun details(arguments: Bundle) = arguments.getString(USERNAME)

    companion object {
        private const val USERNAME = "USERNAME"

        @JvmStatic
        fun newInstance(username: String?) = ForgotPasswordFragment().with(Bundle().apply { putString(USERNAME, username) })
    }
}
