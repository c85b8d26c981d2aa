package com.telrotro.app.models

/**
 * The cycle options a machine offers.
 */
class CycleBundle(
    var isMidas: Boolean = false,
    var isSupported: Boolean = false
)
