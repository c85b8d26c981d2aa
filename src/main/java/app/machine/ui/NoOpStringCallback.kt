package app.machine.ui

/**
 * Ignores a string callback value.
 */
internal object NoOpStringCallback : (String) -> Unit {
    /**
     * Accepts any value and does nothing with it.
     */
    override fun invoke(value: String) = Unit
}
