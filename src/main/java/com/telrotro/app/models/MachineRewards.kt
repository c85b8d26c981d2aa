package com.telrotro.app.models

import java.io.Serializable

/**
 * The rewards programs that apply to one machine.
 */
class MachineRewards(
    var machineId: String? = null,
    var rewardsPrograms: List<RewardsProgram>? = null
) : Serializable
