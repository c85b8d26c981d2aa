/*
 * Hides the progress indicator unless the machine status is AVAILABLE, then always asks the
 * fragment to refresh its status.
 */
package app.machine.ui

import dialogs.Progress
import status.MachineStatus

internal class AvailabilityCheckAction(
    private val machineStatus: MachineStatus,
    private val fragment: MachineDetailFragment,
) : () -> Unit {

    override fun invoke() {
        checkAvailability()
    }

    private fun checkAvailability() {
        if (machineStatus.statusId != "AVAILABLE") {
            Progress.hide()
        }

        fragment.run(MachineDetailFragment::refreshStatus)
    }
}
