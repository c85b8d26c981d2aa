package adapters

import com.telrotro.app.models.AdvancedOptions
import com.telrotro.app.models.ModifierOption
import com.telrotro.app.pojo.AdvancedParams

/**
 * Midas bundles. While the advanced cycle is chosen, a click on a bundle hands its settings to
 * the listener; a washer's settings carry the extras too.
 */
class AdvancedAdapter(private val isWasher: Boolean) : OptionAdapter<ModifierOption>() {
    interface Listener {
        fun onParamsSelected(params: AdvancedParams)
    }

    private var advanced: AdvancedOptions? = null
    private var enabled = false
    private var modifier: ModifierOption? = null

    init {
        setListener { _, bundle ->
            select(bundle.id)
            if (enabled) currentParams()?.let { paramsListener?.onParamsSelected(it) }
        }
    }

    private var paramsListener: Listener? = null

    fun setListener(listener: Listener) {
        paramsListener = listener
    }

    override fun idOf(item: ModifierOption) = item.id

    override fun labelOf(item: ModifierOption) = item.name

    fun setAdvanced(options: AdvancedOptions) {
        advanced = options
        show(options.bundles)
    }

    fun setModifier(option: ModifierOption) {
        modifier = option
    }

    /** Turns the advanced cycle on or off; on, answers the settings chosen so far, if any. */
    fun select(on: Boolean): AdvancedParams? {
        enabled = on
        if (!on) select(null)
        return if (on) currentParams() else null
    }

    /** The chosen bundle with the chosen modifier, or null while no bundle is chosen. */
    fun currentParams(): AdvancedParams? {
        val bundle = selected ?: return null
        return AdvancedParams(bundle, listOfNotNull(modifier?.id), if (isWasher) advanced?.extras else null)
    }
}
