/*
 * Shows one laundry machine and runs its payment and cycle-selection flows. onCreateView reads the
 * machine, room, optional rewards program and organization id from the arguments, fills the
 * session fields, binds a MachineViewModel and starts observing machine status, cycle options and
 * machine details. Callbacks from the view model lead into payment chains: getMachinePrice, then
 * observeRemainingVend, then checkBalanceAndPay, then payWithSubAccount, and finally
 * observeCommandStatus, which assigns the user. A separate startVend chain polls a command with a
 * retry counter and two handler timeouts. Cycle, modifier, temperature and advanced picks build
 * StartParams and send them at once. pendingVend, priceInFlight, retryCount and the posted
 * runnables are shared across these chains, and exitMachine resets them.
 */
package app.machine.ui

import adapters.AdvancedAdapter
import adapters.CycleAdapter
import adapters.ModifierAdapter
import adapters.TemperatureAdapter
import app.R
import com.telrotro.app.Constants as Session
import databinding.FragmentMachineBinding
import dialogs.AlertDialogFragment
import dialogs.LoadingDialog
import helpers.CountryHelper
import io.sentry.Sentry
import listeners.MachineCallbacks
import network.ResourceResult
import network.ResultStatus
import com.telrotro.app.models.firebase.MachineCurrentStatus as MachineStatus
import utils.UiUtils
import utils.Utils
import viewmodels.MachineViewModel

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.AdvancedOptions
import com.telrotro.app.models.Currency
import com.telrotro.app.models.Cycle
import com.telrotro.app.models.CycleBundle
import com.telrotro.app.models.Machine
import com.telrotro.app.models.MachineRewards as MachineDetails
import com.telrotro.app.models.MachineCommand as MachineRef
import com.telrotro.app.models.MobilePhone
import com.telrotro.app.models.ModifierOption
import com.telrotro.app.models.Organization
import com.telrotro.app.models.RewardsProgram
import com.telrotro.app.models.Room
import com.telrotro.app.models.SubAccount
import com.telrotro.app.models.WashAlertContact
import com.telrotro.app.pojo.AdvancedParams
import com.telrotro.app.pojo.BasicParams
import com.telrotro.app.pojo.CycleParams
import com.telrotro.app.pojo.StartParams

import moe.banana.jsonapi2.Resource
import timber.log.Timber

/**
 * Implements MachineCallbacks so the view model, attached in onCreateView, can call startVend,
 * selectCycle, onPayClick and the other overrides below.
 */
class MachineFragment: BaseFragment(), MachineCallbacks {

    /**
     * Assigned in onCreateView and also stored as baseViewModel for the base class.
     */
    private lateinit var machineViewModel: MachineViewModel

    private lateinit var binding: FragmentMachineBinding

    /**
     * The adapters are created in setupRecyclerViews. Until then every ?. call on them does
     * nothing, and buildParams gets null fallbacks.
     */
    private var cycleAdapter: CycleAdapter? = null
    private var modifierAdapter: ModifierAdapter? = null
    private var advancedAdapter: AdvancedAdapter? = null
    private var temperatureAdapter: TemperatureAdapter? = null

    /**
     * Filled from the arguments and from Session inside the try block of onCreateView.
     */
    private lateinit var subAccount: SubAccount
    private lateinit var currencyModel: Currency
    private lateinit var currentOrg: Organization
    private lateinit var organizationId: String
    private lateinit var room: Room
    private lateinit var machine: Machine

    /**
     * Holds the price taken in getMachinePrice, which onRemainingVend compares against. It is
     * reset to 0 after a match, and because onRemainingVend requires a value above 0, a zero means
     * no check is pending.
     */
    private var pendingVend = 0

    /**
     * Counts FAILED results in onMachineStatusUpdate. It is reset to 0 on COMPLETED and in
     * exitMachine.
     */
    private var retryCount = 0
    /**
     * Makes startVend ignore calls while a price request or its command polling is still open. It
     * is cleared on error, on null data, on completion, before a retry and on exit.
     */
    private var priceInFlight = false

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the runnables below run on that thread.
     */
    private val handler = Handler()
    /**
     * Kept in a field so exitMachine can detach machineStatusObserver from the same LiveData
     * instance.
     */
    private var machineStatus: LiveData<MachineStatus>? = null
    /**
     * Taken from the loaded CycleBundle in onOptionsLoaded. Until that result arrives it stays
     * false, so buildParams takes the BasicParams branch.
     */
    private var isMidas = false


    /**
     * Stored as fields because removeCallbacks matches by instance. A lambda created at each call
     * site could never be cancelled.
     */
    private val pollRunnable = Runnable { onPollTimeout() }
    private val expireRunnable = Runnable { onExpireTimeout() }
    /**
     * Held as a field so exitMachine can remove exactly this observer.
     */
    private val machineStatusObserver = Observer<MachineStatus> { onMachineStatusChanged(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_machine, container, false)
        // ViewModelProviders.of(this) scopes the model to this fragment, so it outlives view
        // recreation but not the fragment.
        machineViewModel = ViewModelProviders.of(this).get(MachineViewModel::class.java)
        baseViewModel = machineViewModel
        machineViewModel.attach(this)
        binding = FragmentMachineBinding.bind(view)
        binding.viewModel = machineViewModel

        // Any exception here, such as a missing argument, a failed cast or a Session failure,
        // shows a generic error and returns the bare view. In that case no observers, adapters or
        // listeners are set up.
        try {
            val rewardsProgram = arguments?.let {
                organizationId = it.getString(ORGANIZATION_ID, "")
                // A missing MACHINE or ROOM entry makes the non-null cast throw, which lands in
                // the catch below.
                machine = it.getSerializable(MACHINE) as Machine
                room = it.getSerializable(ROOM) as Room
                // The last expression becomes rewardsProgram. newInstance only puts this entry
                // when it is non-null, so its absence yields null and simply skips
                // setRewardsProgram.
                it.getSerializable(REWARDS_PROGRAM) as RewardsProgram?
            }
            subAccount = Session.getCurrentSubAccount()
            // The currency lookup depends on organizationId, so it has to run after the arguments
            // are read.
            currencyModel = Session.getOrgCurrency(organizationId)
            currentOrg = Session.getCurrentOrganization()
            rewardsProgram?.let { machineViewModel.setRewardsProgram(it, currentOrg) }
            machineViewModel.setOrganization(currentOrg)
        } catch (e: Exception) {
            UiUtils.showError(activity)
            return view
        }

        // The name is used only when it is non-empty and at most 7 characters. "Washer A" has 8
        // characters, so for that machine the title would show the machine number, with "0042"
        // becoming "42".
        val machineName = if (!TextUtils.isEmpty(machine.machineName) && machine.machineName.length < 8) {
            machine.machineName
        } else {
            machine.machineNumber.trimStart('0')
        }

        activity?.let {
            it.title = getString(if (machine.isWasher) R.string.washer_title else R.string.dryer_title, machineName)

            UiUtils.styleToolbar(context, it.findViewById<Toolbar>(R.id.toolbar), R.id.action_contact, R.color.toolbar_icon)
        }

        // The contact menu appears when the room has a service email or phone. Otherwise it
        // appears only when CountryHelper supports the organization's country.
        if (room.serviceEmail != null || room.servicePhoneNumber != null) {
            setHasOptionsMenu(true)
        } else {
            val isoCountryCode = currentOrg.country.isoCountryCode
            if (CountryHelper.isSupported(isoCountryCode)) {
                setHasOptionsMenu(true)
            }
        }

        // The LiveData is stored in the field before observeStatus runs, so that exitMachine can
        // detach from it later.
        machineStatus = machineViewModel.loadMachineStatus(machine.id)
        observeStatus()

        binding.topOffSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so programmatic changes from incrementProgress and
            // decrementProgress also recompute the top-off amount and then the credit state.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                machineViewModel.setTopOffAmount(currencyModel, progress)
                updateCreditState()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // The adapters have to exist before loadCycleOptions, because an already-held LiveData
        // value can be delivered as soon as observing starts.
        setupRecyclerViews()
        observeMachineDetails()
        loadCycleOptions()
        machineViewModel.setCurrentOrganization(Session.getCurrentOrganization())
        // Applies any status the view model already holds, without waiting for the next LiveData
        // emission.
        machineViewModel.currentStatus()?.let { updateStatus(it) }
        updateCreditState()

        // For these two lookup keys the rewards box is pre-checked. updateCreditState treats both
        // keys as always authorized whatever the box shows.
        val lookupKey = currentOrg.auxFundsType?.lookupKey
        if ("CBORD" == lookupKey || "TRANSACT" == lookupKey) {
            binding.useRewardsCheckBox.isChecked = true
        }

        return view
    }

    override fun startVend(isIncludedLaundry: Boolean) {
        // Returns early while a previous price request or its polling is still open, so there is
        // never more than one chain at a time. isIncludedLaundry is carried through so that a
        // retry repeats the same request.
        if (priceInFlight) return
        priceInFlight = true
        machineViewModel.getPriceFor(machine.id, Session.getUserId(context))
            .observe(this, Observer { result ->
                onPriceResult(result, isIncludedLaundry)
            })
    }

    /**
     * On SUCCESS with a command reference, polling starts and priceInFlight stays true until
     * onMachineStatusUpdate ends it. LOADING and a null result fall into the empty else branch.
     */
    private fun onPriceResult(result: ResourceResult?, isIncludedLaundry: Boolean) {
        when (result?.status) {
            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                if (machineRef != null) {
                    observePaymentStatus(machineRef.id, isIncludedLaundry)
                } else {
                    priceInFlight = false
                }
            }
            ResultStatus.ERROR -> {
                priceInFlight = false
                val ctx = context
                // The toast is skipped when the fragment has no context. The Sentry report below
                // is still sent.
                if (ctx != null) Toast.makeText(ctx, result?.message ?: "ERROR: getPrice", Toast.LENGTH_LONG).show()
                Sentry.captureMessage("getPrice(${machine.id}):${result?.message}")
            }
            else -> {}
        }
    }

    override fun openDryerPayment() {
        // Does nothing until a machine status has been cached. The top-off time and top-off vend
        // passed on come from that status.
        val st = machineViewModel.currentStatus() ?: return
        pushFragment(
            DryerPaymentFragment.newInstance(
                st.topOffTime, st.topOffVend, machineViewModel.rewardsProgram(),
                machineViewModel.machineDetails(), machine.id, Session.getCurrentOrganization(), room.isHasVtm, room
            ),
            true, "DryerPayment", false
        )
    }

    override fun setAnimating(showAnimation: Boolean) {
        if (showAnimation) {
            // The pulse animation is loaded anew on each call. A null status indicator makes both
            // branches do nothing.
            val anim = AnimationUtils.loadAnimation(context, R.anim.pulse)
            binding.statusIndicator?.startAnimation(anim)
        } else {
            binding.statusIndicator?.clearAnimation()
        }
    }

    override fun openPaymentSelection() {
        val price = machineViewModel.getPrice()
        // When the price fits within the promotional credit, the selection screen opens with this
        // fragment as its target; otherwise payment goes straight to a balance-only check. For
        // example, a price of 250 with 300 promotional credit opens the screen, and a price of 350
        // does not.
        if (price <= subAccount.promotionalCredit) {
            val fragment = PaymentSelectionFragment.newInstance(true, organizationId)
            fragment.setTargetFragment(this, 0)
            pushFragment(fragment, true, "PaymentSelection", true)
        } else {
            checkBalanceAndPay(false)
        }
    }

    override fun onPayClick() {
        // Nothing happens unless the machine is payable and rewards can be used. The checkbox
        // state then decides whether rewards credit is applied to the price flow.
        if (!machineViewModel.isPayable()) return
        if (machineViewModel.canUseRewards()) {
            getMachinePrice(binding.useRewardsCheckBox.isChecked)
        }
    }

    override fun onSmsToggled(checked: Boolean) {
        // Unchecking sends nothing. The alert number joins the area code and the contact number
        // with no separator.
        if (checked) {
            val user = Session.getCurrentUser()
            val mobilePhone = user.mobilePhone
            if (mobilePhone != null) {
                machineViewModel.addWashAlertText(user.id, mobilePhone.telecomAreaCode + mobilePhone.telecomContactNumber, room.id, machine.id)
                    .observe(this, Observer { result -> onAddWashAlertText(mobilePhone, result) })
            } else {
                // Without a stored phone number the toggle is switched back off, and the phone
                // verification screen opens with this fragment as its target.
                machineViewModel.setTextAlertEnabled(false)
                val fragment = VerifyPhoneFragment.newInstance(false, false)
                fragment.setTargetFragment(this, 0)
                pushFragment(fragment, true, "PhoneNumber", true)
            }
        }
    }

    override fun onEmailToggled(checked: Boolean) {
        // Unchecking sends nothing here.
        if (checked) {
            val user = Session.getCurrentUser()
            // Only the first email address is used; nothing happens when the user has none or the
            // address is null.
            user?.emailAddresses?.firstOrNull()?.emailAddress?.let {
                machineViewModel.addWashAlertEmail(user.id, it, room.id, machine.id)
                    .observe(this, Observer { result -> onEmailAddWashAlertResult(result) })
            }
        }
    }

    override fun selectCycle(cycleId: String) {
        // Selects the cycle first, then reloads the temperature list and the default temperature
        // from whichever cycle the adapter reports as selected.
        cycleAdapter?.select(cycleId)
        val cycle = cycleAdapter?.selectedCycle()
        val temps = cycle?.temperatures
        temperatureAdapter?.setTemperatures(temps)
        cycle?.let { temperatureAdapter?.setDefault(it.defaultTemperature.toString()) }

        // Only for cycle id "14" is the advanced adapter switched on. If it returns params, a vend
        // starts immediately with them; any other id switches the adapter off.
        if ("14" == cycleId) {
            val advancedParams = advancedAdapter?.select(true)
            // Only the advanced params are passed, so in the isMidas branch the cycle, modifier
            // and temperature come from the adapters. In the other branch the advanced params are
            // not used.
            val params = buildParams(isMidas, null, null, null, advancedParams)
            if (advancedParams != null) payWith(params)
        } else {
            advancedAdapter?.select(false)
        }
    }

    override fun onModifierSelected(modifier: ModifierOption) {
        // In isMidas mode the modifier also sets the default temperature and is handed to the
        // advanced adapter. Both branches select it by its id as a string.
        if (isMidas) {
            temperatureAdapter?.setDefault(modifier.temp.toString())
            advancedAdapter?.setModifier(modifier)
            modifierAdapter?.select(modifier.id.toString())
        } else {
            modifierAdapter?.select(modifier.id.toString())
        }
    }

    override fun incrementProgress() {
        // SeekBar clamps progress to 0..max, so a step past either end leaves the value unchanged.
        // The change listener then recomputes the credit state.
        binding.topOffSeekBar.progress = binding.topOffSeekBar.progress + 1
    }

    override fun decrementProgress() {
        binding.topOffSeekBar.progress = binding.topOffSeekBar.progress - 1
    }

    override fun refreshCreditState() {
        updateCreditState()
    }

    override fun onClose() {
        // Leaves the screen without the expire message.
        exitMachine(false)
    }

    /**
     * Wraps either CycleParams (isMidas) or BasicParams in StartParams. Any argument left null is
     * filled from the current adapter selection, but only in the isMidas branch.
     */
    private fun buildParams(
        isMidas: Boolean,
        cycleId: String?,
        modifierId: String?,
        tempId: String?,
        advancedParams: AdvancedParams?
    ): StartParams {
        var basicParams = BasicParams(null, null)
        if (isMidas) {
            // Missing values fall back to the current selections in the adapters
            val selectedCycleId = cycleId ?: cycleAdapter?.selectedCycleId()
            val tempRateId = tempId ?: temperatureAdapter?.selectedId()
            // When no advanced params are passed and the adapter has none, or no adapter exists
            // yet, the result is StartParams(BasicParams(null, null)). In that case the cycle,
            // modifier and temperature are dropped.
            val advParams = advancedParams ?: (advancedAdapter?.currentParams() ?: return StartParams(basicParams))
            val selectedModifierId = modifierId ?: modifierAdapter?.selectedId()
            // A non-numeric temperature id becomes 0: "3" gives 3, while "abc" or null gives 0.
            // The value is written onto whichever params object was chosen above.
            val tempRate = tempRateId?.toIntOrNull() ?: 0
            advParams.temperature = tempRate
            basicParams = CycleParams(selectedCycleId, selectedModifierId, advParams)
        } else {
            // This branch ignores tempId and advancedParams. A temperature click therefore sends
            // BasicParams(null, null).
            basicParams = BasicParams(cycleId, modifierId)
        }
        return StartParams(basicParams)
    }

    private fun observeStatus() {
        // Observes with this fragment's lifecycle, using the stored observer instance.
        machineStatus?.observe(this, machineStatusObserver)
    }

    /**
     * Returns whether the price is covered and pushes the same result to the view model's credit
     * availability and credit display. The sub-account is read fresh from Session here, not from
     * the field.
     */
    fun updateCreditState(): Boolean {
        var authorized = false
        val currency = currencyModel
        val lookupKey = currentOrg.auxFundsType?.lookupKey
        when {
            "CBORD" == lookupKey || "TRANSACT" == lookupKey -> {
                machineViewModel.setCreditAvailable(true)
                machineViewModel.updateCredit(currency, true)
                return true
            }
            else -> {
                val price = machineViewModel.getPrice()
                val user = Session.getCurrentSubAccount()
                val balance = user.balance
                // With the rewards box checked, promotional credit counts as well. For a price of
                // 300, a balance of 200 and a promotional credit of 150, the checked case compares
                // 300 ≤ 350 and passes, while the unchecked case compares 300 ≤ 200 and fails.
                authorized = if (binding.useRewardsCheckBox.isChecked) price <= balance + user.promotionalCredit else price <= balance
                if (authorized) {
                    machineViewModel.setCreditAvailable(true)
                    machineViewModel.updateCredit(currencyModel, true)
                    return true
                } else {
                    machineViewModel.updateCredit(currencyModel, false)
                    machineViewModel.setCreditAvailable(false)
                }
            }
        }
        return authorized
    }

    private fun updateStatus(machineCurrentStatus: MachineStatus) {
        // The trailing lambda gives the view model a way to recompute the credit state after it
        // applies the status.
        machineViewModel.applyStatus(
            machineCurrentStatus,
            machine,
            currencyModel,
            subAccount
        ) { updateCreditState() }
    }

    private fun onMachineStatusChanged(status: MachineStatus?) {
        // Null emissions are ignored. Top-off controls are handled for dryers only.
        if (status != null) {
            updateStatus(status)

            if (!machine.isWasher) {
                // Top-off steps that still fit below 5940 seconds, at most 39
                var progressMax: Int =
                    if (status.topOffTime > 0) (5940 - status.remainingSeconds) / status.topOffTime
                    else 0
                progressMax = Math.min(progressMax, 39)
                binding.topOffSeekBar.max = progressMax

                if (machineViewModel.isTopOffDisabled()) {
                    binding.topOffLabel.visibility = View.GONE
                    binding.topOffButtons.visibility = View.GONE
                } else {
                    // A maximum of 0, or a negative one when remainingSeconds is above 5940, hides
                    // the label and buttons.
                    if (progressMax > 0) {
                        binding.topOffLabel.visibility = View.VISIBLE
                        binding.topOffButtons.visibility = View.VISIBLE
                    } else {
                        binding.topOffLabel.visibility = View.GONE
                        binding.topOffButtons.visibility = View.GONE
                    }
                }
                // The surrounding layout is shown for every dryer status, even when its label and
                // buttons are hidden.
                binding.topOffLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles the price request started by getMachinePrice. useRewardsCredit is passed on as
     * observeRemainingVend's second argument and ends up in checkBalanceAndPay.
     */
    private fun onGetPrice(useRewardsCredit: Boolean, result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.LOADING -> {
                LoadingDialog.show(
                    activity,
                    if (machine.isWasher) R.string.starting_washer else R.string.starting_dryer
                )
            }

            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                if (machineRef != null) {
                    observeRemainingVend(machineRef.id, useRewardsCredit)
                } else {
                    LoadingDialog.dismiss()
                }
            }

            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
                AlertDialogFragment.newInstance(
                    getString(R.string.error),
                    "On get price: " + Utils.orDefault(result?.message, getString(R.string.error)),
                    getString(android.R.string.ok)
                ).show(parentFragmentManager, "PAY_MACHINE")
                // Reports the machine id and the server message to Sentry after the user has seen
                // the dialog.
                Sentry.captureMessage("getPrice(" + machine.id + "):" + result?.message)
            }

            else -> {}
        }
    }

    private fun getMachinePrice(useRewardsCredit: Boolean) {
        LoadingDialog.show(
            activity,
            if (machine.isWasher) R.string.starting_washer else R.string.starting_dryer
        )
        // The price is captured at click time. onRemainingVend later compares it with the
        // remaining vend plus top-off.
        pendingVend = machineViewModel.getPrice()
        machineViewModel.getPriceFor(machine.id, Session.getUserId(activity))
            .observe(this, Observer { onGetPrice(useRewardsCredit, it) })
    }

    private fun observePaymentStatus(guid: String, isIncludedLaundry: Boolean) {
        // Keeps the LiveData reference so that onMachineStatusUpdate can remove its observers once
        // a terminal status arrives.
        val status = machineViewModel.observeCommand(guid)
        status.observe(this, Observer { statusGetPrice ->
            onMachineStatusUpdate(status, isIncludedLaundry, statusGetPrice)
        })
    }

    private fun onMachineStatusUpdate(
        machineStatusLiveData: LiveData<String>,
        isIncludedLaundry: Boolean,
        status: String?
    ) {
        when {
            "COMPLETED" == status -> {
                // COMPLETED cancels both timeouts, reopens startVend, marks the status complete,
                // reapplies the cached status and stops observing this command.
                handler.removeCallbacks(pollRunnable)
                handler.removeCallbacks(expireRunnable)
                priceInFlight = false
                retryCount = 0
                machineViewModel.setStatusComplete(true)
                machineViewModel.currentStatus()?.let { updateStatus(it) }
                machineStatusLiveData.removeObservers(this)
            }
            "FAILED" == status -> {
                // Retry up to two times before leaving the screen
                if (retryCount++ < 2) {
                    handler.removeCallbacks(pollRunnable)
                    handler.removeCallbacks(expireRunnable)
                    machineStatusLiveData.removeObservers(this)
                    priceInFlight = false
                    startVend(isIncludedLaundry)
                } else {
                    exitMachine(true)
                }
            }
            else -> {
                // Each intermediate status posts another poll and expire pair without removing the
                // earlier ones. removeCallbacks drops every pending copy of a runnable, so
                // COMPLETED, FAILED and exitMachine clear them all.
                handler.postDelayed(pollRunnable, resources.getInteger(R.integer.status_poll_interval).toLong())
                handler.postDelayed(expireRunnable, resources.getInteger(R.integer.status_timeout).toLong())
            }
        }
    }

    private fun payWithSubAccount(useRewardsCredit: Boolean) {
        // Without a user account id, no payment request is sent. The amount sent is the view
        // model's current price, not pendingVend.
        val userAccountId = subAccount.userAccount?.id
        if (userAccountId != null) {
            machineViewModel.payMachine(machine.id, machineViewModel.getPrice(), userAccountId, useRewardsCredit)
                .observe(this, Observer { result ->
                    onPayMachine(userAccountId, useRewardsCredit, result)
                })
        }
    }

    private fun onPayMachine(
        userAccountId: String,
        useRewardsCredit: Boolean,
        result: ResourceResult?
    ) {
        // Handles the payMachine result. On SUCCESS with a command reference it moves on to
        // observeCommandStatus, and a null reference only closes the dialog.
        when (result?.status) {
            ResultStatus.LOADING -> {
                LoadingDialog.show(
                    activity,
                    if (machine.isWasher) R.string.starting_washer else R.string.starting_dryer
                )
            }

            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                if (machineRef != null) {
                    observeCommandStatus(machineRef.id)
                } else {
                    LoadingDialog.dismiss()
                }
            }

            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
                AlertDialogFragment.newInstance(
                    getString(R.string.error),
                    "On pay machine: " + Utils.orDefault(result?.message, getString(R.string.error)),
                    getString(android.R.string.ok)
                ).show(parentFragmentManager, "PAY_MACHINE")
                // The Sentry message carries the machine id, the price, the account id and the
                // rewards flag, so the failed request can be matched up.
                Sentry.captureMessage("payMachine(" + machine.id + "-" + machineViewModel.getPrice() + "-" + userAccountId + "-" + useRewardsCredit + "):" + result?.message)
            }

            else -> {}
        }
    }

    private fun observeCommandStatus(guid: String) {
        machineViewModel.observeCommand(guid)
            .observe(this, Observer { status ->
                onCommandStatus(status)
            })
    }

    private fun onCommandStatus(status: String?) {
        // Only COMPLETED and FAILED are acted on, and every other value leaves the dialog showing.
        if ("COMPLETED" == status) {
            val machineCurrentStatus: MachineStatus? = machineViewModel.currentStatus()
            // The dialog stays open when the cached status says AVAILABLE. A missing status
            // compares as null, which is not equal to "AVAILABLE", so the dialog is dismissed.
            if (machineCurrentStatus?.statusId != "AVAILABLE") {
                LoadingDialog.dismiss()
            }

            // After a completed command, the user is assigned to the machine and the machine is
            // marked as the user's, and the cached status is then reapplied.
            machineViewModel.assignUser(Session.getUserId(activity), machine.id)
                .observe(this, Observer { result ->
                    onUserAssigned(result)
                })

            machine.setMyMachine(true)
            machineViewModel.currentStatus()?.let { updateStatus(it) }
        } else if ("FAILED" == status) {
            LoadingDialog.dismiss()
            Timber.d("The resolved command status was: %s", status)
            AlertDialogFragment.newInstance(getString(R.string.error), getString(R.string.command_failed), getString(android.R.string.ok))
                .show(parentFragmentManager, "PAY_MACHINE")
        }
    }

    fun setProgressVisible(visible: Boolean) {
        // Both option dividers follow the same flag.
        binding.optionsTopDivider.visibility = if (visible) View.VISIBLE else View.GONE
        binding.optionsBottomDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onUserAssigned(result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.SUCCESS -> Timber.d("user assigned to machine")
            ResultStatus.ERROR -> Timber.d("failed assign user to machine")
            else -> {}
        }
    }

    /**
     * An anonymous Observer is used so that the COMPLETED branch can remove this same observer
     * instance.
     */
    private fun observeRemainingVend(guid: String, isIncludedLaundry: Boolean) {
        machineViewModel.observeCommand(guid)
            .observe(this, object : Observer<String> {
                override fun onChanged(statusGetPrice: String) {
                    when {
                        "COMPLETED" == statusGetPrice -> {
                            machineViewModel.observeCommand(guid).removeObserver(this)
                            val status = machineViewModel.observeMachineRemaining(machine.id)
                            // The owner is the fragment, because this here refers to the Observer.
                            status.observe(this@MachineFragment, Observer<Long> { remaining ->
                                onRemainingVend(this@MachineFragment, isIncludedLaundry, remaining)
                            })
                        }
                        "FAILED" == statusGetPrice -> {
                            LoadingDialog.dismiss()
                            AlertDialogFragment.newInstance(
                                getString(R.string.error),
                                getString(R.string.price_check_failed),
                                getString(android.R.string.ok)
                            ).show(parentFragmentManager, "PAY_MACHINE")
                        }
                    }
                }

                private fun onRemainingVend(
                    fragment: MachineFragment,
                    isIncludedLaundry: Boolean,
                    remainingVend: Long?
                ) {
                    // The check runs only when both the remaining vend and pendingVend are
                    // positive; otherwise the observer keeps waiting. For pendingVend 350,
                    // remaining vend 250, topOffVend 2 and top-off rate 50, the sum is 250 + 2 ×
                    // 50 = 350, so payment proceeds.
                    if (remainingVend != null && remainingVend > 0 && pendingVend > 0) {
                        // The stored price must equal the remaining vend plus the top-off amount
                        if (pendingVend.toLong() == remainingVend + (machineViewModel.currentStatus()?.topOffVend
                                ?: 0) * machineViewModel.getTopOffRate()
                        ) {
                            // Resetting pendingVend to 0 makes any later emission skip the check
                            // before the observers are removed.
                            pendingVend = 0
                            checkBalanceAndPay(isIncludedLaundry)
                            machineViewModel.observeMachineRemaining(machine.id)
                                .removeObservers(fragment)
                        } else {
                            // On a mismatch, pendingVend and the remaining-vend observer stay as
                            // they are.
                            LoadingDialog.dismiss()

                            AlertDialogFragment.newInstance(
                                getString(R.string.error),
                                getString(R.string.remaining_vend_error),
                                getString(android.R.string.ok)
                            )
                                .show(parentFragmentManager, "REMAINING_VEND")
                        }
                    }
                }
            })
    }

    /**
     * Observes observeMachineStatus(guid) rather than observeCommand. onCompleted receives the
     * guid only after COMPLETED.
     */
    private fun waitForStatus(guid: String, onCompleted: (String) -> Unit) {
        val machineStatusLiveData = machineViewModel.observeMachineStatus(guid)
        machineStatusLiveData.observe(
            this,
            Observer { status ->
                onStatusCompleted(
                    machineStatusLiveData,
                    onCompleted,
                    guid,
                    status
                )
            })
    }

    private fun onStatusCompleted(
        machineStatusLiveData: LiveData<String>,
        onCompleted: (String) -> Unit,
        guid: String,
        status: String?
    ) {
        if ("COMPLETED" == status) {
            LoadingDialog.dismiss()
            machineStatusLiveData.removeObservers(this)
            onCompleted(guid)
        } else if ("FAILED" == status) {
            LoadingDialog.dismiss()
        }
    }

    fun checkBalanceAndPay(useRewardsCredit: Boolean) {
        // With rewards credit, the balance check is skipped here. Without it, a price of 300
        // against a balance of 250 shows the prompt, while an equal balance pays.
        if (!useRewardsCredit) {
            val balance = subAccount.balance
            val price = machineViewModel.getPrice()
            if (balance < price) {
                showPaymentPrompt()
                LoadingDialog.dismiss()
                return
            }
        }
        payWithSubAccount(useRewardsCredit)
    }

    private fun showPaymentPrompt() {
        AlertDialogFragment.newInstance(getString(R.string.insufficient_funds), getString(R.string.insufficient_funds_message), getString(android.R.string.ok))
            .setOnConfirm { onAddFundsConfirmed() }
            .show(parentFragmentManager, "MACHINE_FRAGMENT")
    }

    private fun onAddFundsConfirmed() {
        // A room with isHasVtm opens payment method selection with this fragment as its target;
        // any other room opens the general payment options.
        if (room.isHasVtm) {
            val fragment = PaymentMethodSelectionFragment.newInstance(room, organizationId)
            fragment.setTargetFragment(this, 0)
            pushFragment(fragment, true, "PaymentMethodSelection", true)
        } else {
            openPaymentOptions()
        }
    }

    private fun payWith(params: StartParams) {
        // Used by the cycle "14" path and by the advanced list. In the wait step that follows, the
        // callback does nothing.
        machineViewModel.startVend(machine.id, params).observe(this, Observer { onStartPayment(it) })
    }

    /**
     * ERROR closes the dialog. SUCCESS waits for the machine status, and LOADING is ignored.
     */
    private fun onStartPayment(result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
            }
            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                machineRef?.let {
                    waitForStatus(it.id) { }
                }
            }
            else -> {}
        }
    }

    private fun onEmailAddWashAlertResult(result: ResourceResult?) {
        when (result?.status) {
            // The toggle is turned on while the request runs. SUCCESS only clears the pending
            // flag, and ERROR turns the toggle back off.
            ResultStatus.LOADING -> {
                LoadingDialog.show(activity, R.string.please_wait)
                machineViewModel.setEmailAlertEnabled(true)
            }
            ResultStatus.SUCCESS -> {
                LoadingDialog.dismiss()
                machineViewModel.setEmailAlertPending(false)
            }
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
                machineViewModel.setEmailAlertEnabled(false)
                Sentry.captureMessage("addWashAlertEmail(" + room.id + "-" + machine.id + "):" + result?.message)
            }
            else -> {}
        }
    }

    private fun onAddWashAlertText(contact: MobilePhone, result: ResourceResult?) {
        when (result?.status) {
            // Follows the same pattern as the email handler: on while loading, pending cleared on
            // success, and off again on error.
            ResultStatus.LOADING -> {
                LoadingDialog.show(activity, R.string.please_wait)
                machineViewModel.setTextAlertEnabled(true)
            }
            ResultStatus.SUCCESS -> {
                LoadingDialog.dismiss()
                machineViewModel.setTextAlertPending(false)
            }
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
                machineViewModel.setTextAlertEnabled(false)
                Sentry.captureMessage("addWashAlertText(" + contact.telecomAreaCode + contact.telecomContactNumber + "-" + room.id + "-" + machine.id + "):" + result?.message)
            }
            else -> {}
        }
    }

    private fun onWashAlertList(result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.SUCCESS -> {
                val list = result?.data as List<WashAlertContact>?
                list?.forEach { contact ->
                    if (contact.subscriptionMachineCondition?.firstOrNull()?.machine?.id == machine.id) {
                        if (!TextUtils.isEmpty(contact.phone)) {
                            machineViewModel.setTextAlertEnabled(true)
                            machineViewModel.setTextAlertPending(false)
                        }
                        if (!TextUtils.isEmpty(contact.email)) {
                            machineViewModel.setEmailAlertEnabled(true)
                            machineViewModel.setEmailAlertPending(false)
                        }
                    }
                }
            }

            ResultStatus.ERROR -> {
                val err = result?.message ?: "ERROR: getWashAlertList"
                // The toast needs a context. The Sentry report is sent either way.
                if (context != null) {
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                }
                Sentry.captureMessage("getWashAlertList: $err")
            }

            else -> {}
        }
    }

    private fun onExpireTimeout() {
        // Reached when the expire delay passes before a terminal command status. It leaves the
        // screen with the expire message.
        exitMachine(true)
    }

    private fun exitMachine(showExpireMessage: Boolean) {
        // Cleanup runs before the pop, so the runnables, the status observer and the counters are
        // reset even if the pop throws.
        try {
            handler.removeCallbacks(pollRunnable)
            handler.removeCallbacks(expireRunnable)
            machineStatus?.removeObserver(machineStatusObserver)
            retryCount = 0
            priceInFlight = false
            machineViewModel.onExit(showExpireMessage)
            // popBackStack throws IllegalStateException once the fragment manager has saved its
            // state. That exception is swallowed, leaving the fragment on screen.
            activity?.supportFragmentManager?.popBackStack()
        } catch (e: IllegalAccessException) {
        } catch (e: IllegalStateException) {
        }
    }

    private fun onPollTimeout() {
        stopPolling()
    }

    private fun stopPolling() {
        // Only the poll runnable is removed, so a pending expire runnable can still close the
        // screen later.
        handler.removeCallbacks(pollRunnable)
        machineViewModel.setStatusTimedOut(true)
    }

    private fun onCycleClick(position: Int, cycle: Cycle) {
        // Sends the vend at once with the cycle id and its default temperature. Outside isMidas
        // mode only the cycle id is sent.
        LoadingDialog.show(activity, R.string.please_wait)
        val params = buildParams(isMidas, cycle.id, null, cycle.defaultTemperature.toString(), null)
        machineViewModel.startVend(machine.id, params)
            .observe(this, Observer { onCycleStarted(cycle, it) })
    }

    private fun onCycleStarted(cycle: Cycle, result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                machineRef?.let {
                    // The adapter selection moves only after the machine status reports COMPLETED.
                    waitForStatus(it.id) { cycleAdapter?.select(cycle.id) }
                }
            }
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
            }
            else -> {}
        }
    }

    private fun onModifierClick(position: Int, resource: Resource) {
        LoadingDialog.show(activity, R.string.please_wait)
        // Only the modifier id is given, so in isMidas mode the other values come from the
        // adapters' current selections.
        val params = buildParams(isMidas, null, resource.id, null, null)

        machineViewModel.startVend(machine.id, params)
            .observe(this, Observer { onModifierStarted(resource, it) })
    }

    private fun onModifierStarted(resource: Resource, result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                machineRef?.let {
                    // The modifier is selected in the list once the status completes.
                    waitForStatus(it.id) { modifierAdapter?.select(resource.id) }
                }
            }
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
            }
            else -> {}
        }
    }

    private fun onTemperatureClick(position: Int, resource: Resource) {
        LoadingDialog.show(activity, R.string.please_wait)
        // Outside isMidas mode this temperature id is dropped and BasicParams(null, null) is sent.
        val params = buildParams(isMidas, null, null, resource.id, null)
        machineViewModel.startVend(machine.id, params)
            .observe(this, Observer { onTemperatureStarted(it) })

    }

    private fun onTemperatureStarted(result: ResourceResult?) {
        when (result?.status) {
            ResultStatus.SUCCESS -> {
                val machineRef = result?.data as MachineRef?
                machineRef?.let {
                    // The callback ignores the guid, so the temperature list's selection is not
                    // changed here.
                    waitForStatus(it.id) { _ -> }
                }
            }
            ResultStatus.ERROR -> {
                LoadingDialog.dismiss()
            }
            else -> {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only runs when onCreateView called setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_machine, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_contact) {
            // The contact sheet gets the room's name, email and phone, together with whether
            // CountryHelper supports the organization's country.
            val isSupported = CountryHelper.isSupported(currentOrg.country.isoCountryCode)
            (activity as MainActivity).showServiceContact(
                room.roomName,
                room.serviceEmail,
                room.servicePhoneNumber,
                isSupported
            )
            return true
        }
        return false
    }

    /**
     * Saves nothing and does not call the base implementation.
     */
    override fun onSaveInstanceState(outState: Bundle) {}

    override fun onBackPressed(): Boolean {
        // Back is consumed while a payment is in progress.
        if (machineViewModel.isPaymentInProgress()) return true

        activity?.let {
            // When this is the only back stack entry and the room has a geo boundary, the entry is
            // popped and the location list opens for that boundary; otherwise the base class
            // decides.
            if (it.supportFragmentManager.backStackEntryCount == 1 && room.geoBoundary != null) {
                it.supportFragmentManager.popBackStackImmediate()
                val activity = it as MainActivity?
                activity?.openLocations(room.geoBoundary?.id, room, false, "LocationList", true)
                return true
            }
        }

        return super.onBackPressed()
    }

    private fun loadCycleOptions() {
        // The result goes to onOptionsLoaded and drives which option lists are shown.
        machineViewModel.loadCycleOptions(machine.id)
            .observe(this, Observer { onOptionsLoaded(it) })
    }

    private fun onOptionsLoaded(result: ResourceResult?) {
        var advanced: AdvancedOptions? = null
        // ERROR and LOADING results leave list visibility unchanged.
        if (result?.status == ResultStatus.SUCCESS) {
            val options = result.data as CycleBundle?
            if (options != null) {
                val cycles = options.getCycles().toList()
                val modifiers = options.getModifiers().toList()
                advanced = options.getAdvanced()
                cycleAdapter?.setCycles(cycles)
                modifierAdapter?.setModifiers(modifiers)
                // isMidas is set from the bundle even when the lists end up hidden.
                isMidas = options.isMidas
                // Lists are shown only for an advanced gateway with supported options, and each
                // one only if it has entries. The advanced list appears when there are bundles,
                // modifiers or extras. If advanced is null, the advanced list's visibility is left
                // as it is.
                if (room.isAdvancedGateway && options.isSupported) {
                    setCyclesVisible(cycles.isNotEmpty())
                    setModifiersVisible(modifiers.isNotEmpty())
                    setTemperaturesVisible(true)
                    setProgressVisible(true)
                    if (advanced != null) {
                        advancedAdapter?.setAdvanced(advanced)
                        setAdvancedVisible(advanced.bundles.isNotEmpty() ||
                            advanced.numMods() != 0 ||
                            advanced.numExtras() != 0)
                    }
                } else {
                    setCyclesVisible(false)
                    setModifiersVisible(false)
                    setTemperaturesVisible(false)
                    setAdvancedVisible(false)
                    setProgressVisible(false)
                }
            }
        }
        // Reached only for a SUCCESS with null data, which hides every option list.
        if (advanced == null && result?.status == ResultStatus.SUCCESS && result.data == null) {
            setCyclesVisible(false)
            setModifiersVisible(false)
            setTemperaturesVisible(false)
            setAdvancedVisible(false)
            setProgressVisible(false)
        }
    }

    private fun observeMachineDetails() {
        machineViewModel.loadMachineDetails(machine.id)
            .observe(this, Observer { onMachineDetails(it) })
    }

    private fun onMachineDetails(result: ResourceResult?) {
        // Only a SUCCESS with non-null details is applied, together with the current organization.
        if (result?.status == ResultStatus.SUCCESS) {
            val details = result.data as MachineDetails?
            if (details != null) machineViewModel.applyMachineDetails(details, currentOrg)
        }
    }

    /**
     * Sets up four horizontal lists. Cycle, modifier and temperature clicks start a vend
     * immediately, while advanced picks go through buildParams and payWith.
     */
    fun setupRecyclerViews() {
        binding.cyclesList.layoutManager = LinearLayoutManager(activity)
            .also { it.orientation = LinearLayoutManager.HORIZONTAL }
        cycleAdapter = CycleAdapter()
        binding.cyclesList.adapter = cycleAdapter
        cycleAdapter?.setListener { position, cycle -> onCycleClick(position, cycle) }

        binding.modifiersList.layoutManager = LinearLayoutManager(activity)
            .also { it.orientation = LinearLayoutManager.HORIZONTAL }
        modifierAdapter = ModifierAdapter(machine.isWasher)
        binding.modifiersList.adapter = modifierAdapter
        modifierAdapter?.setListener { position, resource -> onModifierClick(position, resource) }

        binding.temperaturesList.layoutManager = LinearLayoutManager(activity)
            .also { it.orientation = LinearLayoutManager.HORIZONTAL }
        temperatureAdapter = TemperatureAdapter(null)
        binding.temperaturesList.adapter = temperatureAdapter
        temperatureAdapter?.setListener { position, resource -> onTemperatureClick(position, resource) }

        binding.advancedList.layoutManager = LinearLayoutManager(activity)
            .also { it.orientation = LinearLayoutManager.HORIZONTAL }
        // The modifier and advanced adapters both take the washer flag. The temperature adapter
        // starts with no temperatures until selectCycle supplies them.
        advancedAdapter = AdvancedAdapter(machine.isWasher)
        binding.advancedList.adapter = advancedAdapter
        advancedAdapter?.setListener(object : AdvancedAdapter.Listener {
            override fun onParamsSelected(params: AdvancedParams) {
                LoadingDialog.show(activity, R.string.please_wait)
                val args = buildParams(isMidas, null, null, null, params)
                payWith(args)
            }
        })
    }

    fun setCyclesVisible(visible: Boolean) {
        binding.cyclesList.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setModifiersVisible(visible: Boolean) {
        binding.modifiersList.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTemperaturesVisible(visible: Boolean) {
        binding.temperaturesList.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setAdvancedVisible(visible: Boolean) {
        binding.advancedList.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun openPaymentOptions() {
        // The user account id may be null when the sub-account has no user account.
        openPaymentOptionsFor(organizationId, subAccount.userAccount?.id, subAccount, currencyModel, machineViewModel.rewardsProgram())
    }

    override fun observeWashAlerts() {
        // Wash alert results go to onWashAlertList, which switches on the text and email toggles
        // for this machine.
        machineViewModel.loadWashAlerts(Session.getUserId(context))
            .observe(this, Observer { result -> onWashAlertList(result) })
    }

    override fun onMenuVisibilityChanged(showButtons: Boolean) {
        // The menu, the user-visible hint and the up button all follow showButtons. The toolbar is
        // restyled afterwards.
        setMenuVisibility(showButtons)
        userVisibleHint = showButtons
        val act = activity as MainActivity?
        act?.let {
            it.supportActionBar?.setDisplayHomeAsUpEnabled(showButtons)
            UiUtils.styleToolbar(context, it.findViewById<Toolbar>(R.id.toolbar), R.id.action_contact, R.color.toolbar_icon)
        }
    }

    companion object {
        /**
         * These keys link newInstance with the argument reads in onCreateView.
         */
        private const val MACHINE = "MACHINE"
        private const val ROOM = "ROOM"
        private const val REWARDS_PROGRAM = "REWARDS_PROGRAM"
        private const val ORGANIZATION_ID = "ORGANIZATION_ID"

        fun newInstance(machine: Machine, room: Room, rewardsProgram: RewardsProgram?, organizationId: String): MachineFragment {
            val fragment = MachineFragment()
            val args = Bundle()
            args.putSerializable(MACHINE, machine)
            args.putSerializable(ROOM, room)
            // The rewards program is stored only when non-null, and onCreateView then reads it
            // back as null.
            rewardsProgram?.let { args.putSerializable(REWARDS_PROGRAM, it) }
            args.putString(ORGANIZATION_ID, organizationId)
            fragment.arguments = args
            return fragment
        }
    }
}
