/*
 * Shows a single message in MainActivity through showFragment and checks its subject, body and
 * sent time, whether it is marked read on the server, and that it survives recreation. start signs
 * in, routes the user fetch and idles until the fragment is shown. Tests that change the default
 * time zone rely on restoreZone to put it back.
 */
package app.machine.ui

import android.widget.TextView
import app.R
import app.ServerTest
import com.telrotro.app.activities.MainActivity
import com.telrotro.app.models.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.TimeZone

/** One message shown by MainActivity. */
class MessageDetailFragmentTest : ServerTest() {
    /**
     * The zone in force before the test, saved because one test changes the JVM default.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun show(message: Message) = start(message).get()

    private fun start(message: Message): ActivityController<MainActivity> {
        signIn()
        route("GET /users/u1", """{"id":"u1"}""")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().showFragment(MessageDetailFragment.newInstance(message), true, "Message", false)
        idle()
        return controller
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unreadMessageShowsItsLocalTimeAndIsMarkedRead() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        route("PATCH /mailbox-notifications/n1", """{"id":"n1","isRead":true}""")
        // The last argument false makes this message unread.
        val activity = show(Message("n1", "Dryer done", "Collect your laundry", "2024-03-05T14:30:00", false))

        assertEquals("Dryer done", activity.text(R.id.subject))
        assertEquals("Collect your laundry", activity.text(R.id.body))
        val utc = Date.from(Instant.parse("2024-03-05T14:30:00Z"))
        // sentAt carries no zone and is read as UTC, then formatted in the default zone and
        // locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(utc), activity.text(R.id.sent_at))
        // In New York that UTC time of 14:30 becomes 9:30, five hours earlier.
        assertEquals("9:30", activity.text(R.id.sent_at).substringAfterLast(", ").take(4))
        waitFor { server.requestCount == 2 }
        idle()
        val sent = List(2) { request() }
        // The user fetch and the PATCH may arrive in either order, so they are compared sorted.
        assertEquals(listOf("GET /users/u1", "PATCH /mailbox-notifications/n1"), sent.map { "${it.method} ${it.path}" }.sorted())
        assertEquals("""{"isRead":true}""", sent.single { it.method == "PATCH" }.body.readUtf8())
    }

    @Test
    fun readMessageSendsNoRequest() {
        show(Message("n2", "Welcome", "Hello", "2024-03-05T14:30:00", true))
        waitFor { server.requestCount == 1 }
        idle()
        // Only the user fetch is sent; an already read message is not patched.
        assertEquals(listOf("GET /users/u1"), requests())
    }

    @Test
    fun messageShowsAgainAfterTheActivityIsRecreated() {
        val controller = start(Message("n4", "Washer done", "Collect", "2024-03-05T14:30:00", true))
        // Recreation must restore the fragment together with its message.
        controller.recreate()
        idle()
        assertEquals("Washer done", controller.get().text(R.id.subject))
        assertEquals("Collect", controller.get().text(R.id.body))
    }

    @Test
    fun unparsableSentAtIsShownAsItCame() {
        route("PATCH /mailbox-notifications/n3", """{"id":"n3"}""")
        val activity = show(Message("n3", "Welcome", "Hello", "yesterday", false))
        // A value that does not parse is shown unchanged.
        assertEquals("yesterday", activity.text(R.id.sent_at))
    }
}
