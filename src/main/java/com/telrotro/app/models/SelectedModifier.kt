package com.telrotro.app.models

/**
 * The modifier a machine reports as chosen, with its mods and extras.
 */
class SelectedModifier(
    var id: String? = null,
    var mods: java.util.ArrayList<String>? = null,
    var extras: java.util.ArrayList<String>? = null
)
