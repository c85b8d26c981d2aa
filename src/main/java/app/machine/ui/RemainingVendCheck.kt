/*
 * Called with the amount fetched by checkRemainingVend. On an exact match it zeroes the remaining
 * vend before calling vend. On a mismatch it hides progress and shows an error dialog.
 */
package app.machine.ui

import common.Strings
import dialogs.MessageDialog
import dialogs.Progress

/**
 * Vends once the returned amount plus the top-off vends matches the remaining vend.
 */
internal class RemainingVendCheck(
    private val fragment: MachineDetailFragment,
    private val allowVend: Boolean,
) : (Long?) -> Unit {

    override fun invoke(amount: Long?) {
        onVendAmount(amount)
    }

    private fun onVendAmount(amount: Long?) {
        // A null or non-positive amount, or no remaining vend, is skipped silently and progress is
        // not hidden.
        if (amount != null && amount > 0 && fragment.remainingVend > 0) {
            // For example, remainingVend 200, amount 150, topOffVend 2 and vendPrice 25 give 150 +
            // 50 = 200, a match.
            if (fragment.remainingVend.toLong() == amount + (fragment.machineViewModel.currentStatus()?.topOffVend
                    ?: 0) * fragment.machineViewModel.vendPrice()
            ) {
                fragment.remainingVend = 0
                fragment.vend(allowVend)
            } else {
                // nope... something isn't right...
                Progress.hide()
                MessageDialog.newInstance(
                    fragment.getString(Strings.errorTitle),
                    fragment.getString(Strings.remainingVendMessage),
                    fragment.getString(android.R.string.ok),
                ).show(fragment.activity, "REMAINING_VEND")
            }
        }
    }
}
