/*
 * Drives polling of a machine start command on the fragment's handler. While the status is neither
 * COMPLETED nor FAILED, it schedules the poll and timeout runnables again. COMPLETED cancels both,
 * clears polling state and the fail count, and refreshes the status. FAILED retries through the
 * fragment up to a limit, then shows a failure.
 */
package app.machine.ui

import managers.AppCache
import com.telrotro.app.models.MachineCommand
import common.Timings
import logging.Log

/**
 * Callback that handles machine start command status results.
 */
internal class MachineStartCallback(
    private val commandId: String,
    private val fragment: MachineDetailFragment,
    private val retryOnFail: Boolean,
) : (MachineCommand) -> Unit {
    override fun invoke(machineCommand: MachineCommand) {
        Log.write("Command $commandId status: ${machineCommand.status}")

        when (machineCommand.status) {
            "COMPLETED" -> {
                fragment.handler.removeCallbacks(fragment.pollRunnable)
                fragment.handler.removeCallbacks(fragment.timeoutRunnable)
                AppCache.commandCache.get().remove(commandId)
                fragment.polling = false
                fragment.failCount = 0

                with(fragment.machineViewModel) {
                    setBusy(false)
                    currentStatus()?.let(fragment::updateStatus)
                }
            }

            "FAILED" -> {
                AppCache.commandCache.get().remove(commandId)
                // For example, the first and second failures (failCount 1 and 2) retry, and the
                // third shows the failure. Only a completion resets the count.
                fragment.failCount += 1

                // Retries while the failure count before this one was below 2.
                if (fragment.failCount <= 2) {
                    fragment.handler.removeCallbacks(fragment.pollRunnable)
                    fragment.handler.removeCallbacks(fragment.timeoutRunnable)
                    fragment.polling = false
                    fragment.retry(retryOnFail)
                } else {
                    fragment.showFailure(true)
                }
            }

            else -> {
                // Each pending status posts the next poll and a timeout, with delays read from
                // integer resources.
                fragment.handler.postDelayed(
                    fragment.pollRunnable,
                    fragment.resources.getInteger(Timings.POLL_DELAY).toLong(),
                )

                fragment.handler.postDelayed(
                    fragment.timeoutRunnable,
                    fragment.resources.getInteger(Timings.TIMEOUT_DELAY).toLong(),
                )
            }
        }
    }
}
