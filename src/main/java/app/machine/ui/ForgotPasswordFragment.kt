/*
 * Shows an email field prefilled from the USERNAME argument. The button checks the address and
 * asks AuthenticationRepository for a reset, with a loading dialog while it runs. The result comes
 * back as LiveData observed for the view's lifetime. A success shows a notice whose confirm or
 * cancel pops back to the previous screen; a failure shows the message.
 */
package app.machine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.telrotro.app.api.Resource
import com.telrotro.app.repository.AuthenticationRepository
import dialogs.AlertDialogFragment
import dialogs.LoadingDialog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import utils.Utils

/**
 * The password reset: the email, filled with the username typed at sign-in, and a button that
 * asks for the reset. After a success the user goes back to sign-in.
 */
class ForgotPasswordFragment : Fragment(), KoinComponent {
    private val authenticationRepository: AuthenticationRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        activity?.setTitle(R.string.forgot_password)
        val email = view.findViewById<EditText>(R.id.email)
        // Only on first creation, so text the user typed survives a recreation.
        if (savedInstanceState == null) email.setText(requireArguments().getString(USERNAME))
        view.findViewById<View>(R.id.reset_button).setOnClickListener { resetPassword(email.text.toString().trim()) }
        return view
    }

    /** An invalid email is refused as sign-in refuses it; otherwise the reset is asked for once. */
    private fun resetPassword(email: String) {
        // Errors show on the layout around the field, and a valid address clears an earlier error.
        val emailLayout = requireView().findViewById<TextInputLayout>(R.id.email_layout)
        if (!Utils.isValidEmail(email)) {
            emailLayout.error = getString(R.string.error_invalid_email_address)
            return
        }
        emailLayout.error = null
        LoadingDialog.showLoading(context, R.string.please_wait)
        val request = authenticationRepository.resetPassword(requireContext(), email, null, null, null)
        request.observe(viewLifecycleOwner, object : Observer<Resource<JsonObject>> {
            override fun onChanged(value: Resource<JsonObject>) {
                // Loading updates are skipped; only the first finished value is handled.
                if (value.status == Resource.Status.LOADING) return
                // The observer is removed before acting, so a later emission cannot show a second
                // dialog or pop the stack again.
                request.removeObserver(this)
                LoadingDialog.dismissAll()
                if (value.status == Resource.Status.SUCCESS) {
                    // Both confirm and cancel go back, so the user returns to sign-in however the
                    // notice is closed.
                    val backToSignIn = Runnable { parentFragmentManager.popBackStack() }
                    AlertDialogFragment.newInstance(getString(R.string.forgot_password), getString(R.string.reset_password_sent),
                        getString(android.R.string.ok)).setOnConfirm(backToSignIn).setOnCancel(backToSignIn)
                        .show(parentFragmentManager, "RESET_PASSWORD")
                } else {
                    // A failure without a message falls back to the generic error.
                    AlertDialogFragment.newInstance(getString(R.string.error), value.message ?: getString(R.string.error_generic),
                        getString(android.R.string.ok)).show(parentFragmentManager, "RESET_PASSWORD")
                }
            }
        })
    }

    companion object {
        /**
         * Argument key for the prefilled username; it may hold null.
         */
        private const val USERNAME = "USERNAME"

        @JvmStatic
        fun newInstance(username: String?) = ForgotPasswordFragment().apply { arguments = Bundle().apply { putString(USERNAME, username) } }
    }
}
