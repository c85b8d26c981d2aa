package app.machine.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.Currency
import com.telrotro.app.models.RewardsProgram
import com.telrotro.app.models.SubAccount

/**
 * A screen of MainActivity: it opens other screens there and may take the back press.
 */
open class BaseFragment : Fragment() {
    var baseViewModel: ViewModel? = null

    fun pushFragment(fragment: Fragment, addToBackStack: Boolean, tag: String?, animate: Boolean) {
        (activity as? MainActivity)?.showFragment(fragment, addToBackStack, tag, animate)
    }

    /** Opens the choice of how to add funds to [subAccount] at the organization. */
    fun openPaymentOptionsFor(organizationId: String, userAccountId: String?, subAccount: SubAccount, currency: Currency,
                              rewardsProgram: RewardsProgram?) {
        val fragment = PaymentSelectionFragment.newInstance(false, organizationId)
        fragment.setTargetFragment(this, 0)
        pushFragment(fragment, true, "PaymentOptions", true)
    }

    /** Called by MainActivity when the screen comes to the front (true). */
    open fun onMenuVisibilityChanged(showButtons: Boolean) {}

    /** Whether the screen took the back press; otherwise the activity handles it. */
    open fun onBackPressed(): Boolean = false
}
