package com.telrotro.app.models.firebase

import com.telrotro.app.models.SelectedCycle
import com.telrotro.app.models.SelectedModifier

/**
 * A machine's live state under machineCurrentStatuses/<machineId>: price is the vend price and
 * topOffRate the price of one top-off step (topOffTime seconds), in the currency's minor unit.
 */
class MachineCurrentStatus(
    var statusId: String? = null,
    var remainingSeconds: Int = 0,
    var remainingVend: Long = 0,
    var price: Int = 0,
    var topOffRate: Int = 0,
    var topOffTime: Int = 0,
    var topOffVend: Int = 0,
    var selectedCycle: SelectedCycle? = null,
    var selectedModifier: SelectedModifier? = null
)
