package com.telrotro.app.models

import moe.banana.jsonapi2.Resource

/**
 * A stored card, read from a JSON:API document of type "payment-methods".
 */
class PaymentMethod : Resource() {
    var cardBrand: String? = null
    var lastFour: String? = null
    var isDefault: Boolean = false
}
