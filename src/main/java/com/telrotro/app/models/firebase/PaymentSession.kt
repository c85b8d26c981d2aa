package com.telrotro.app.models.firebase

/**
 * A payment running for an account, under paymentSession/<accountId>/<id>.
 */
class PaymentSession(
    var status: String? = null,
    var amount: Long = 0
)
