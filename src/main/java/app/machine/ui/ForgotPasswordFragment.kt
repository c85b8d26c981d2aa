package app.machine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.R

/**
 * The password reset screen, opened with the username typed at sign-in; it shows that username.
 */
class ForgotPasswordFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        activity?.setTitle(R.string.forgot_password)
        view.findViewById<TextView>(R.id.username).text = requireArguments().getString(USERNAME)
        return view
    }

    companion object {
        private const val USERNAME = "USERNAME"

        @JvmStatic
        fun newInstance(username: String?) = ForgotPasswordFragment().apply {
            arguments = Bundle().apply { putString(USERNAME, username) }
        }
    }
}
