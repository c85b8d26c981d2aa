package com.telrotro.app.models

/**
 * A customer's phone number, split as the backend stores it.
 */
class MobilePhone(
    var id: String? = null,
    var telecomCountryCode: String? = null,
    var telecomAreaCode: String? = null,
    var telecomContactNumber: String? = null
)
