package com.telrotro.app.models

/**
 * The credit a redeemed promo code gave.
 */
class PromoCodeResponse(
    var message: String? = null,
    var amount: Int = 0
)
