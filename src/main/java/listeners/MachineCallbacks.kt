package listeners

import com.telrotro.app.models.ModifierOption

/**
 * What the machine screen's controls (through its view model) and status changes ask of it.
 */
interface MachineCallbacks {
    fun startVend(isIncludedLaundry: Boolean)
    fun openDryerPayment()
    fun setAnimating(showAnimation: Boolean)
    fun openPaymentSelection()
    fun onPayClick()
    fun onSmsToggled(checked: Boolean)
    fun onEmailToggled(checked: Boolean)
    fun selectCycle(cycleId: String)
    fun onModifierSelected(modifier: ModifierOption)
    fun incrementProgress()
    fun decrementProgress()
    fun refreshCreditState()
    fun onClose()
    fun observeWashAlerts()
}
