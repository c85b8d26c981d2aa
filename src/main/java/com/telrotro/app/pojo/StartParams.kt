package com.telrotro.app.pojo

/**
 * The cycle settings sent to start a machine.
 */
class StartParams(val params: BasicParams)

/**
 * A cycle and a modifier, either may be left out.
 */
open class BasicParams(val cycleId: String?, val modifierId: String?)

/**
 * A Midas cycle: the cycle and modifier with their advanced settings.
 */
class CycleParams(cycleId: String?, modifierId: String?, val advanced: AdvancedParams) : BasicParams(cycleId, modifierId)
