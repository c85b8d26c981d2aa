package com.telrotro.app.models

import java.io.Serializable

/**
 * The customer's balance at one facility, in the currency's smallest unit.
 */
class SubAccount(
    var id: String? = null,
    var balance: Int = 0,
    var promotionalCredit: Int = 0,
    var userAccount: UserAccount? = null
) : Serializable

class UserAccount(var id: String? = null) : Serializable
