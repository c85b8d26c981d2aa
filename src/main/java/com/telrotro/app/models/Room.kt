package com.telrotro.app.models

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A laundry room of a facility. subscriptionEndDate ("yyyy-MM-dd") is the last day the room's
 * subscription is paid for; none means it does not expire.
 */
class Room(
    var id: String = "",
    var roomName: String? = null,
    var serviceEmail: String? = null,
    var servicePhoneNumber: String? = null,
    var isHasVtm: Boolean = false,
    var isAdvancedGateway: Boolean = false,
    var geoBoundary: GeoBoundary? = null,
    var subscriptionEndDate: String? = null
) : Serializable {
    fun subscriptionExpired(): Boolean {
        val end = subscriptionEndDate ?: return false
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return end < today
    }
}
