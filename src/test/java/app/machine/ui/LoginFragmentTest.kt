/*
 * Drives the sign-in screen of AuthActivity by typing into its fields and pressing its buttons,
 * with server answers set up through respond and route. The tests check the request body, what
 * Constants stores, and the activity started next. They also check the errors shown on the
 * TextInputLayouts and that invalid input sends no request at all.
 */
package app.machine.ui

import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import app.R
import app.ServerTest
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.telrotro.app.Constants
import com.telrotro.app.activities.AuthActivity
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The sign-in screen in AuthActivity, used as a new user would. */
class LoginFragmentTest : ServerTest() {
    /**
     * Lazy, so each test registers its server answers before the activity is built; idle then runs
     * the work pending after setup.
     */
    private val activity by lazy { Robolectric.buildActivity(AuthActivity::class.java).setup().get().also { idle() } }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * The error text of a TextInputLayout, or null when none is shown.
     */
    private fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun goodEmailAndPasswordSignIn() {
        // The token is answered in a response header, not in the body, and is expected to be
        // stored as the token.
        respond("""{"id":"u1","fbToken":"fb1"}""", 200, "alliancels-auth-token" to "tok1")
        type(R.id.username, "Ann@Example.com")
        type(R.id.password, "secret")
        activity.findViewById<TextView>(R.id.sign_in_button).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        val body = JsonParser.parseString(request().body.readUtf8()).asJsonObject
        // A mixed-case email is sent lowercased, while the password is sent unchanged.
        assertEquals("ann@example.com", body["email"].asString)
        assertEquals("secret", body["password"].asString)
        assertEquals("u1", Constants.getUserId(context))
        assertEquals("tok1", Constants.getToken(context))
        // Signing in restarts through SplashActivity, which, now that a user is stored, goes on to
        // MainActivity rather than to AuthActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun malformedEmailAndEmptyPasswordShowTheirErrorsAndSendNothing() {
        type(R.id.username, "not-an-email")
        // The done action on the password field submits the form without the button.
        activity.findViewById<EditText>(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(activity.getString(R.string.error_invalid_email_address), error(R.id.username_layout))
        assertEquals(activity.getString(R.string.error_field_missing), error(R.id.password_layout))
        // Both errors appear and the server gets no request.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun serverRefusalShowsTheErrorDialog() {
        respond("""{"message":"Incorrect user or password"}""", 401)
        type(R.id.username, "ann@example.com")
        type(R.id.password, "wrong")
        activity.findViewById<TextView>(R.id.sign_in_button).performClick()
        // A 401 answer leads to the LOGIN dialog showing the server's message, and no user id is
        // stored.
        waitFor { activity.supportFragmentManager.findFragmentByTag("LOGIN") != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Incorrect user or password", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(null, Constants.getUserId(context))
    }

    @Test
    fun forgotPasswordSendsTheResetAndReturnsToSignInWithoutThePassword() {
        route("POST /auth/reset-password", "{}")
        type(R.id.username, "ann@example.com")
        type(R.id.password, "secret")
        activity.findViewById<TextView>(R.id.forgot_password).performClick()
        idle()
        // The email typed on the sign-in screen is carried over to the reset screen.
        assertEquals("ann@example.com", activity.findViewById<EditText>(R.id.email).text.toString())
        activity.findViewById<TextView>(R.id.reset_button).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("RESET_PASSWORD") != null }
        // Only the email is sent; the typed password stays out of the reset request.
        assertEquals("""{"email":"ann@example.com"}""", request().body.readUtf8())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LoginFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
        // After the dialog is confirmed, the sign-in screen returns with its password field
        // emptied.
        assertEquals("", activity.findViewById<EditText>(R.id.password).text.toString())
    }

    @Test
    fun resetWithAnInvalidEmailIsRefusedAndSendsNothing() {
        type(R.id.username, "not-an-email")
        activity.findViewById<TextView>(R.id.forgot_password).performClick()
        idle()
        activity.findViewById<TextView>(R.id.reset_button).performClick()
        idle()
        // The reset screen checks the email itself, so a bad address shows an error on
        // email_layout and nothing is sent.
        assertEquals(activity.getString(R.string.error_invalid_email_address), error(R.id.email_layout))
        assertEquals(0, server.requestCount)
    }
}
