/*
 * Checks a reported vend amount against the fragment's remaining vend and vends only on an exact
 * match. A mismatch hides progress and shows an error dialog instead.
 */
package app.machine.ui

import common.Strings
import dialogs.MessageDialog
import dialogs.Progress

/**
 * Verifies the amount of the vend.
 */
internal class AmountVerifyCallback(
    private val fragment: MachineDetailFragment,
    private val allowVend: Boolean,
) : (Long?) -> Unit {

    override fun invoke(amount: Long?) {
        onVendAmount(amount)
    }

    private fun onVendAmount(amount: Long?) {
        val hasAmount = amount != null && amount > 0L
        val hasRemainingVend = fragment.remainingVend > 0
        // A null, zero or negative amount, or no remaining vend, does nothing and leaves progress
        // shown.
        if (hasAmount && hasRemainingVend) {
            val expectedAmount = fragment.machineViewModel.run {
                val topOffMultiplier = currentStatus()?.topOffVend ?: 0
                // The expected total is the amount plus top-off vends times the vend price. For
                // example, amount 150, topOffVend 2 and price 25 give 200. With no current status
                // the multiplier is 0.
                amount!! + (topOffMultiplier * vendPrice())
            }

            if (fragment.remainingVend.toLong() == expectedAmount) {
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
