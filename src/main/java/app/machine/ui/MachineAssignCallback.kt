/*
 * Handles status updates for a machine assign command. On COMPLETED it drops the command from the
 * cache and hides progress unless the machine is AVAILABLE. It then starts an assign-user request
 * whose result is only logged, marks the machine as the user's own and pushes the current status
 * to the fragment. On FAILED it drops the command, hides progress, logs and shows an error dialog.
 * Other statuses are ignored.
 */
package app.machine.ui

import managers.AppCache
import com.telrotro.app.models.MachineCommand
import common.Strings
import common.UserSession
import dialogs.MessageDialog
import dialogs.Progress
import logging.Log
import results.ResourceResult
import results.ResultStatus

/**
 * Callback that handles machine assign command results.
 */
internal class MachineAssignCallback(
    private val commandId: String,
    private val fragment: MachineDetailFragment,
) : (MachineCommand) -> Unit {

    override fun invoke(machineCommand: MachineCommand) {
        onAssignCommandResult(machineCommand)
    }

    private fun onAssignCommandResult(machineCommand: MachineCommand) {
        Log.write("Command $commandId status: ${machineCommand.status}")

        when (machineCommand.status) {
            "COMPLETED" -> {
                AppCache.commandCache.get().remove(commandId)
                val machineViewModel = fragment.machineViewModel
                val currentStatus = machineViewModel.currentStatus()

                // An AVAILABLE machine keeps the progress indicator shown. A null status counts as
                // not AVAILABLE and hides it.
                if (currentStatus?.statusId != "AVAILABLE") {
                    Progress.hide()
                }

                val userId = UserSession.getUserId(fragment.activity)
                machineViewModel.assignUser(userId, fragment.machine.id).observe(
                    fragment,
                    ::logAssignStatus,
                )

                // Set without waiting for the assign request's result.
                fragment.machine.myMachine = true
                machineViewModel.currentStatus()?.let(fragment::updateStatus)
            }

            "FAILED" -> {
                AppCache.commandCache.get().remove(commandId)
                Progress.hide()
                Log.write("The resolved command status was: %s", machineCommand.status)

                MessageDialog.newInstance(
                    fragment.getString(Strings.errorTitle),
                    fragment.getString(Strings.assignFailedMessage),
                    fragment.getString(android.R.string.ok),
                ).show(fragment.activity, "PAY_MACHINE")
            }

            else -> Unit
        }
    }

    companion object {
        /**
         * Logs SUCCESS or ERROR only; a null result or any other status logs nothing.
         */
        private fun logAssignStatus(result: ResourceResult<Unit>?) {
            when (result?.status) {
                ResultStatus.SUCCESS -> Log.write("user assigned to machine")
                ResultStatus.ERROR -> Log.write("failed assign user to machine")
                else -> Unit
            }
        }
    }
}
