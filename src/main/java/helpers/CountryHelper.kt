package helpers

/**
 * The countries where the app's own customer service answers for laundry rooms.
 */
object CountryHelper {
    private val SUPPORTED = setOf("US", "CA")

    @JvmStatic
    fun isSupported(isoCountryCode: String?): Boolean = isoCountryCode?.uppercase() in SUPPORTED
}
