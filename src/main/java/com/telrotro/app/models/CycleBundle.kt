package com.telrotro.app.models

/**
 * The cycle options a machine offers: cycles, modifiers and, on Midas machines, advanced options.
 * isSupported tells whether the app may offer them.
 */
class CycleBundle(
    var isMidas: Boolean = false,
    var isSupported: Boolean = false,
    private var cycles: List<Cycle>? = null,
    private var modifiers: List<ModifierOption>? = null,
    private var advanced: AdvancedOptions? = null
) {
    fun getCycles(): List<Cycle> = cycles.orEmpty()

    fun getModifiers(): List<ModifierOption> = modifiers.orEmpty()

    fun getAdvanced(): AdvancedOptions? = advanced
}
