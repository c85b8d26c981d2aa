package com.telrotro.app.models

import java.io.Serializable

/**
 * The company that runs facilities: its boundaries, currency, payment gateway and country.
 */
class Organization(
    var id: String = "",
    var name: String? = null,
    var paymentGateway: String? = null,
    var currency: Currency? = null,
    var geoBoundaries: List<GeoBoundary>? = null,
    var country: Country = Country(),
    var auxFundsType: AuxFundsType? = null
) : Serializable

class Country(var isoCountryCode: String? = null) : Serializable

/**
 * A campus card or other outside funds source (lookupKey CBORD, TRANSACT, ...).
 */
class AuxFundsType(var lookupKey: String? = null) : Serializable
