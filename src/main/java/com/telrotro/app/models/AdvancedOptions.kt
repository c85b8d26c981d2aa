package com.telrotro.app.models

/**
 * Midas options: ready-made bundles, and the mods and extras a user may combine.
 */
class AdvancedOptions(
    var bundles: List<ModifierOption> = emptyList(),
    var mods: List<String>? = null,
    var extras: List<String>? = null
) {
    fun numMods() = mods?.size ?: 0

    fun numExtras() = extras?.size ?: 0
}
