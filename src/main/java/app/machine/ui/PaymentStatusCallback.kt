/*
 * Handles status updates for a payment command. COMPLETED drops the command from the cache and
 * asks the view model for the remaining vend, passing the result to AmountVerifyCallback, which
 * vends only on a matching amount. FAILED drops the command, hides progress and shows a payment
 * error dialog. Other statuses are ignored.
 */
package app.machine.ui

import managers.AppCache
import com.telrotro.app.models.MachineCommand
import common.Strings
import dialogs.MessageDialog
import dialogs.Progress
import logging.Log

/**
 * Callback that receives payment status updates.
 */
internal class PaymentStatusCallback(
    private val commandId: String,
    private val fragment: MachineDetailFragment,
    private val allowVend: Boolean,
) : (MachineCommand) -> Unit {
    override fun invoke(machineCommand: MachineCommand) {
        Log.write("Command $commandId status: ${machineCommand.status}")

        when (machineCommand.status) {
            "COMPLETED" -> {
                AppCache.commandCache.get().remove(commandId)

                // Progress stays shown here; AmountVerifyCallback hides it on a mismatch.
                fragment.machineViewModel.checkRemainingVend(
                    fragment.machine.id,
                    fragment.room.id,
                    AmountVerifyCallback(fragment, allowVend),
                )
            }

            "FAILED" -> {
                AppCache.commandCache.get().remove(commandId)
                Progress.hide()
                MessageDialog.newInstance(
                    fragment.getString(Strings.errorTitle),
                    fragment.getString(Strings.paymentFailedMessage),
                    fragment.getString(android.R.string.ok),
                ).show(fragment.activity, "PAY_MACHINE")
            }
        }
    }
}
