/*
 * Drives the facility list in MainActivity through its real views, with HTTP answers set up by
 * route and a signed-in user whose account holds two facilities: Campus (g1) with one room and
 * Hall (g2) with two. openList waits until the add row and both facilities are bound. Each test
 * then routes the facility lookup it needs and taps or swipes a row. It checks which fragment is
 * shown, that fragment's arguments, the locations saved in Constants, or the requests sent.
 */
package app.machine.ui

import android.Manifest
import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ServerTest
import com.telrotro.app.Constants
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import scanner.BarcodeScannerView

/** The facilities list in MainActivity, with two saved facilities. */
class LocationListFragmentTest : ServerTest() {
    private lateinit var activity: MainActivity

    /**
     * Builds one facility JSON object in organization o1; rooms is the already joined JSON of its
     * room objects, so one room or several can be passed.
     */
    private fun facility(id: String, name: String, rooms: String) = """{"id":"$id","name":"$name","organizationId":"o1","rooms":[$rooms]}"""

    @Before
    fun openList() {
        signIn()
        route("GET /users/u1", """{"id":"u1","geoBoundaries":[${facility("g1", "Campus", """{"id":"r1","roomName":"Laundry A"}""")},
            ${facility("g2", "Hall", """{"id":"r2"},{"id":"r3"}""")}]}""")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three rows: the add-location row at position 0, then one per saved facility.
        waitFor { rows().size == 3 }
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Reads the location_name text of each row currently laid out, which is what every later wait
     * and comparison on rows is made against.
     */
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.location_name).text.toString() }

    /**
     * The fragment now in the container; tests use its type to see which screen a tap opened.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Answers the lookup of facility g1 with the given rooms, so each test decides whether Campus
     * has one room, several, or an expired subscription.
     */
    private fun organization(rooms: String) = route("GET /geo-boundaries/g1", """{"id":"o1","geoBoundaries":[${facility("g1", "Campus", rooms)}]}""")

    /**
     * Drags a row leftwards with raw touch events to trigger swipe-to-remove.
     */
    private fun swipe(position: Int) {
        val row = list.getChildAt(position)
        // Touches at the row's vertical middle so the whole gesture stays on the intended row.
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, time: Long) = list.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 600f, 0)
        // Ten moves of 55 px take x from 600 to 50 over 100 ms, and the lift comes at 110 ms: a
        // 550 px leftward drag.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 600f - 55f * step, 10L * step)
        touch(MotionEvent.ACTION_UP, 50f, 110)
        // Row 0 is the add row and opens no dialog, so for it the condition is already true.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true || position == 0 }
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun showsBothSavedFacilitiesAfterTheAddRow() {
        assertEquals(listOf(activity.getString(R.string.add_location), "Campus", "Hall"), rows())
    }

    @Test
    fun facilityWithOneRoomOpensThatRoom() {
        organization("""{"id":"r1","roomName":"Laundry A"}""")
        list.getChildAt(1).performClick()
        // With a single room the list skips the room list and opens the scanner for that room
        // directly.
        waitFor { shown() is QrScannerFragment }
        val args = shown().requireArguments()
        assertEquals(R.string.title_scan_machine, args.getInt("TITLE"))
        assertEquals("r1", (args.getSerializable("ROOM") as Room).id)
        assertEquals("o1", args.getString("ORGANIZATION_ID"))
        // The tapped facility is also saved as the selected location.
        assertEquals("g1", Constants.getSelectedLocationId(context))
    }

    @Test
    fun expiredSubscriptionShowsTheAlertAndOpensNothing() {
        // The room's subscriptionEndDate lies in the past, which the screen answers with the
        // LOCATION_ALERT dialog instead of opening the room.
        organization("""{"id":"r1","subscriptionEndDate":"2000-01-31"}""")
        list.getChildAt(1).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("LOCATION_ALERT") != null }
        assertEquals(activity.getString(R.string.contact_sales_rep),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(shown() is LocationListFragment)
    }

    @Test
    fun secondTapOpensOnlyTheSecondFacility() {
        organization("""{"id":"r1"}""")
        // Hall's lookup returns its two rooms, so the second tap should land on RoomListFragment.
        route("GET /geo-boundaries/g2", """{"id":"o1","geoBoundaries":[${facility("g2", "Hall", """{"id":"r2"},{"id":"r3"}""")}]}""")
        list.getChildAt(1).performClick()
        waitFor { shown() is QrScannerFragment }
        activity.onBackPressed()
        waitFor { shown() is LocationListFragment && rows().size == 3 }
        list.getChildAt(2).performClick()
        waitFor { shown() is RoomListFragment }
        idle()
        // Only the RoomList entry may remain; the scanner opened by the first tap must not be left
        // on the back stack after returning to the list.
        assertEquals(listOf("RoomList"), List(activity.supportFragmentManager.backStackEntryCount) {
            activity.supportFragmentManager.getBackStackEntryAt(it).name })
    }

    @Test
    fun facilityWithSeveralRoomsListsThemAndOpensTheTappedOne() {
        organization("""{"id":"r1","roomName":"North"},{"id":"r4","roomName":"South"}""")
        list.getChildAt(1).performClick()
        // Both rooms are listed by roomName; tapping row 1 should open the scanner for r4, the
        // second room.
        waitFor { shown() is RoomListFragment && rows() == listOf("North", "South") }
        list.getChildAt(1).performClick()
        waitFor { shown() is QrScannerFragment }
        assertEquals("r4", (shown().requireArguments().getSerializable("ROOM") as Room).id)
        assertEquals("g1", Constants.getSelectedLocationId(context))
    }

    @Test
    fun scannedFacilityCodeSavesTheFacilityToTheAccount() {
        // The same organization answers both the lookup of the scanned code and the fetch of
        // facility g9.
        val annex = """{"id":"o9","geoBoundaries":[${facility("g9", "Annex", """{"id":"r8"},{"id":"r9"}""")}]}"""
        route("GET /geo-boundaries", annex)
        route("GET /geo-boundaries/g9", annex)
        route("POST /geo-boundaries/g9/customers", """[{"id":"a1","organization":{"id":"o9"}}]""")
        // The camera permission is granted before the add screen opens, since that screen scans
        // with the camera.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        list.getChildAt(0).performClick()
        waitFor { shown() is AddLocationFragment }
        // Feeds the scanner a code holding a location number; the facility then loaded has two
        // rooms, so the room list opens.
        activity.findViewById<BarcodeScannerView>(R.id.barcode_scanner).getBarcodeView().present("""{"locationNumber":"L9"}""")
        waitFor { shown() is RoomListFragment }
        val saved = taken().single { it.method == "POST" }
        assertEquals("/geo-boundaries/g9/customers", saved.path)
        // The link is created for the signed-in user u1, who is both the customer and the creator.
        assertEquals("""{"geoBoundaryId":"g9","customerId":"u1","createdById":"u1"}""", saved.body.readUtf8())
        activity.onBackPressed()
        // Going back shows the list again with Annex added.
        waitFor { shown() is LocationListFragment && rows().contains("Annex") }
    }

    @Test
    fun confirmedSwipeRemovesTheFacilityAndSendsTheRemoval() {
        route("DELETE /geo-boundaries/g1/customers", "{}")
        // Swipes Campus, the first facility row.
        swipe(1)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { requests().contains("DELETE /geo-boundaries/g1/customers") }
        // Removal drops g1 from the saved locations and leaves g2 as the only one.
        assertFalse(Constants.hasLocation("g1"))
        assertEquals(listOf("g2"), Constants.getLocations().map { it.id })
    }

    @Test
    fun cancelledSwipeKeepsTheFacility() {
        swipe(1)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Constants.hasLocation("g1"))
        waitFor { rows().size == 3 }
        // Cancelling sends no DELETE of any kind.
        assertFalse(requests().any { it.startsWith("DELETE") })
    }

    @Test
    fun firstRowCannotBeSwipedAway() {
        // Row 0 is the add row; swiping it must not bring up the REMOVE_FACILITY dialog or remove
        // a row.
        swipe(0)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("REMOVE_FACILITY"))
        assertEquals(3, rows().size)
    }

    @Test
    fun linkedFacilityOpensOnce() {
        organization("""{"id":"r1"}""")
        // Opens g1 directly through openLocations, not through a row tap.
        activity.openLocations("g1", null, false, "LocationList", false)
        waitFor { shown() is QrScannerFragment }
        activity.onBackPressed()
        waitFor { shown() is LocationListFragment && rows().size == 3 }
        // Returning to the list must not fetch g1 a second time.
        assertEquals(1, requests().count { it == "GET /geo-boundaries/g1" })
    }
}
