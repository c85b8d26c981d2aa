/*
 * Checks the repositories that read the Firebase realtime database, by writing values with
 * setValue and reading the LiveData that the repositories from Koin return. machines is the
 * database at the machines URL, while payment sessions and VTM sessions are read from two other
 * database URLs. await reads a LiveData's value, optionally waiting for one that matches a
 * condition. listeners reads the database's private registrations field by reflection to count the
 * listeners it holds.
 */
package com.telrotro.app.repository

import app.ServerTest
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The repositories that follow the realtime database, against its stand-in. */
class DatabaseRepositoriesTest : ServerTest() {
    private val machines = FirebaseDatabase.getInstance("https://machines-db.example/")

    @Test
    fun getMachineCurrentStatusMapsTheStatusAndItsSelections() {
        // The nested maps become selectedCycle and selectedModifier, whose mods and extras lists
        // are mapped separately.
        machines.getReference("machineCurrentStatuses/status-m1").setValue(mapOf(
            "statusId" to "IN_USE", "remainingSeconds" to 1200, "topOffTime" to 300,
            "selectedCycle" to mapOf("id" to "7"),
            "selectedModifier" to mapOf("id" to "2", "mods" to listOf("HEAVY"), "extras" to listOf("RINSE", "SPIN"))))
        val status = await(koin<MachinesRepository>().getMachineCurrentStatus("status-m1"))!!
        assertEquals("IN_USE", status.statusId)
        assertEquals(1200, status.remainingSeconds)
        assertEquals("7", status.selectedCycle!!.id)
        assertEquals(listOf("RINSE", "SPIN"), status.selectedModifier!!.extras)
        assertEquals(listOf("HEAVY"), status.selectedModifier!!.mods)
    }

    @Test
    fun getMachineRemainingVendReadsOnce() {
        val ref = machines.getReference("machineCurrentStatuses/vend-m1/remainingVend")
        ref.setValue(300)
        val repository = koin<MachinesRepository>()
        val remaining = repository.getMachineRemainingVend("vend-m1")
        // The read comes once: after the value changes to 100, the LiveData still holds 300.
        assertEquals(300L, await(remaining) { it == 300L })
        ref.setValue(100)
        idle()
        assertEquals(300L, remaining.value)
    }

    @Test
    fun getCommandStatusKeepsPostingAndFailsOnCancel() {
        val ref = machines.getReference("commands/guid1/status")
        ref.setValue("PENDING")
        val status = koin<MachinesRepository>().getCommandStatus("guid1")
        // observeForever keeps the LiveData active, so later changes keep arriving after the first
        // await.
        status.observeForever { }
        assertEquals("PENDING", await(status))
        ref.setValue("COMPLETED")
        assertEquals("COMPLETED", await(status) { it == "COMPLETED" })
        // A refused read cancels the listener, and the LiveData then reports FAILED.
        ref.denyAccess("Permission denied")
        assertEquals("FAILED", await(status) { it == "FAILED" })
    }

    /** The listeners the database stand-in holds at [url]. */
    private fun listeners(url: String) = FirebaseDatabase::class.java.getDeclaredField("registrations")
        .apply { isAccessible = true }.get(FirebaseDatabase.getInstance(url)) as List<*>

    @Test
    fun paymentAndVtmSessionListenersAreHeldOnlyWhileObserved() {
        val insights = "https://app-insights-prd.example/"
        val realtime = "https://realtime-db.example/"
        // Counts across both databases are compared before and after, so listeners left behind
        // once the awaits end would show up; two rounds catch any that pile up.
        val before = listeners(insights).size + listeners(realtime).size
        repeat(2) {
            val sessions = koin<RoomsRepository>().checkPaymentSession("a2")
            val vtm = koin<VTMsRepository>().getVtmSessionStatus("v2")
            await(sessions) { true }
            await(vtm) { true }
        }
        assertEquals(before, listeners(insights).size + listeners(realtime).size)
    }

    @Test
    fun checkPaymentSessionMapsEachSession() {
        FirebaseDatabase.getInstance("https://app-insights-prd.example/").getReference("paymentSession/a1")
            .setValue(mapOf("s1" to mapOf("status" to "STARTED", "amount" to 250), "s2" to mapOf("status" to "DONE")))
        // Each child key of paymentSession/a1 becomes one entry. The amount 250 is stored as a
        // number and read as a Long.
        val sessions = await(koin<RoomsRepository>().checkPaymentSession("a1"))!!
        assertEquals(2, sessions.size())
        assertEquals(250L, sessions["s1"]!!.amount)
        assertEquals("DONE", sessions["s2"]!!.status)
    }

    @Test
    fun getVtmSessionStatusFollowsTheSession() {
        val ref = FirebaseDatabase.getInstance("https://realtime-db.example/").getReference("vtmSession/v1/status")
        val status = koin<VTMsRepository>().getVtmSessionStatus("v1")
        // The value is written after the LiveData is made, so this checks that it follows changes
        // rather than reading once.
        ref.setValue("CASH_INSERTED")
        assertEquals("CASH_INSERTED", await(status))
        ref.setValue("CLOSED")
        assertTrue(await(status) { it == "CLOSED" } == "CLOSED")
    }
}
