package com.telrotro.app.models

/**
 * A customer's account with one organization.
 */
class Account(
    var id: String? = null,
    var organization: Organization? = null
)
