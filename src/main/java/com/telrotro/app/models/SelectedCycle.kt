package com.telrotro.app.models

/**
 * The cycle a machine reports as chosen.
 */
class SelectedCycle(
    var id: String? = null,
    var name: String? = null
)
