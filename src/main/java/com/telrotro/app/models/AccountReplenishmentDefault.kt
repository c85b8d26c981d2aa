package com.telrotro.app.models

/**
 * How an account is topped up automatically at a facility.
 */
class AccountReplenishmentDefault(
    var id: String? = null,
    var replenishAmount: Int = 0,
    var thresholdAmount: Int = 0
)
