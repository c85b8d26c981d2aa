package app.machine.ui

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
import org.robolectric.shadows.ShadowDialog

/** The facilities list in MainActivity, with two saved facilities. */
class LocationListFragmentTest : ServerTest() {
    private lateinit var activity: MainActivity

    private fun facility(id: String, name: String, rooms: String) = """{"id":"$id","name":"$name","organizationId":"o1","rooms":[$rooms]}"""

    @Before
    fun openList() {
        signIn()
        route("GET /users/u1", """{"id":"u1","geoBoundaries":[${facility("g1", "Campus", """{"id":"r1","roomName":"Laundry A"}""")},
            ${facility("g2", "Hall", """{"id":"r2"},{"id":"r3"}""")}]}""")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { rows().size == 3 }
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    private fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.location_name).text.toString() }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun organization(rooms: String) = route("GET /geo-boundaries/g1", """{"id":"o1","geoBoundaries":[${facility("g1", "Campus", rooms)}]}""")

    private fun swipe(position: Int) {
        val row = list.getChildAt(position)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, time: Long) = list.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 600f, 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 600f - 55f * step, 10L * step)
        touch(MotionEvent.ACTION_UP, 50f, 110)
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
        waitFor { shown() is QrScannerFragment }
        val args = shown().requireArguments()
        assertEquals(R.string.title_scan_machine, args.getInt("TITLE"))
        assertEquals("r1", (args.getSerializable("ROOM") as Room).id)
        assertEquals("o1", args.getString("ORGANIZATION_ID"))
        assertEquals("g1", Constants.getSelectedLocationId(context))
    }

    @Test
    fun expiredSubscriptionShowsTheAlertAndOpensNothing() {
        organization("""{"id":"r1","subscriptionEndDate":"2000-01-31"}""")
        list.getChildAt(1).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("LOCATION_ALERT") != null }
        assertEquals(activity.getString(R.string.contact_sales_rep),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(shown() is LocationListFragment)
    }

    @Test
    fun facilityWithSeveralRoomsOpensTheRoomList() {
        organization("""{"id":"r1"},{"id":"r4"}""")
        list.getChildAt(1).performClick()
        waitFor { shown() is RoomListFragment }
    }

    @Test
    fun confirmedSwipeRemovesTheFacilityAndSendsTheRemoval() {
        route("DELETE /geo-boundaries/g1/customers", "{}")
        swipe(1)
        answer(AlertDialog.BUTTON_POSITIVE)
        waitFor { requests().contains("DELETE /geo-boundaries/g1/customers") }
        assertFalse(Constants.hasLocation("g1"))
        assertEquals(listOf("g2"), Constants.getLocations().map { it.id })
    }

    @Test
    fun cancelledSwipeKeepsTheFacility() {
        swipe(1)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Constants.hasLocation("g1"))
        waitFor { rows().size == 3 }
        assertFalse(requests().any { it.startsWith("DELETE") })
    }

    @Test
    fun firstRowCannotBeSwipedAway() {
        swipe(0)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("REMOVE_FACILITY"))
        assertEquals(3, rows().size)
    }

    @Test
    fun linkedFacilityOpensOnce() {
        organization("""{"id":"r1"}""")
        activity.openLocations("g1", null, false, "LocationList", false)
        waitFor { shown() is QrScannerFragment }
        activity.onBackPressed()
        waitFor { shown() is LocationListFragment && rows().size == 3 }
        assertEquals(1, requests().count { it == "GET /geo-boundaries/g1" })
    }
}
