package com.telrotro.app.models

import java.io.Serializable

/**
 * A facility's rewards program.
 */
class RewardsProgram(
    var id: String? = null,
    var name: String? = null
) : Serializable
