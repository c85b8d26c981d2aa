package com.telrotro.app.models

/**
 * A wash or dry cycle with the temperatures it allows.
 */
class Cycle(
    var id: String = "",
    var name: String? = null,
    var defaultTemperature: Int = 0,
    var temperatures: List<Temperature>? = null
)
