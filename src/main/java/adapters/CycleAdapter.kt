/*
 * Lists a machine's cycles as options and looks up the full cycle for the selected id among the
 * items shown.
 */
package adapters

import com.telrotro.app.models.Cycle

/**
 * A machine's cycles.
 */
class CycleAdapter : OptionAdapter<Cycle>() {
    override fun idOf(item: Cycle) = item.id

    override fun labelOf(item: Cycle) = item.name

    fun setCycles(cycles: List<Cycle>) = show(cycles)

    fun selectedCycle(): Cycle? = items.firstOrNull { it.id == selected }

    fun selectedCycleId(): String? = selectedCycle()?.id
}
