package com.telrotro.app.utilities

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.sentry.Sentry

object GeneralUtils {

    /**
     * Splits a phone number, read in the country [countryNameCode] (ISO, e.g. "US"), into country
     * code, area code and local number. A number that cannot be parsed gives an empty country and
     * area code and its digits as the local number; no number gives three nulls.
     */
    @JvmStatic
    fun separatePhoneAndAreaCode(phone: String?, countryNameCode: String): Array<String?> {
        if (phone.isNullOrEmpty()) return arrayOfNulls(3)
        val phoneUtil = PhoneNumberUtil.getInstance()
        return try {
            val number = phoneUtil.parse(phone, countryNameCode.uppercase())
            val national = phoneUtil.getNationalSignificantNumber(number)
            val areaLength = phoneUtil.getLengthOfNationalDestinationCode(number)
            arrayOf(number.countryCode.toString(), national.substring(0, areaLength), national.substring(areaLength))
        } catch (e: NumberParseException) {
            arrayOf("", "", PhoneNumberUtil.normalizeDigitsOnly(phone))
        }
    }

    /** Reports an error event with the given message. */
    @JvmStatic
    fun logSentryErrorEvent(message: String) {
        Sentry.captureMessage(message)
    }
}
