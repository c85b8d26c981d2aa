/*
 * Observes a get-price command status LiveData and acts once the status ends. Both COMPLETED and
 * FAILED first remove the observer, so only one final status is handled, and both record the
 * command id on the view model. COMPLETED then checks the remaining vend through
 * RemainingVendCheck. FAILED hides progress and shows a payment error dialog.
 */
package app.machine.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import common.Strings
import dialogs.MessageDialog
import dialogs.Progress

/**
 * Observes the get-price command status and checks the remaining vend once it has completed.
 */
class PriceStatusObserver internal constructor(
    private val data: LiveData<String>,
    private val fragment: MachineDetailFragment,
    private val commandId: String,
    private val allowVend: Boolean,
) : Observer<String> {
    override fun onChanged(statusGetPrice: String) {
        // Any other status leaves the observer attached to wait for the next value.
        when (statusGetPrice) {
            "COMPLETED" -> {
                data.removeObserver(this)

                with(fragment.machineViewModel) {
                    setCommandId(commandId)
                    checkRemainingVend(
                        fragment.machine.id,
                        fragment.room.id,
                        RemainingVendCheck(fragment, allowVend),
                    )
                }
            }

            "FAILED" -> {
                data.removeObserver(this)
                fragment.machineViewModel.setCommandId(commandId)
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
