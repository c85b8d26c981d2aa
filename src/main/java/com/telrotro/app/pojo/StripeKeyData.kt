package com.telrotro.app.pojo

/**
 * Keys the payment provider hands out for one payment.
 */
class StripeKeyData(
    var publishableKey: String? = null,
    var clientSecret: String? = null
)
