/*
 * Drives VerifyPhoneFragment inside MainActivity, checking what is posted and where navigation
 * lands. Each test shows a ProfileSetupFragment, then the phone screen with that fragment as its
 * target, types into R.id.input_field and submits. In verify mode the first submit asks for an SMS
 * code and the second sends it; on success the target's phoneVerified and showPromo flags are set
 * and the target is shown again. posted turns POST requests into "path body" strings, so whole
 * payloads can be compared.
 */
package app.machine.ui

import android.widget.EditText
import android.widget.TextView
import app.R
import app.ServerTest
import com.telrotro.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Adding a phone number in MainActivity, directly or with an SMS code, as a new user would. */
class VerifyPhoneFragmentTest : ServerTest() {
    private lateinit var activity: MainActivity
    /**
     * Kept as one instance so the tests can check with === that navigation came back to it and
     * read the flags it was given.
     */
    private val target = ProfileSetupFragment()

    @Before
    fun signedIn() {
        signIn()
        route("GET /users/u1", """{"id":"u1"}""")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * verify false adds the number directly; true goes through the SMS code flow.
     */
    private fun open(verify: Boolean) {
        activity.showFragment(target, true, "Profile", false)
        idle()
        // setTargetFragment ties the phone screen's result to target, which was pushed just before
        // it under "Profile".
        activity.showFragment(VerifyPhoneFragment.newInstance(verify, true).apply { setTargetFragment(target, 0) }, true, "Phone", false)
        idle()
    }

    private fun submit(text: String) {
        activity.findViewById<EditText>(R.id.input_field).setText(text)
        activity.findViewById<android.view.View>(R.id.submit_button).performClick()
        idle()
    }

    /** Verify mode up to the code form, for a number whose code request succeeds. */
    private fun codeForm() {
        route("POST /users/u1/phone-numbers/verify", "{}")
        open(verify = true)
        submit("2015550123")
        // The submit label switching to R.string.verify marks that the code form is showing.
        waitFor { activity.findViewById<TextView>(R.id.submit_text).text == activity.getString(R.string.verify) }
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun posted() = taken()
        .filter { it.method == "POST" }.map { "${it.path} ${it.body.readUtf8()}" }.toList()

    @Test
    fun invalidNumberShowsTheDialogAndSendsNothing() {
        open(verify = false)
        // "123" is rejected on the device: the invalid-phone dialog shows and nothing is posted.
        submit("123")
        assertEquals(activity.getString(R.string.invalid_phone_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    fun internationalNumberIsAddedWithItsOwnCountryCode() {
        route("POST /phone-numbers", """{"id":"p1"}""")
        open(verify = false)
        // Worked split: "+44 20 7946 0958" gives country 44, area 20, and the remaining digits
        // 79460958 as the exchange code.
        submit("+44 20 7946 0958")
        waitFor { shown() === target }
        assertEquals("""/phone-numbers {"countryCode":"44","areaCode":"20","exchangeCode":"79460958","userId":"u1"}""", posted().single())
    }

    @Test
    fun emptyInputDoesNothing() {
        open(verify = false)
        submit("")
        // With empty input no profile edit fragment appears and the phone screen stays.
        assertNull(activity.supportFragmentManager.findFragmentByTag("MyProfileEditFragment"))
        assertTrue(shown() is VerifyPhoneFragment)
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    fun verifyModeRequestsACodeThenVerifiesItAndTellsTheTarget() {
        route("POST /users/u1/phone-numbers/verify-code", "{}")
        codeForm()
        // The code form names area code 201 from the number 2015550123.
        assertTrue(activity.findViewById<TextView>(R.id.description_text).text.contains("201"))

        submit("4321")
        waitFor { shown() === target }
        val sent = posted()
        // Only the start of the code request is checked, country code 1 and the start of the
        // number field.
        assertTrue(sent[0], sent[0].startsWith("/users/u1/phone-numbers/verify {\"countryCode\":\"1\",\"number\":\""))
        assertEquals("/users/u1/phone-numbers/verify-code {\"code\":\"4321\"}", sent[1])
        assertTrue(target.phoneVerified)
        assertTrue(target.showPromo)
    }

    @Test
    fun theMenusSubmitChecksTheCodeOnceTheCodeFormIsShown() {
        route("POST /users/u1/phone-numbers/verify-code", "{}")
        codeForm()
        activity.findViewById<EditText>(R.id.input_field).setText("4321")
        // The menu's submit item checks the code just as the button does.
        shadowOf(activity).clickMenuItem(R.id.action_submit)
        waitFor { shown() === target }
        assertEquals("/users/u1/phone-numbers/verify-code {\"code\":\"4321\"}", posted()[1])
    }

    @Test
    fun failedVerificationShowsItsToast() {
        // A 400 on the code check leaves the user on the phone screen with the error toast.
        route("POST /users/u1/phone-numbers/verify-code", """{"message":"wrong code"}""", 400)
        codeForm()
        submit("0000")
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_verify_sms_code) }
        assertTrue(shown() is VerifyPhoneFragment)
    }
}
