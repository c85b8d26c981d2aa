/*
 * Calls each repository that Koin provides against the mock web server, then checks the recorded
 * request and the Resource the LiveData delivers. respond queues a response, result waits for the
 * LiveData's result, and request takes the recorded request. line() packs method, path and token
 * header into one string; after signIn the header reads tok. authenticate is run with the token
 * cleared, so its header reads null. Some calls also fill Constants: the auth token, the
 * locations, an organization's currency and the current organization.
 */
package com.telrotro.app.repository

import app.ServerTest
import com.google.gson.JsonParser
import com.telrotro.app.Constants
import com.telrotro.app.api.ApiService
import com.telrotro.app.api.Resource.Status
import com.telrotro.app.models.PaymentMethod
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Each repository as Koin hands it out, against the mock server: the request and the result. */
class RepositoriesTest : ServerTest() {

    @Before
    fun withSession() = signIn()

    /** Method, path and token header. */
    private fun RecordedRequest.line() = "$method $path ${getHeader(ApiService.TOKEN)}"

    /**
     * Reading drains the body buffer, so each test parses a request's body once and keeps the
     * result.
     */
    private fun RecordedRequest.json() = JsonParser.parseString(body.readUtf8()).asJsonObject

    @Test
    fun authenticateStoresTheAuthTokenHeader() {
        // With the token cleared, login goes out with no token header. The stored token then comes
        // from the response's alliancels-auth-token header, t1.
        Constants.setToken(context, null)
        respond("""{"id":"u1","fbToken":"fb"}""", 200, "alliancels-auth-token" to "t1")
        val result = result(koin<AuthenticationRepository>().authenticate(context, "a@b.com", null, null, null, "pw", "dev"))
        val request = request()
        assertEquals("POST /auth/login null", request.line())
        val body = request.json()
        assertEquals("a@b.com", body["email"].asString)
        assertEquals("pw", body["password"].asString)
        assertEquals(Status.SUCCESS, result.status)
        assertEquals("u1", result.data!!.id)
        assertEquals("t1", Constants.getToken(null))
    }

    @Test
    fun httpErrorReachesTheObserverWithTheServersMessage() {
        // A 401 gives status ERROR, and the body's message field becomes the Resource message.
        respond("""{"message":"Incorrect user or password"}""", 401)
        val result = result(koin<UsersRepository>().getUser(context, "u1"))
        assertEquals(Status.ERROR, result.status)
        assertEquals("Incorrect user or password", result.message)
    }

    @Test
    fun getUserSendsTheToken() {
        respond("""{"id":"u1","mobilePhone":{"telecomAreaCode":"201"}}""")
        val result = result(koin<UsersRepository>().getUser(context, "u1"))
        assertEquals("GET /users/u1 tok", request().line())
        assertEquals("201", result.data!!.mobilePhone!!.telecomAreaCode)
    }

    @Test
    fun getGeoBoundaryRegistersNestedBoundariesAndCurrency() {
        // The nested boundaries g1 and g2 are flattened into Constants.getLocations in that order,
        // each tagged with organization o1. The currency EUR is filed under o1, and o1 becomes
        // current.
        respond("""{"id":"o1","currency":{"code":"EUR"},"geoBoundaries":[{"id":"g1","name":"Campus",
            "geoBoundaries":[{"id":"g2","name":"Hall","rooms":[{"id":"r1"}]}]}]}""")
        val result = result(koin<GeoBoundariesRepository>().getGeoBoundary(context, "g1"))
        assertEquals("GET /geo-boundaries/g1 tok", request().line())
        assertEquals("o1", result.data!!.id)
        assertEquals(listOf("g1", "g2"), Constants.getLocations().map { it.id })
        assertEquals("o1", Constants.getLocations()[1].organizationId)
        assertEquals("r1", Constants.getLocation("g2").rooms!![0].id)
        assertEquals("EUR", Constants.getOrgCurrency("o1").code)
        assertEquals("o1", Constants.getCurrentOrganization().id)
    }

    @Test
    fun removeCustomerGeoBoundarySendsTheRemoval() {
        respond("{}")
        // A DELETE that still carries a JSON body holding the customerId.
        assertEquals(Status.SUCCESS, result(koin<GeoBoundariesRepository>().removeCustomerGeoBoundary(context, "g2", "u1", "u1")).status)
        val request = request()
        assertEquals("DELETE /geo-boundaries/g2/customers tok", request.line())
        val body = request.json()
        assertEquals("u1", body["customerId"].asString)
    }

    @Test
    fun addPhoneNumberSplitsAParsableNumber() {
        respond("""{"id":"p1"}""")
        // Worked split: "+1 201 555 0123" gives country 1, area 201 and exchange 5550123.
        result(koin<PhoneNumbersRepository>().addPhoneNumber(context, "u1", "+1 201 555 0123"))
        val request = request()
        assertEquals("POST /phone-numbers tok", request.line())
        val body = request.json()
        assertEquals(listOf("1", "201", "5550123", "u1"), listOf("countryCode", "areaCode", "exchangeCode", "userId").map { body[it].asString })
    }

    @Test
    fun addPhoneNumberSendsDigitsOnlyForAnUnparsableNumber() {
        respond("""{"id":"p1"}""")
        // "+999 12" does not parse, so country and area go out empty and the exchange code holds
        // only the digits, 99912.
        result(koin<PhoneNumbersRepository>().addPhoneNumber(context, "u1", "+999 12"))
        val body = request().json()
        assertEquals(listOf("", "", "99912"), listOf("countryCode", "areaCode", "exchangeCode").map { body[it].asString })
    }

    @Test
    fun getUserMembershipGroupsMapsEachObject() {
        // The ids are numbers, compared as Ints.
        respond("""[{"id":3,"name":"Staff"},{"id":4,"name":"Students"}]""")
        val result = result(koin<AccountsRepository>().getUserMembershipGroups(context, "u1", "o1"))
        assertEquals("GET /users/u1/organizations/o1/membership-groups tok", request().line())
        assertEquals(listOf(3, 4), result.data!!.map { it!!.id })
        assertEquals("Students", result.data!![1]!!.name)
    }

    @Test
    fun getAccountPaymentMethodsParsesAJsonApiDocument() {
        // A JSON:API document: each data item's id and attributes make one PaymentMethod, and pm2
        // has no lastFour or isDefault.
        respond("""{"data":[{"type":"payment-methods","id":"pm1","attributes":{"cardBrand":"VISA","lastFour":"4242","isDefault":true}},
            {"type":"payment-methods","id":"pm2","attributes":{"cardBrand":"AMEX"}}]}""")
        val result = result(koin<AccountsRepository>().getAccountPaymentMethods(context, "a1"))
        assertEquals("GET /accounts/a1/payment-methods tok", request().line())
        val methods: List<PaymentMethod> = result.data!!
        assertEquals(listOf("pm1", "pm2"), methods.map { it.id })
        assertEquals("4242", methods[0].lastFour)
        assertTrue(methods[0].isDefault)
        assertEquals("AMEX", methods[1].cardBrand)
    }

    @Test
    fun addCreditSendsTheFixedLabel() {
        respond("""{"id":"t1","amount":500}""")
        // The description is "add credit" whatever the other arguments are; the amount goes out as
        // given and comes back in the result.
        val result = result(koin<AccountsRepository>().addCredit(context, "a1", 500, geoBoundaryId = "g1", userId = "u1", userAccountId = "ua1", cvv = null))
        val request = request()
        assertEquals("POST /accounts/a1/credit tok", request.line())
        val body = request.json()
        assertEquals("add credit", body["description"].asString)
        assertEquals(500, body["amount"].asInt)
        assertEquals(500, result.data!!.amount)
    }

    @Test
    fun getAccountCreditValuesReturnsTheObject() {
        respond("""{"values":[500,1000]}""")
        // The body comes back as a raw JsonObject, not mapped to a model.
        val result = result(koin<DefaultRepository>().getAccountCreditValues(context, "o1"))
        assertEquals("GET /organizations/o1/account-credit-values tok", request().line())
        assertEquals(2, result.data!!["values"].asJsonArray.size())
    }

    @Test
    fun registerPushNotificationNamesTheClient() {
        respond("{}")
        result(koin<DevicesRepository>().registerPushNotification(context, "push", "u1"))
        val request = request()
        assertEquals("POST /push-notifications tok", request.line())
        val body = request.json()
        // client and platform are fixed values, set whatever the push token and user are.
        assertEquals("CUSTOMER_APP_ANDROID", body["client"].asString)
        assertEquals("ANDROID", body["platform"].asString)
    }

    @Test
    fun getPriceSendsTheGetPriceCommand() {
        respond("""{"id":"c1"}""")
        val result = result(koin<MachinesRepository>().getPrice(context, "m1", "u1"))
        val request = request()
        assertEquals("POST /machines/m1/price tok", request.line())
        val body = request.json()
        // Asking for a price is sent as a command with commandType GET_PRICE, and the result is
        // that command.
        assertEquals("GET_PRICE", body["commandType"].asString)
        assertEquals("c1", result.data!!.id)
    }

    @Test
    fun remoteVendSendsAmountAccountAndRewardsChoice() {
        respond("""{"id":"c2"}""")
        result(koin<MachinesRepository>().remoteVend(context, "m1", 250, "ua1", true))
        val request = request()
        assertEquals("POST /machines/m1/remote-vend tok", request.line())
        val body = request.json()
        assertEquals(250, body["vendAmount"].asInt)
        assertEquals("ua1", body["userAccountId"].asString)
        // The last argument, true, becomes useRewardsCredit.
        assertTrue(body["useRewardsCredit"].asBoolean)
    }

    @Test
    fun setMailboxNotificationStatusMarksRead() {
        respond("""{"id":"n1","isRead":true}""")
        val result = result(koin<MailboxNotificationRepository>().setMailboxNotificationStatus(context, "n1", true))
        val request = request()
        assertEquals("PATCH /mailbox-notifications/n1 tok", request.line())
        val body = request.json()
        // The PATCH body carries isRead, and the result is the updated notification.
        assertTrue(body["isRead"].asBoolean)
        assertTrue(result.data!!.isRead)
    }

    @Test
    fun getRewardsProgramsByGeoBoundaryId() {
        respond("""{"id":"rp1","name":"Spin more"}""")
        val result = result(koin<RewardsProgramsRepository>().getRewardsProgramsByGeoBoundaryId(context, "g1"))
        assertEquals("GET /geo-boundaries/g1/rewards-programs tok", request().line())
        assertEquals("Spin more", result.data!!.name)
    }

    @Test
    fun getRoomMachine() {
        respond("""{"id":"m1","machineNumber":"0012","isWasher":true}""")
        val result = result(koin<RoomsRepository>().getRoomMachine(context, "r1", "0012"))
        assertEquals("GET /rooms/r1/machines/0012 tok", request().line())
        assertTrue(result.data!!.isWasher)
    }

    @Test
    fun userMachinesAndRoomMachinesKeepTheirOwnLists() {
        // Two routes with different lists, so a mix-up between them shows in the ids.
        route("GET /users/u1/machines", """[{"id":"all"}]""")
        route("GET /users/u1/rooms/r1/machines", """[{"id":"room"}]""")
        val repository = koin<MachinesRepository>()
        val all = repository.getUserMachines(context, "u1")
        all.observeForever { }
        assertEquals("all", result(all).data!!.single().id)
        assertEquals("room", result(repository.getUserRoomMachines(context, "u1", "r1")).data!!.single().id)
        // The all-machines LiveData, still observed, keeps "all" after the room list loads, so the
        // two calls do not share one list.
        assertEquals("all", all.value!!.data!!.single().id)
    }

    @Test
    fun addWashAlertTextSendsThePhoneOnly() {
        respond("""{"id":"s1","phone":"2015550123"}""")
        val result = result(koin<SubscriptionTemplatesRepository>().addWashAlertText(context, "u1", "2015550123", "r1", "m1"))
        val request = request()
        assertEquals("POST /subscriptions tok", request.line())
        val body = request.json()
        assertEquals("2015550123", body["phone"].asString)
        // JsonObject.get gives null only for a missing key, so email is left out of the body
        // rather than sent as null.
        assertNull(body["email"])
        assertEquals("2015550123", result.data!!.phone)
    }

    @Test
    fun createVtmSession() {
        respond("""{"sessionId":"v1"}""")
        val result = result(koin<VTMsRepository>().createSession(context, "vtm1", "r1"))
        val request = request()
        assertEquals("POST /vtms/vtm1/sessions tok", request.line())
        val body = request.json()
        assertEquals("r1", body["roomId"].asString)
        // The session id is read from the raw JsonObject result.
        assertEquals("v1", result.data!!["sessionId"].asString)
    }
}
