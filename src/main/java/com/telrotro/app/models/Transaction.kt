package com.telrotro.app.models

/**
 * One credit or debit on an account.
 */
class Transaction(
    var id: String? = null,
    var amount: Int = 0
)
