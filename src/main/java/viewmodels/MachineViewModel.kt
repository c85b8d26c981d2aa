package viewmodels

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.R
import com.telrotro.app.Constants
import com.telrotro.app.api.Resource
import com.telrotro.app.models.CycleBundle
import com.telrotro.app.models.Currency
import com.telrotro.app.models.Machine
import com.telrotro.app.models.MachineCommand
import com.telrotro.app.models.MachineRewards
import com.telrotro.app.models.Organization
import com.telrotro.app.models.RewardsProgram
import com.telrotro.app.models.SubAccount
import com.telrotro.app.models.User
import com.telrotro.app.models.WashAlertContact
import com.telrotro.app.models.firebase.MachineCurrentStatus
import com.telrotro.app.pojo.StartParams
import com.telrotro.app.repository.MachinesRepository
import com.telrotro.app.repository.RewardsProgramsRepository
import com.telrotro.app.repository.SubscriptionTemplatesRepository
import dialogs.LoadingDialog
import listeners.MachineCallbacks
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

/**
 * One machine's screen: its live status, price and top-off, the customer's credit, the payment
 * and cycle commands, and the wash alerts. The binding shows the state and is told of each change.
 */
class MachineViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    private val machinesRepository: MachinesRepository by inject()
    private val subscriptionTemplatesRepository: SubscriptionTemplatesRepository by inject()
    private val rewardsProgramsRepository: RewardsProgramsRepository by inject()

    private var callbacks: MachineCallbacks? = null
    private var onChange: (() -> Unit)? = null
    private var machineStatus: LiveData<MachineCurrentStatus>? = null
    private var rewardsProgram: RewardsProgram? = null
    private var machineDetails: MachineRewards? = null
    private var organization: Organization? = null
    private var currency: Currency? = null
    private var cycleBundle: CycleBundle? = null
    private val commandStatuses = HashMap<String, LiveData<String>>()
    private var washAlertsRequested = false
    private var topOffSteps = 0
    private var paymentInProgress = false

    var statusText = ""
        private set
    var priceText = ""
        private set
    var creditText = ""
        private set
    var topOffText = ""
        private set
    var creditAvailable = false
        private set
    var textAlertEnabled = false
        private set
    var textAlertPending = false
        private set
    var emailAlertEnabled = false
        private set
    var emailAlertPending = false
        private set
    var statusComplete = false
        private set
    var statusTimedOut = false
        private set
    var useRewards = false
        private set

    fun attach(callbacks: MachineCallbacks) {
        this.callbacks = callbacks
    }

    /** The binding's hook: called after each change of what the screen shows. */
    fun setOnChangeListener(listener: () -> Unit) {
        onChange = listener
    }

    private fun changed() = onChange?.invoke()

    // The screen's controls

    fun onPayClicked() = callbacks?.onPayClick()

    fun onStartClicked() = callbacks?.startVend(true)

    fun onDryerPaymentClicked() = callbacks?.openDryerPayment()

    fun onPaymentSelectionClicked() = callbacks?.openPaymentSelection()

    fun onSmsChanged(checked: Boolean) = callbacks?.onSmsToggled(checked)

    fun onEmailChanged(checked: Boolean) = callbacks?.onEmailToggled(checked)

    fun onTopOffPlusClicked() = callbacks?.incrementProgress()

    fun onTopOffMinusClicked() = callbacks?.decrementProgress()

    fun onRewardsChanged(checked: Boolean) {
        useRewards = checked
        callbacks?.refreshCreditState()
    }

    fun onCloseClicked() = callbacks?.onClose()

    // Organization and rewards

    fun setRewardsProgram(program: RewardsProgram, organization: Organization?) {
        rewardsProgram = program
        this.organization = organization
    }

    fun rewardsProgram(): RewardsProgram? = rewardsProgram

    fun setOrganization(organization: Organization?) {
        this.organization = organization
    }

    fun setCurrentOrganization(organization: Organization?) = setOrganization(organization)

    fun machineDetails(): MachineRewards? = machineDetails

    fun loadMachineDetails(machineId: String): LiveData<Resource<MachineRewards>> =
        once(rewardsProgramsRepository.getRewardsProgramsByMachineId(getApplication(), machineId))

    /** Keeps the details; a machine's first rewards program applies when none was given. */
    fun applyMachineDetails(details: MachineRewards, organization: Organization?) {
        machineDetails = details
        if (rewardsProgram == null) rewardsProgram = details.rewardsPrograms?.firstOrNull()
        this.organization = organization
        changed()
    }

    /** Rewards credit may pay unless it is asked for where the organization has no rewards. */
    fun canUseRewards(): Boolean = !useRewards || rewardsProgram != null || organization?.auxFundsType?.lookupKey != null

    // Status, price and top-off

    /** The machine's live status; one per screen, so a recreated view keeps following the same one. */
    fun loadMachineStatus(machineId: String): LiveData<MachineCurrentStatus> =
        machineStatus ?: machinesRepository.getMachineCurrentStatus(machineId).also { machineStatus = it }

    fun currentStatus(): MachineCurrentStatus? = machineStatus?.value

    /**
     * Shows [status]: closes the starting dialog once the user's machine runs, animates a running
     * machine, selects the cycle and modifier it reports, asks for the wash alerts once, then runs
     * [onApplied].
     */
    fun applyStatus(status: MachineCurrentStatus, machine: Machine, currency: Currency?, subAccount: SubAccount?, onApplied: () -> Unit) {
        if (machine.isMyMachine() && status.statusId != AVAILABLE) LoadingDialog.dismissAll()
        this.currency = currency
        statusText = status.statusId.orEmpty()
        priceText = format(getPrice())
        callbacks?.setAnimating(status.statusId == IN_USE)
        status.selectedCycle?.id?.let { callbacks?.selectCycle(it) }
        val modifierId = status.selectedModifier?.id
        cycleBundle?.getModifiers()?.firstOrNull { it.id == modifierId }?.let { callbacks?.onModifierSelected(it) }
        if (!washAlertsRequested) {
            washAlertsRequested = true
            callbacks?.observeWashAlerts()
        }
        changed()
        onApplied()
    }

    /** The vend price of an available machine plus the chosen top-off, in minor units. */
    fun getPrice(): Int {
        val status = currentStatus() ?: return 0
        val vend = if (status.statusId == AVAILABLE) status.price else 0
        return vend + topOffSteps * status.topOffRate
    }

    fun getTopOffRate(): Int = currentStatus()?.topOffRate ?: 0

    fun isTopOffDisabled(): Boolean = getTopOffRate() == 0

    fun setTopOffAmount(currency: Currency?, steps: Int) {
        this.currency = currency
        topOffSteps = steps
        val minutes = steps * (currentStatus()?.topOffTime ?: 0) / 60
        topOffText = if (steps > 0) "+$minutes min · ${format(steps * getTopOffRate())}" else ""
        priceText = format(getPrice())
        changed()
    }

    /** Whether a payment can start now: the machine is free, or a top-off is chosen. */
    fun isPayable(): Boolean {
        val status = currentStatus() ?: return false
        return !paymentInProgress && !statusTimedOut && getPrice() > 0 && (status.statusId == AVAILABLE || topOffSteps > 0)
    }

    fun isPaymentInProgress() = paymentInProgress

    // Credit

    fun setCreditAvailable(available: Boolean) {
        creditAvailable = available
        changed()
    }

    fun updateCredit(currency: Currency?, authorized: Boolean) {
        this.currency = currency
        val balance = Constants.getCurrentSubAccount()?.balance ?: 0
        creditText = getApplication<Application>().getString(if (authorized) R.string.credit_enough else R.string.credit_short, format(balance))
        changed()
    }

    // Commands

    fun getPriceFor(machineId: String, userId: String?): LiveData<Resource<MachineCommand>> =
        paying(machinesRepository.getPrice(getApplication(), machineId, userId.orEmpty()))

    /** Starts a paid vend, or a top-off when top-off steps are chosen on a machine that is not available. */
    fun payMachine(machineId: String, amount: Int, userAccountId: String, useRewardsCredit: Boolean): LiveData<Resource<MachineCommand>> =
        paying(if (topOffSteps > 0 && currentStatus()?.statusId != AVAILABLE) machinesRepository.remoteTopoff(getApplication(), machineId, amount, userAccountId, useRewardsCredit)
               else machinesRepository.remoteVend(getApplication(), machineId, amount, userAccountId, useRewardsCredit))

    fun startVend(machineId: String, params: StartParams): LiveData<Resource<MachineCommand>> =
        once(machinesRepository.setMachineCycles(getApplication(), machineId, params))

    fun assignUser(userId: String?, machineId: String): LiveData<Resource<User>> =
        once(machinesRepository.assignUserMachine(getApplication(), userId.orEmpty(), machineId))

    /** The status of payment command [guid]; the same LiveData for the same command. */
    fun observeCommand(guid: String): LiveData<String> =
        commandStatuses.getOrPut(guid) { endingPayment(machinesRepository.getCommandStatus(guid)) }

    /** The status of cycle command [guid]; the same LiveData for the same command. */
    fun observeMachineStatus(guid: String): LiveData<String> =
        commandStatuses.getOrPut("options/$guid") { endingPayment(machinesRepository.getMachineOptionsStatus(guid)) }

    fun observeMachineRemaining(machineId: String): LiveData<Long> = machinesRepository.getMachineRemainingVend(machineId)

    fun loadCycleOptions(machineId: String): LiveData<Resource<CycleBundle>> =
        once(machinesRepository.getMachineCycles(getApplication(), machineId)) { cycleBundle = it.data }

    fun setStatusComplete(complete: Boolean) {
        statusComplete = complete
        if (complete) paymentInProgress = false
        changed()
    }

    fun setStatusTimedOut(timedOut: Boolean) {
        statusTimedOut = timedOut
        changed()
    }

    fun onExit(showExpireMessage: Boolean) {
        paymentInProgress = false
        if (showExpireMessage) Toast.makeText(getApplication(), R.string.machine_session_expired, Toast.LENGTH_LONG).show()
    }

    /** A payment is in progress from the request until its command ends or the request fails. */
    private fun <T> paying(request: LiveData<Resource<T>>): LiveData<Resource<T>> {
        paymentInProgress = true
        changed()
        return once(request) {
            if (it.status == Resource.Status.ERROR) {
                paymentInProgress = false
                changed()
            }
        }
    }

    /** Passes on the command's statuses; COMPLETED or FAILED ends the payment. */
    private fun endingPayment(statuses: LiveData<String>): LiveData<String> =
        MediatorLiveData<String>().apply {
            addSource(statuses) {
                if (it == COMPLETED || it == FAILED) {
                    paymentInProgress = false
                    changed()
                }
                value = it
            }
        }

    // Wash alerts

    fun addWashAlertText(userId: String, phone: String, roomId: String, machineId: String): LiveData<Resource<WashAlertContact>> =
        once(subscriptionTemplatesRepository.addWashAlertText(getApplication(), userId, phone, roomId, machineId))

    fun addWashAlertEmail(userId: String, email: String, roomId: String, machineId: String): LiveData<Resource<WashAlertContact>> =
        once(subscriptionTemplatesRepository.addWashAlertEmail(getApplication(), userId, email, roomId, machineId))

    fun loadWashAlerts(userId: String?): LiveData<Resource<List<WashAlertContact>>> =
        once(subscriptionTemplatesRepository.getWashAlertList(getApplication(), userId.orEmpty()))

    fun setTextAlertEnabled(enabled: Boolean) {
        textAlertEnabled = enabled
        changed()
    }

    fun setTextAlertPending(pending: Boolean) {
        textAlertPending = pending
        changed()
    }

    fun setEmailAlertEnabled(enabled: Boolean) {
        emailAlertEnabled = enabled
        changed()
    }

    fun setEmailAlertPending(pending: Boolean) {
        emailAlertPending = pending
        changed()
    }

    /** [amount] minor units in the organization's currency, e.g. "$2.50". */
    private fun format(amount: Int): String {
        val places = currency?.decimalPlaces ?: 2
        var divisor = 1.0
        repeat(places) { divisor *= 10 }
        return (currency?.symbol ?: "") + String.format(Locale.US, "%.${places}f", amount / divisor)
    }

    companion object {
        const val AVAILABLE = "AVAILABLE"
        const val IN_USE = "IN_USE"
        const val COMPLETED = "COMPLETED"
        const val FAILED = "FAILED"
    }
}
