/*
 * Static helpers for the soft keyboard, for checking and parsing email addresses and phone numbers
 * with libphonenumber, and for text defaults and dp conversion. The keyboard calls do nothing when
 * there is no activity or focused view.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.Patterns
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

object Utils {
    /**
     * An optional leading +, then a digit, then digits, spaces, brackets or dashes: "+1 (234)
     * 567-89" matches, "12a" does not.
     */
    private val PHONE_TEXT = Regex("^\\+?[0-9][0-9 ()\\-]*$")

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Whether [text] is written as a phone number: digits, spaces, dashes, brackets, a leading +. */
    @JvmStatic
    fun isPhoneNumber(text: String?): Boolean = text != null && PHONE_TEXT.matches(text.trim())

    /**
     * Null or empty text is rejected before the pattern runs, so the !! never meets null.
     */
    @JvmStatic
    fun isValidEmail(text: String?): Boolean = !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text!!).matches()

    /**
     * The number [number] dialled with the country code [countryCodeWithPlus] (unless it has its
     * own), or null when it is not a valid number.
     */
    @JvmStatic
    fun parsePhoneNumber(countryCodeWithPlus: String, number: String): Phonenumber.PhoneNumber? {
        val phoneUtil = PhoneNumberUtil.getInstance()
        // A number that starts with + keeps its own country code; otherwise the code is prefixed,
        // so "+1" and "2345678" become "+12345678".
        val text = if (number.trim().startsWith("+")) number else countryCodeWithPlus + number
        return try {
            // Region ZZ means unknown, so the leading + must carry the country; parse errors and
            // invalid numbers both give null.
            phoneUtil.parse(text, "ZZ").takeIf { phoneUtil.isValidNumber(it) }
        } catch (e: NumberParseException) {
            null
        }
    }

    @JvmStatic
    fun orDefault(text: String?, defaultText: String): String = if (TextUtils.isEmpty(text)) defaultText else text!!

    @JvmStatic
    fun dpToPx(resources: Resources, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
}
