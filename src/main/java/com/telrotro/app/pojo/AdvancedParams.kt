package com.telrotro.app.pojo

/**
 * Midas settings sent with a cycle: the modifier bundle, mods, extras and temperature rate.
 */
class AdvancedParams(
    var bundleId: String? = null,
    var mods: List<String>? = null,
    var extras: List<String>? = null,
    var temperature: Int = 0
)
