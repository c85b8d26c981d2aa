package app.machine.ui

import com.telrotro.app.models.Modifier
import moe.banana.jsonapi2.Resource

/**
 * Applies a modifier carrying the resource's numeric id, ignoring the callback value.
 */
internal class ResourceIdSetter(
    private val resource: Resource,
    private val fragment: MachineDetailFragment,
) : (String) -> Unit {

    /**
     * paymentId is unused. resource.id must be non-null and numeric, or this throws.
     */
    override fun invoke(paymentId: String) {
        Modifier()
            .apply { id = resource.id!!.toInt() }
            .let(fragment::applyModifier)
    }
}
