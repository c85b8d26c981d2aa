/*
 * Opens MachineFragment in MainActivity for a scanned machine and drives payment, top-off, start,
 * cycles and alerts the way a customer would. open signs in, seeds the organization and its
 * currency, and routes the user, account, machine and command-creating POSTs. It also writes the
 * machine's status node to Firebase Realtime Database before the scan. The POSTs answer with ids
 * such as the machine id plus -c1. Tests move these commands on by writing a status under
 * commands, then follow the requests through calls and body.
 */
package app.machine.ui

import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import adapters.CycleAdapter
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ServerTest
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonParser
import com.telrotro.app.Constants
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.Country
import com.telrotro.app.models.Currency
import com.telrotro.app.models.GeoBoundary
import com.telrotro.app.models.Organization
import com.telrotro.app.models.Room
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The machine screen, opened by MainActivity for a scanned machine, used as a customer would. */
class MachineFragmentTest : ServerTest() {
    private val database = FirebaseDatabase.getInstance("https://machines-db.example/")
    /**
     * A new id per test makes the machine's status node and its command paths differ from those of
     * other tests.
     */
    private val id = "m" + System.nanoTime()
    private lateinit var activity: MainActivity
    /**
     * Every request taken so far, kept so that later checks and body can still see earlier ones.
     */
    private val sent = mutableListOf<RecordedRequest>()

    private fun open(washer: Boolean = true, balance: Int = 500, remainingVend: Int = 300, user: String = """{"id":"u1"}""",
                     room: Room = Room("r1", "Laundry A", geoBoundary = GeoBoundary("g1", organizationId = "o1")), status: String = "AVAILABLE") {
        signIn()
        Constants.setOrganization(Organization("o1", country = Country("US")))
        Constants.setOrgCurrency("o1", Currency("USD", "$"))
        route("GET /users/u1", user)
        route("GET /users/u1/accounts", """[{"id":"a1","organization":{"id":"o1"}}]""")
        route("GET /accounts/a1/sub-account", """{"id":"s1","balance":$balance,"userAccount":{"id":"ua1"}}""")
        // The machine id answered here is the one whose Firebase node open writes, so the screen
        // follows that node.
        route("GET /rooms/r1/machines/0012", """{"id":"$id","machineNumber":"0012","isWasher":$washer}""")
        // Three answers for the price check give the ids c1, c2 and c3, one per attempt in the
        // retry test.
        route("POST /machines/$id/price", """{"id":"$id-c1"}""")
        route("POST /machines/$id/price", """{"id":"$id-c2"}""")
        route("POST /machines/$id/price", """{"id":"$id-c3"}""")
        route("POST /machines/$id/remote-vend", """{"id":"$id-v1"}""")
        route("POST /users/u1/machines", """{"id":"u1"}""")
        // The node is written before the activity exists; scanned then waits until the price read
        // from it is shown.
        node(id, status, remainingVend)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scanned("0012", room)
    }

    /**
     * Writes the live status the screen reads; price is in cents, since 250 shows as $2.50 with
     * the USD symbol.
     */
    private fun node(machine: String, status: String, remainingVend: Int, price: Int = 300, remainingSeconds: Int = 1200) =
        database.getReference("machineCurrentStatuses/$machine").setValue(mapOf("statusId" to status, "price" to price,
            "topOffRate" to 50, "topOffTime" to 300, "remainingSeconds" to remainingSeconds, "remainingVend" to remainingVend))

    private fun scanned(node: String, room: Room = Room("r1", "Laundry A", geoBoundary = GeoBoundary("g1", organizationId = "o1"))) {
        activity.onMachineScanned("r1", node, room, "o1")
        waitFor { shown() is MachineFragment && price().isNotEmpty() }
    }

    private fun price() = activity.findViewById<TextView>(R.id.price_text).text.toString()

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    /**
     * Sets the status of command n of this machine, for example c1 for the first price check.
     */
    private fun command(n: String, status: String) = database.getReference("commands/$id-$n/status").setValue(status)

    /** The requests so far, as "METHOD /path", without the screens' reads. */
    private fun calls(): List<String> {
        sent.addAll(taken())
        return sent.map { "${it.method} ${it.path}" }.filter { !it.startsWith("GET") }
    }

    /**
     * Parses the body of the first matching request; clone leaves the okio buffer unread, so the
     * same body can be parsed again.
     */
    private fun body(call: String) = JsonParser.parseString(sent.first { "${it.method} ${it.path}" == call }.body.clone().readUtf8()).asJsonObject

    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun payingRunsPriceCheckVendAndAssignmentThenTheDialogClosesOnceTheMachineRuns() {
        open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.top_off_layout).visibility)
        click(R.id.pay_button)
        // Paying first sends only the price check, made by the signed-in user.
        waitFor { calls() == listOf("POST /machines/$id/price") }
        assertEquals("u1", body("POST /machines/$id/price")["createdById"].asString)
        command("c1", "COMPLETED")
        waitFor { calls().size == 2 }
        // Only after c1 completes does the remote vend go out.
        assertEquals("POST /machines/$id/remote-vend", calls()[1])
        // The default node price of 300 and remainingVend of 300 agree, and the vend charges 300
        // to user account ua1 from the sub-account.
        assertEquals(300, body("POST /machines/$id/remote-vend")["vendAmount"].asInt)
        assertEquals("ua1", body("POST /machines/$id/remote-vend")["userAccountId"].asString)
        idle()
        // No further request is sent while the vend command is pending.
        assertEquals(2, calls().size)
        command("v1", "COMPLETED")
        waitFor { calls().size == 3 }
        assertEquals("POST /users/u1/machines", calls()[2])
        // A completed vend assigns the machine to the user.
        assertEquals(id, body("POST /users/u1/machines")["machineId"].asString)
        val starting = ShadowDialog.getLatestDialog()
        assertTrue(starting.isShowing)
        node(id, "IN_USE", 0)
        // The starting dialog stays up until the node reports IN_USE.
        waitFor { !starting.isShowing }
    }

    @Test
    fun runningDryersTopOffIsSentAsTopOffThoughItsStatusChangesDuringThePayment() {
        route("POST /machines/$id/remote-topoff", """{"id":"$id-t1"}""")
        // A dryer already IN_USE with nothing left to vend shows the top-off controls.
        open(washer = false, status = "IN_USE", remainingVend = 0)
        click(R.id.top_off_plus)
        // Two taps at the node's topOffRate of 50 give the 100 later sent as vendAmount.
        click(R.id.top_off_plus)
        click(R.id.pay_button)
        waitFor { calls().size == 1 }
        // The node changes while the price check is pending, and the request is still expected at
        // remote-topoff.
        node(id, "IN_USE", 100)
        idle()
        command("c1", "COMPLETED")
        waitFor { calls().size == 2 }
        assertEquals("POST /machines/$id/remote-topoff", calls()[1])
        assertEquals(100, body("POST /machines/$id/remote-topoff")["vendAmount"].asInt)
    }

    @Test
    fun eachMachineScreenFollowsOnlyItsOwnMachine() {
        val other = id + "b"
        route("GET /rooms/r1/machines/0013", """{"id":"$other","machineNumber":"0013","isWasher":true}""")
        node(other, "AVAILABLE", 250, price = 250)
        open()
        activity.onBackPressed()
        // Going back shows the facility again, which fetches g1; the rescan waits for that fetch.
        waitFor { calls(); sent.any { it.path == "/geo-boundaries/g1" } }
        scanned("0013")
        // Machine 0013's node price of 250 shows as $2.50.
        assertEquals("$2.50", price())
        node(id, "AVAILABLE", 999, price = 999)
        idle()
        // A change to the first machine's node must not reach the second machine's screen.
        assertEquals("$2.50", price())
    }

    @Test
    fun remainingVendThatDoesNotAddUpShowsTheErrorAndSendsNoVend() {
        // A remainingVend of 200 differs from the price of 300, so after the price check the
        // REMAINING_VEND error shows and no vend is sent.
        open(remainingVend = 200)
        click(R.id.pay_button)
        waitFor { calls().size == 1 }
        command("c1", "COMPLETED")
        waitFor { activity.supportFragmentManager.findFragmentByTag("REMAINING_VEND") != null }
        assertEquals(activity.getString(R.string.remaining_vend_error), message())
        assertEquals(listOf("POST /machines/$id/price"), calls())
    }

    @Test
    fun tooLittleBalanceOffersFundsAndOpensThePaymentMethodChoiceInAVtmRoom() {
        // A balance of 100 is below the price of 300, and the room is an isHasVtm room, so
        // confirming the insufficient funds dialog opens payment method selection.
        open(balance = 100, room = Room("r1", "Laundry A", isHasVtm = true, geoBoundary = GeoBoundary("g1")))
        click(R.id.pay_button)
        waitFor { calls().size == 1 }
        command("c1", "COMPLETED")
        waitFor { activity.supportFragmentManager.findFragmentByTag("MACHINE_FRAGMENT") != null }
        assertEquals(activity.getString(R.string.insufficient_funds_message), message())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shown() is PaymentMethodSelectionFragment }
        assertEquals(listOf("POST /machines/$id/price"), calls())
    }

    @Test
    fun startWhoseCommandFailsIsRetriedTwiceThenTheScreenCloses() {
        open()
        click(R.id.start_button)
        // Each FAILED command is met by a new price check, up to three attempts, and the screen
        // stays open until the last one fails.
        for (n in 1..3) {
            waitFor { calls().size == n }
            assertTrue(shown() is MachineFragment)
            command("c$n", "FAILED")
        }
        waitFor { shown() !is MachineFragment }
        // Exactly three price checks are sent and no vend.
        assertEquals(List(3) { "POST /machines/$id/price" }, calls())
    }

    @Test
    fun cycleClickStartsTheCycleAndSelectsItOnceItsCommandCompletes() {
        route("GET /machines/$id/cycles", """{"isSupported":true,"cycles":[{"id":"7","name":"Normal","defaultTemperature":2},{"id":"8","name":"Bulky"}]}""")
        route("POST /machines/$id/cycles", """{"id":"$id-o1"}""")
        // An isAdvancedGateway room makes the screen load and show the cycle list.
        open(room = Room("r1", "Laundry A", isAdvancedGateway = true, geoBoundary = GeoBoundary("g1")))
        val cycles = activity.findViewById<RecyclerView>(R.id.cycles_list)
        waitFor { cycles.visibility == View.VISIBLE && cycles.childCount == 2 }
        cycles.getChildAt(0).performClick()
        waitFor { calls().contains("POST /machines/$id/cycles") }
        assertEquals("7", body("POST /machines/$id/cycles")["params"].asJsonObject["cycleId"].asString)
        // The tapped cycle is not selected until its command completes.
        assertEquals(null, (cycles.adapter as CycleAdapter).selectedCycleId())
        command("o1", "COMPLETED")
        waitFor { (cycles.adapter as CycleAdapter).selectedCycleId() == "7" }
    }

    @Test
    fun dryerStatusSetsTheTopOffMaximum() {
        open(washer = false)
        // With remainingSeconds 1200 and topOffTime 300, the bar's max is (5940 - 1200) / 300 =
        // 4740 / 300, which integer division makes 15.
        assertEquals((5940 - 1200) / 300, activity.findViewById<SeekBar>(R.id.top_off_seek_bar).max)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.top_off_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.top_off_buttons).visibility)
    }

    @Test
    fun smsSwitchWithoutAPhoneAddsOneThenTurnsSmsOn() {
        route("POST /phone-numbers", """{"id":"p1","telecomAreaCode":"201","telecomContactNumber":"5550123"}""")
        route("POST /subscriptions", """{"id":"w1","phone":"2015550123"}""")
        open()
        // The user has no phone, so the switch opens VerifyPhoneFragment and sends no subscription
        // yet.
        click(R.id.sms_switch)
        waitFor { shown() is VerifyPhoneFragment }
        assertFalse(calls().contains("POST /subscriptions"))

        activity.findViewById<EditText>(R.id.input_field).setText("+1 201 555 0123")
        click(R.id.submit_button)
        waitFor { shown() is MachineFragment && calls().contains("POST /subscriptions") }
        // The entry is split into country code 1, area code 201 and exchange code 5550123.
        assertEquals(listOf("1", "201", "5550123"), body("POST /phone-numbers").let { b -> listOf("countryCode", "areaCode", "exchangeCode").map { b[it].asString } })
        assertEquals("5550123", Constants.getCurrentUser().mobilePhone!!.telecomContactNumber)
        assertEquals("2015550123", body("POST /subscriptions")["phone"].asString)
        // The stored user now has the phone, and the switch ends up on.
        waitFor { activity.findViewById<CompoundButton>(R.id.sms_switch)?.isChecked == true }
    }

    @Test
    fun smsSwitchWithAPhoneSendsTheAlert() {
        route("POST /subscriptions", """{"id":"w1","phone":"2015550123"}""")
        open(user = """{"id":"u1","mobilePhone":{"telecomAreaCode":"201","telecomContactNumber":"5550123"}}""")
        // Waits until the user's phone is loaded, so the switch sends the subscription at once.
        waitFor { Constants.getCurrentUser()?.mobilePhone != null }
        click(R.id.sms_switch)
        waitFor { calls().contains("POST /subscriptions") }
        assertEquals("2015550123", body("POST /subscriptions")["phone"].asString)
        // The subscription carries the phone as area code plus number, and this machine's id.
        assertEquals(id, body("POST /subscriptions")["machineId"].asString)
    }

    @Test
    fun emailAlertsSkipAContactWithoutConditionsAndSendNothingWithoutAnAddress() {
        // w0 has no machine conditions and is skipped; w1 names this machine, so the email switch
        // starts on.
        route("GET /users/u1/subscriptions", """[{"id":"w0","email":"a@b.example","subscriptionMachineCondition":[]},
            {"id":"w1","email":"a@b.example","subscriptionMachineCondition":[{"machine":{"id":"$id"}}]}]""")
        open(user = """{"id":"u1","emailAddresses":[]}""")
        val email = activity.findViewById<CompoundButton>(R.id.email_switch)
        waitFor { email.isChecked }
        click(R.id.email_switch)
        // Turning it off and on again with no email address sends no subscription and leaves the
        // machine screen shown.
        click(R.id.email_switch)
        assertTrue(shown() is MachineFragment)
        assertFalse(calls().contains("POST /subscriptions"))
    }

    @Test
    fun contactMenuShowsTheRoomsServiceContact() {
        open(room = Room("r1", "Laundry A", serviceEmail = "help@laundry.example", geoBoundary = GeoBoundary("g1")))
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_contact)
        // Selecting the contact item shows a dialog whose message is the room's serviceEmail.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        idle()
        assertEquals("help@laundry.example", message())
    }

    @Test
    fun backDuringAPaymentIsConsumed() {
        open()
        click(R.id.pay_button)
        waitFor { calls().size == 1 }
        activity.onBackPressed()
        idle()
        // Back is ignored while a payment is pending, so the machine screen stays.
        assertTrue(shown() is MachineFragment)
    }
}
