package com.telrotro.app.pojo

/**
 * The cycle settings sent to start a machine.
 */
class StartParams(val params: BasicParams)

/**
 * A cycle and a modifier, either may be left out.
 */
open class BasicParams(val cycleId: String?, val modifierId: String?)
