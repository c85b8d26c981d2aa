package utils

import com.hbb20.CountryCodePicker
import java.util.Locale

/**
 * What differs between the app's flavours. This build is the standard flavour; the international
 * one also accepts a phone number as the username.
 */
object FlavorConfig {
    const val FLAVOR = "standard"

    @JvmStatic
    fun isInternational(): Boolean = FLAVOR == "international"

    /** Starts the picker at the device's country and describes it with [hint]. */
    @JvmStatic
    fun configureCountryPicker(picker: CountryCodePicker, hint: String) {
        picker.setDefaultCountryUsingNameCode(Locale.getDefault().country)
        picker.resetToDefaultCountry()
        picker.contentDescription = hint
    }
}
