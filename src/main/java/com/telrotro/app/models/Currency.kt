package com.telrotro.app.models

import java.io.Serializable

/**
 * An organization's currency: amounts are counted in units of 10^-decimalPlaces.
 */
class Currency(
    var code: String? = null,
    var symbol: String? = null,
    var decimalPlaces: Int = 2
) : Serializable
