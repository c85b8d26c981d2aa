/*
 * Holds the sign-in form's username, password and phone-mode flag for the binding. Button clicks
 * go to whichever LoginListener is attached, and authentication goes straight to the injected
 * repository.
 */
package viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.telrotro.app.api.Resource
import com.telrotro.app.models.User
import com.telrotro.app.repository.AuthenticationRepository
import listeners.LoginListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The sign-in form: its fields, whether the username is read as a phone number, and the call.
 */
class LoginViewModel : ViewModel(), KoinComponent {
    private val authenticationRepository: AuthenticationRepository by inject()

    var username: String = ""
    var password: String = ""
    var phoneMode: Boolean = false
    /**
     * Clicks do nothing while no listener is set.
     */
    var listener: LoginListener? = null

    fun onSignInClicked() {
        listener?.onSignInClicked()
    }

    fun onForgotPasswordClicked() {
        listener?.onForgotPasswordClicked()
    }

    /**
     * The nullable email and phone parts, the password and the device token are passed through
     * unchanged, and the repository's LiveData is returned as it is.
     */
    fun authenticate(context: Context, email: String?, phoneCountryCode: String?, phoneAreaCode: String?, phoneNumber: String?,
                     password: String, deviceToken: String): LiveData<Resource<User>> =
        authenticationRepository.authenticate(context, email, phoneCountryCode, phoneAreaCode, phoneNumber, password, deviceToken)
}
