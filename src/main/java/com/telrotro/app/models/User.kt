package com.telrotro.app.models

/**
 * The signed-in customer, with the facilities (geo boundaries) saved to the account.
 */
class User(
    var id: String = "",
    var fbToken: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var emailAddresses: List<EmailAddress>? = null,
    var mobilePhone: MobilePhone? = null,
    var geoBoundaries: List<GeoBoundary>? = null
) {
    /** Takes a newly added phone number as the user's mobile phone. */
    fun addPhoneNumber(phone: MobilePhone) {
        mobilePhone = phone
    }
}

class EmailAddress(var emailAddress: String? = null)
