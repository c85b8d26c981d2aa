package app.machine.ui

import com.telrotro.app.models.Location

/**
 * Passes the location's id to the fragment, ignoring the callback value.
 */
internal class MachineIdCallback(
    private val fragment: MachineDetailFragment,
    private val location: Location,
) : (String) -> Unit {

    /**
     * The received id is discarded, and the location's id is selected instead.
     */
    override fun invoke(id: String) {
        fragment.selectMachine(location.id)
    }
}
