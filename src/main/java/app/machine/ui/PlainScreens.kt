package app.machine.ui

import android.os.Bundle
import app.R
import com.telrotro.app.models.MachineRewards
import com.telrotro.app.models.Organization
import com.telrotro.app.models.RewardsProgram
import com.telrotro.app.models.Room

// Stand-ins: screens that this version of the app only opens, each a PlainFragment with its title
// and what it was given. Card payment (not rebuilt): DryerPaymentFragment shows the machine id with
// the top-off vends and time, PaymentSelectionFragment the organization id,
// PaymentMethodSelectionFragment the room's name. The phone-number targets PhoneNumbersFragment,
// AccountSetupFragment and ProfileSetupFragment show their title, and that the phone is verified
// once VerifyPhoneFragment tells them.

class DryerPaymentFragment : PlainFragment(R.string.dryer_payment) {
    override fun details(arguments: Bundle) = "${arguments.getString(MACHINE_ID)}: " +
        "${arguments.getInt(TOP_OFF_VEND)} × ${arguments.getInt(TOP_OFF_TIME)} s"

    companion object {
        private const val TOP_OFF_TIME = "TOP_OFF_TIME"
        private const val TOP_OFF_VEND = "TOP_OFF_VEND"
        private const val MACHINE_ID = "MACHINE_ID"

        @JvmStatic
        fun newInstance(topOffTime: Int, topOffVend: Int, rewardsProgram: RewardsProgram?, machineDetails: MachineRewards?,
                        machineId: String, organization: Organization?, hasVtm: Boolean, room: Room) =
            DryerPaymentFragment().with(Bundle().apply {
                putInt(TOP_OFF_TIME, topOffTime)
                putInt(TOP_OFF_VEND, topOffVend)
                putSerializable("REWARDS_PROGRAM", rewardsProgram)
                putSerializable("MACHINE_DETAILS", machineDetails)
                putString(MACHINE_ID, machineId)
                putSerializable("ORGANIZATION", organization)
                putBoolean("HAS_VTM", hasVtm)
                putSerializable("ROOM", room)
            })
    }
}

class PaymentSelectionFragment : PlainFragment(R.string.payment_selection) {
    override fun details(arguments: Bundle) = arguments.getString(ORGANIZATION_ID)

    companion object {
        private const val ORGANIZATION_ID = "ORGANIZATION_ID"

        /** [promotionalCreditCovers]: the promotional credit alone pays the price. */
        @JvmStatic
        fun newInstance(promotionalCreditCovers: Boolean, organizationId: String) = PaymentSelectionFragment().with(Bundle().apply {
            putBoolean("PROMOTIONAL_CREDIT_COVERS", promotionalCreditCovers)
            putString(ORGANIZATION_ID, organizationId)
        })
    }
}

class PaymentMethodSelectionFragment : PlainFragment(R.string.payment_method_selection) {
    override fun details(arguments: Bundle) = (arguments.getSerializable(ROOM) as Room?)?.roomName

    companion object {
        private const val ROOM = "ROOM"

        @JvmStatic
        fun newInstance(room: Room, organizationId: String) = PaymentMethodSelectionFragment().with(Bundle().apply {
            putSerializable(ROOM, room)
            putString("ORGANIZATION_ID", organizationId)
        })
    }
}

/** A screen that asks for a phone number and is told when it is verified. */
abstract class PhoneTargetFragment(title: Int) : PlainFragment(title) {
    var phoneVerified = false
        private set
    var showPromo = false
        private set

    override fun details(arguments: Bundle): String? = if (phoneVerified) getString(R.string.phone_verified) else null

    protected fun verified(showPromo: Boolean) {
        phoneVerified = true
        this.showPromo = showPromo
    }
}

class PhoneNumbersFragment : PhoneTargetFragment(R.string.phone_numbers) {
    fun onPhoneNumberVerified() = verified(false)
}

class AccountSetupFragment : PhoneTargetFragment(R.string.account_setup) {
    fun onPhoneVerified(showPromo: Boolean) = verified(showPromo)
}

class ProfileSetupFragment : PhoneTargetFragment(R.string.profile_setup) {
    fun onPhoneVerified(showPromo: Boolean) = verified(showPromo)
}
