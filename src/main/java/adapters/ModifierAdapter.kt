package adapters

import com.telrotro.app.models.ModifierOption
import moe.banana.jsonapi2.Resource

/**
 * A machine's cycle modifiers; a dryer's also show the heat they set.
 */
class ModifierAdapter(private val isWasher: Boolean) : OptionAdapter<Resource>() {
    override fun idOf(item: Resource) = item.id

    override fun labelOf(item: Resource): String? {
        val modifier = item as ModifierOption
        return if (isWasher) modifier.name else "${modifier.name} · ${modifier.temp}"
    }

    fun setModifiers(modifiers: List<ModifierOption>) = show(modifiers)
}
