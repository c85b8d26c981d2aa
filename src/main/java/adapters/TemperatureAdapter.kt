package adapters

import com.telrotro.app.models.Temperature
import moe.banana.jsonapi2.Resource

/**
 * The temperatures of the selected cycle.
 */
class TemperatureAdapter(temperatures: List<Temperature>?) : OptionAdapter<Resource>() {
    init {
        show(temperatures)
    }

    override fun idOf(item: Resource) = item.id

    override fun labelOf(item: Resource) = (item as Temperature).name

    fun setTemperatures(temperatures: List<Temperature>?) = show(temperatures)

    /** Selects the temperature with id [id]. */
    fun setDefault(id: String) = select(id)
}
