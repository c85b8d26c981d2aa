package com.telrotro.app.models

/**
 * A wash alert subscription: an SMS phone or an email, for the machines of its conditions.
 */
class WashAlertContact(
    var id: String? = null,
    var phone: String? = null,
    var email: String? = null,
    var subscriptionMachineCondition: List<SubscriptionMachineCondition>? = null
)

class SubscriptionMachineCondition(var machine: Machine? = null)
