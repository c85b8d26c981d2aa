/*
 * Reacts to a command status update. COMPLETED hides progress, drops the command from the cache
 * and runs onComplete with its id. FAILED drops the command and hides progress without calling
 * back.
 */
package app.machine.ui

import managers.AppCache
import com.telrotro.app.models.MachineCommand
import dialogs.Progress
import logging.Log

/**
 * Runs a callback when a command is completed.
 */
internal class CommandCompletionCallback(
    private val commandId: String,
    private val onComplete: (String) -> Unit,
) : (MachineCommand) -> Unit {
    override fun invoke(machineCommand: MachineCommand) {
        Log.write("Command $commandId status: ${machineCommand.status}")

        // Any other status is ignored, so the command stays cached.
        when (machineCommand.status) {
            "COMPLETED" -> {
                Progress.hide()
                AppCache.commandCache.get().remove(commandId)
                onComplete(commandId)
            }

            "FAILED" -> {
                AppCache.commandCache.get().remove(commandId)
                Progress.hide()
            }
        }
    }
}
