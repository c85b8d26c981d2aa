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
)

class EmailAddress(var emailAddress: String? = null)
