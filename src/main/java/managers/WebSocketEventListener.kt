/*
 * Callbacks through which WebSocketManager reports connection changes, errors, and parsed machine
 * status, command response and payment session messages, each with an id taken from its payload.
 */
package managers

import com.telrotro.app.models.MachineCommand
import realtime.MachineStatus
import realtime.PaymentSession

interface WebSocketEventListener {
    fun onConnected()
    fun onError(error: Exception)
    fun onDisconnected()
    fun onMachineStatus(machineStatus: MachineStatus, machineId: String)
    fun onMachineCommand(machineCommand: MachineCommand, commandId: String)
    fun onPaymentSession(paymentSession: PaymentSession, sessionId: String)
}
