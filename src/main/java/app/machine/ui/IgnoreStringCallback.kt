package app.machine.ui

/**
 * Ignores a string callback value.
 */
internal object IgnoreStringCallback : (String) -> Unit {
    /**
     * Discards the value; a single shared instance works because it holds no state.
     */
    override fun invoke(value: String) = Unit
}
