/*
 * Shows the facilities list, swaps screens in one container, and turns scanned codes into
 * navigation. A location or value center opens its facility, saving it to the account if new, or
 * opens a room. A machine code loads the machine and the user's sub-account before opening it.
 * Every request goes through load, which shows a loading dialog, waits for the first finished
 * result and reports failures with showError. Back presses go first to the shown BaseFragment.
 */
package com.telrotro.app.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.R
import app.machine.ui.BaseFragment
import app.machine.ui.LocationListFragment
import app.machine.ui.MachineFragment
import app.machine.ui.QrScannerFragment
import com.telrotro.app.Constants
import com.telrotro.app.api.Resource
import com.telrotro.app.models.Machine
import com.telrotro.app.models.Organization
import com.telrotro.app.models.Room
import com.telrotro.app.repository.AccountsRepository
import com.telrotro.app.repository.GeoBoundariesRepository
import com.telrotro.app.repository.RoomsRepository
import com.telrotro.app.repository.UsersRepository
import dialogs.AlertDialogFragment
import dialogs.LoadingDialog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import scanner.BarcodeScannerView

/**
 * Hosts the signed-in screens, starting at the facilities list, and acts on scanned QR codes.
 */
class MainActivity : AppCompatActivity(), QrScannerFragment.OnQrCodeScannedListener, KoinComponent {
    /**
     * Repositories come from Koin and are resolved on first use.
     */
    private val roomsRepository: RoomsRepository by inject()
    private val geoBoundariesRepository: GeoBoundariesRepository by inject()
    private val usersRepository: UsersRepository by inject()
    private val accountsRepository: AccountsRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Each back stack change tells the screen now in front that it is visible again.
        supportFragmentManager.addOnBackStackChangedListener {
            (supportFragmentManager.findFragmentById(R.id.container) as? BaseFragment)?.onMenuVisibilityChanged(true)
        }
        // Only on first creation; on recreation the fragment manager restores the shown screen.
        if (savedInstanceState == null) showFragment(LocationListFragment.newInstance(null), false, "LocationList", false)
    }

    fun showFragment(fragment: Fragment, addToBackStack: Boolean, tag: String?, animate: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // Fades both the entering and the leaving screen.
        if (animate) transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        transaction.replace(R.id.container, fragment, tag)
        // The tag also names the back stack entry.
        if (addToBackStack) transaction.addToBackStack(tag)
        transaction.commit()
    }

    /** Opens [room] of the location: the scanner for its machines. */
    fun showRoom(locationId: String, room: Room, addToBackStack: Boolean, tag: String?, animate: Boolean) {
        // The organization comes from the session and may be null.
        val scanner = QrScannerFragment.newInstance(R.string.title_scan_machine, getString(R.string.scan_machine_instructions),
            room, Constants.getCurrentOrganization()?.id)
        showFragment(scanner, addToBackStack, tag, animate)
    }

    /** Shows the facilities list, opening the location [geoBoundaryId]. */
    fun openLocations(geoBoundaryId: String?, room: Room?, addToBackStack: Boolean, tag: String?, animate: Boolean) {
        showFragment(LocationListFragment.newInstance(geoBoundaryId), addToBackStack, tag, animate)
    }

    /** Shows how to reach the room's service: its email and phone, else the app's customer service. */
    fun showServiceContact(roomName: String?, email: String?, phone: String?, isSupported: Boolean) {
        // Email and phone each go on their own line. With neither, the dialog shows the app's
        // customer service if the room is supported, else a no-contact message.
        val contact = listOfNotNull(email, phone).joinToString("\n").ifEmpty {
            getString(if (isSupported) R.string.customer_service_contact else R.string.no_service_contact)
        }
        AlertDialogFragment.newInstance(roomName ?: getString(R.string.service_contact), contact, getString(android.R.string.ok))
            .show(supportFragmentManager, "SERVICE_CONTACT")
    }

    override fun onBackPressed() {
        val shown = supportFragmentManager.findFragmentById(R.id.container)
        // Back goes to the activity only when the shown screen is not a BaseFragment or declines
        // it.
        if (shown is BaseFragment && shown.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onLocationScanned(locationId: String) {
        load(geoBoundariesRepository.getGeoBoundaryByLocationNumber(this, locationId)) { openFacility(it) }
    }

    /** [valueCenterId] must be a number; with [laundryRoomId], that room of its facility opens. */
    override fun onValueCenterScanned(valueCenterId: String, laundryRoomId: String?) {
        // Throws NumberFormatException for a non-number before any request or loading dialog; the
        // parsed value itself is not kept.
        valueCenterId.trim().toLong()
        load(geoBoundariesRepository.getGeoBoundaryByValueCenterId(this, valueCenterId.trim())) { organization ->
            val location = organization.geoBoundaries?.firstOrNull { location -> location.rooms.orEmpty().any { it.id == laundryRoomId } }
            val room = location?.rooms?.first { it.id == laundryRoomId }
            if (location != null && room != null) showRoom(location.id, room, true, "Room", true) else openFacility(organization)
        }
    }

    override fun onValueCenterIdEntered(valueCenterId: String) = onValueCenterScanned(valueCenterId, null)

    override fun onMachineScanned(roomId: String, machineNode: String, room: Room?, organizationId: String?) {
        // Without a room object the room is fetched first, and that path calls back here with it.
        if (room == null) return onMachineNodeScanned(roomId, machineNode)
        load(roomsRepository.getRoomMachine(this, roomId, machineNode)) { machine ->
            openMachine(machine, room, organizationId ?: room.geoBoundary?.organizationId ?: Constants.getCurrentOrganization()?.id.orEmpty())
        }
    }

    override fun onMachineNodeScanned(roomId: String, machineNode: String) {
        load(roomsRepository.getRoomByRoomId(this, roomId)) { room ->
            val geoBoundaryId = room.geoBoundary?.id ?: return@load showError(null)
            // The fetched result's id is passed on as the organization id.
            load(geoBoundariesRepository.getGeoBoundary(this, geoBoundaryId)) { onMachineScanned(roomId, machineNode, room, it.id) }
        }
    }

    override fun onMarketingMessage(displayMessage: String) {
        AlertDialogFragment.newInstance(null, displayMessage, getString(android.R.string.ok)).show(supportFragmentManager, "MARKETING")
    }

    /** Opens the facility of [organization] as the facilities list does, saving it to the account first if it is new. */
    private fun openFacility(organization: Organization) {
        // An organization without facilities shows the generic error; only its first facility is
        // used.
        val geoBoundary = organization.geoBoundaries?.firstOrNull() ?: return showError(null)
        // A facility already saved opens at once, with no request.
        if (Constants.hasLocation(geoBoundary.id)) return openLocations(geoBoundary.id, null, true, "LocationList", true)
        val userId = Constants.getUserId(this) ?: return showError(null)
        // A facility not yet saved is added to the account of the signed-in user, whose id fills
        // both user arguments, and is then opened.
        load(geoBoundariesRepository.addCustomerGeoBoundary(this, geoBoundary.id, null, userId, userId)) {
            openLocations(geoBoundary.id, null, true, "LocationList", true)
        }
    }

    /** Loads the signed-in user's sub-account at the room's facility, then opens [machine]. */
    private fun openMachine(machine: Machine, room: Room, organizationId: String) {
        val userId = Constants.getUserId(this) ?: return showError(null)
        // Without a facility on the room, the selected location stands in, or an empty string.
        val geoBoundaryId = room.geoBoundary?.id ?: Constants.getSelectedLocationId(this).orEmpty()
        load(usersRepository.getUserAccounts(this, userId)) { accounts ->
            val account = accounts.firstOrNull { it.organization?.id == organizationId } ?: accounts.firstOrNull()
            val accountId = account?.id ?: return@load showError(null)
            load(accountsRepository.getSubAccount(this, accountId, geoBoundaryId)) { subAccount ->
                Constants.setCurrentSubAccount(subAccount)
                showFragment(MachineFragment.newInstance(machine, room, null, organizationId), true, "Machine", true)
            }
        }
    }

    /** Waits for [request] to finish once: [onSuccess] gets its data, an error or no data is shown. */
    private fun <T> load(request: LiveData<Resource<T>>, onSuccess: (T) -> Unit) {
        LoadingDialog.showLoading(this, R.string.please_wait)
        request.observe(this, object : Observer<Resource<T>> {
            override fun onChanged(value: Resource<T>) {
                // Loading updates keep the dialog up; the first other status ends the wait.
                if (value.status == Resource.Status.LOADING) return
                // Removed so a later emission cannot run onSuccess twice.
                request.removeObserver(this)
                LoadingDialog.dismissAll()
                val data = value.data
                if (value.status == Resource.Status.SUCCESS && data != null) onSuccess(data) else showError(value.message)
            }
        })
    }

    /** Shows the error; once it is dismissed, the scanner that was paused for the request reads codes again. */
    private fun showError(message: String?) {
        // Looks up the scanner in the current view hierarchy; with none shown, dismissing does
        // nothing more.
        val resumeScanner = Runnable { findViewById<BarcodeScannerView>(R.id.barcode_scanner)?.resumeScanning() }
        AlertDialogFragment.newInstance(getString(R.string.error), message ?: getString(R.string.error_generic), getString(android.R.string.ok))
            .setOnConfirm(resumeScanner).setOnCancel(resumeScanner)
            .show(supportFragmentManager, "MAIN_ERROR")
    }
}
