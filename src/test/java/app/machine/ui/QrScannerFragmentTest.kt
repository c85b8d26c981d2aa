/*
 * Drives the QR scanner screen inside MainActivity under Robolectric by handing decoded text
 * straight to the barcode view, then checks which screen, dialog or request follows. The @Before
 * signs in and routes the user, account, sub-account and room r1 machine 0012 lookups. Each test
 * calls scan to grant or withhold the camera permission, build a fresh activity and push a
 * QrScannerFragment in a chosen mode, then calls present with a payload. Assertions read the
 * fragment in R.id.container, the latest dialog, text found in the view tree, and the paths of the
 * requests the server took. present returns a Boolean; a false result comes only while the error
 * screen is up, so the tests read it as whether scanning is running.
 */
package app.machine.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.R
import app.ServerTest
import com.telrotro.app.Constants
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.GeoBoundary
import com.telrotro.app.models.Machine
import com.telrotro.app.models.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import scanner.BarcodeScannerView

/** The QR scanner in MainActivity, with the camera stand-in presenting codes. */
class QrScannerFragmentTest : ServerTest() {
    /**
     * Set by scan, so a test that reads it before calling scan fails on the uninitialised
     * lateinit.
     */
    private lateinit var activity: MainActivity
    /**
     * Room r1 in boundary g1 of organization o1, passed to the machine-mode and value-center-mode
     * scans; r1 matches the machine route below.
     */
    private val room = Room("r1", "Laundry A", geoBoundary = GeoBoundary("g1", organizationId = "o1"))

    @Before
    fun signedIn() {
        signIn()
        route("GET /users/u1", """{"id":"u1"}""")
        route("GET /users/u1/accounts", """[{"id":"a1","organization":{"id":"o1"}}]""")
        route("GET /accounts/a1/sub-account", """{"id":"s1","balance":500}""")
        // Machine 0012 in room r1 answers with id m1, the id assertMachineOpened expects; tests
        // that reach other machines route those themselves.
        route("GET /rooms/r1/machines/0012", """{"id":"m1","machineNumber":"0012","isWasher":true}""")
    }

    /**
     * The title picks the mode (title_scan_qr, title_scan_machine or title_scan_value_center). The
     * fragment is pushed under back-stack name "Scan", which the two-links test counts. With
     * camera false the permission is never granted.
     */
    private fun scan(title: Int, room: Room?, camera: Boolean = true) {
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // setup() takes the new activity through create, start and resume, so each scan starts
        // from a fresh screen.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showFragment(QrScannerFragment.newInstance(title, "Scan it", room, "o1"), true, "Scan", false)
        // Lets the fragment transaction and the scanner start settle before any code is presented.
        idle()
    }

    /**
     * A getter, so it looks the view up again after back navigation rebuilds the scanner's view.
     */
    private val scanner get() = activity.findViewById<BarcodeScannerView>(R.id.barcode_scanner)

    /**
     * The Boolean passes through also unchanged, and idle runs the main-thread work the code
     * posted, so callers can assert right away.
     */
    private fun present(code: String) = scanner.getBarcodeView().present(code).also { idle() }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Paths keep their query strings, e.g. "/geo-boundaries?locationNumber=L42".
     */
    private fun paths() = taken().map { it.path!! }

    /**
     * Depth-first search for a TextView whose text equals text exactly. Children are tried in
     * order and the first match wins; null when there is none.
     */
    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * The machine id comes from the MACHINE argument of the screen that was opened, not from the
     * screen's views.
     */
    private fun assertMachineOpened() {
        waitFor { shown() is MachineFragment }
        assertEquals("m1", (shown().requireArguments().getSerializable("MACHINE") as Machine).id)
    }

    @Test
    fun marketingPayloadShowsItsMessageAndScanningResumes() {
        scan(R.string.title_scan_qr, null)
        // A displayMessage payload shows as a dialog message. The second present still returns
        // true while that dialog is up.
        assertTrue(present("""{"displayMessage":"Free drying on Friday"}"""))
        assertEquals("Free drying on Friday", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(present("""{"displayMessage":"again"}"""))
    }

    @Test
    fun locationNumberGoesToTheLocationPath() {
        route("GET /geo-boundaries", """{"id":"o1","geoBoundaries":[{"id":"g7"}]}""")
        // The lookup answers with boundary g7, and fetching g7 lists rooms r7 and r8.
        route("GET /geo-boundaries/g7", """{"id":"o1","geoBoundaries":[{"id":"g7","rooms":[{"id":"r7"},{"id":"r8"}]}]}""")
        route("POST /geo-boundaries/g7/customers", "[]")
        scan(R.string.title_scan_qr, null)
        present("""{"locationNumber":"L42"}""")
        waitFor { shown() is RoomListFragment }
        // Expected order: the lookup by location number, then the customer POST to g7, then the g7
        // fetch. The filter keeps only /geo paths, so the user and account requests made at
        // sign-in do not matter.
        assertEquals(listOf("/geo-boundaries?locationNumber=L42", "/geo-boundaries/g7/customers", "/geo-boundaries/g7"), paths().filter { it.startsWith("/geo") })
    }

    @Test
    fun machineCodeInMachineModeOpensThatMachine() {
        scan(R.string.title_scan_machine, room)
        present("""{"roomId":"r1","machineNode":"0012"}""")
        assertMachineOpened()
    }

    @Test
    fun qrUrlIsLookedUpAndItsFirstMachineOpened() {
        // qr_abc is the last path segment of the link presented below. The lookup lists two
        // machines, and only the first, r1/0012, is expected to open.
        route("GET /machines/qr-codes/qr_abc", """[{"roomId":"r1","machineNode":"0012"},{"roomId":"r9","machineNode":"1"}]""")
        route("GET /rooms/r1", """{"id":"r1","geoBoundary":{"id":"g1","organizationId":"o1"}}""")
        // Fetching room r1 and its boundary g1 makes o1 the current organization, which the last
        // assertion checks.
        route("GET /geo-boundaries/g1", """{"id":"o1","currency":{"symbol":"$"},"geoBoundaries":[{"id":"g1"}]}""")
        scan(R.string.title_scan_qr, null)
        present("https://pay.example/m/qr_abc")
        assertMachineOpened()
        assertEquals("o1", Constants.getCurrentOrganization()?.id)
    }

    @Test
    fun twoLinksOneAfterTheOtherOpenOneMachineScreenEach() {
        route("GET /machines/qr-codes/qr_a", """[{"roomId":"r1","machineNode":"0012"}]""")
        route("GET /machines/qr-codes/qr_b", """[{"roomId":"r1","machineNode":"0013"}]""")
        route("GET /rooms/r1/machines/0013", """{"id":"m2","machineNumber":"0013","isWasher":true}""")
        scan(R.string.title_scan_machine, room)
        present("https://pay.example/m/qr_a")
        assertMachineOpened()
        activity.onBackPressed()
        waitFor { shown() is QrScannerFragment }
        present("https://pay.example/m/qr_b")
        // Waits on the machine id rather than the screen type, because only m2 tells the second
        // machine screen from the first.
        waitFor { (shown().arguments?.getSerializable("MACHINE") as Machine?)?.id == "m2" }
        idle()
        // Exactly Scan then Machine: the first machine screen was popped by back, and the second
        // was pushed once.
        assertEquals(listOf("Scan", "Machine"), List(activity.supportFragmentManager.backStackEntryCount) {
            activity.supportFragmentManager.getBackStackEntryAt(it).name })
        // Machine 0012 was fetched once, so the second link did not reopen the first machine.
        assertEquals(1, paths().count { it == "/rooms/r1/machines/0012" })
    }

    @Test
    fun afterAnUnknownMachineTheScannerReadsTheNextCode() {
        route("GET /rooms/r1/machines/0099", """{"message":"Machine not found"}""", 404)
        scan(R.string.title_scan_machine, room)
        present("""{"roomId":"r1","machineNode":"0099"}""")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(present("""{"roomId":"r1","machineNode":"0012"}"""))
        assertMachineOpened()
    }

    @Test
    fun qrUrlWithoutMachinesShowsTheErrorWhoseRetryResumesScanning() {
        route("GET /machines/qr-codes/qr_none", "[]")
        scan(R.string.title_scan_qr, null)
        present("https://pay.example/m/qr_none")
        // This error appears in the view tree rather than as a dialog, so find searches the
        // window's decor view.
        waitFor { find(activity.window.decorView, activity.getString(R.string.error_machine_qr)) != null }
        // While the error is up the scanner refuses codes; the retry click below starts it again.
        assertFalse(present("https://pay.example/m/qr_none"))
        find(activity.window.decorView, activity.getString(R.string.retry))!!.performClick()
        assertTrue(present("""{"displayMessage":"resumed"}"""))
    }

    @Test
    fun valueCenterCodeAndManualEntryReachTheValueCenterPath() {
        val organization = """{"id":"o1","geoBoundaries":[{"id":"g1","rooms":[{"id":"r1"},{"id":"r2"}]}]}"""
        route("GET /geo-boundaries", organization)
        route("GET /geo-boundaries/g1", organization)
        route("POST /geo-boundaries/g1/customers", "[]")
        // In value-center mode the plain number "12345" is sent as the valueCenterId query.
        scan(R.string.title_scan_value_center, room)
        present("12345")
        waitFor { shown() is RoomListFragment }
        assertTrue(paths().contains("/geo-boundaries?valueCenterId=12345"))
        while (shown() !is QrScannerFragment) activity.onBackPressed().also { idle() }

        activity.findViewById<View>(R.id.manual_entry_button).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // generateSequence walks the dialog's views level by level. Each step swaps a level for
        // all its children, and ifEmpty(null) ends the walk after the leaves. flatten yields every
        // view, and single() fails unless there is exactly one EditText.
        generateSequence(listOf(dialog.window!!.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount) { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().single().setText("678")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the manual entry, a scanner in machine mode is expected, recognised by its TITLE
        // argument.
        waitFor { shown() is QrScannerFragment && shown().requireArguments().getInt("TITLE") == R.string.title_scan_machine }
        assertTrue(paths().contains("/geo-boundaries?valueCenterId=678"))
        assertEquals("r1", (shown().requireArguments().getSerializable("ROOM") as Room).id)
    }

    @Test
    fun withoutCameraPermissionThePermissionLayoutShows() {
        scan(R.string.title_scan_qr, null, camera = false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permission_layout).visibility)
        assertEquals(View.GONE, scanner.visibility)
        activity.findViewById<View>(R.id.permission_button).performClick()
        // The permission button asks for exactly one permission, the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
