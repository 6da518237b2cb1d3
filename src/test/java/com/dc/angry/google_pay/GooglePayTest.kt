/*
 * Tests GooglePay's flows over GoogleMock, whose canned settings come from mock().
 * PayHelperStandIn records each order it checks in checked. Mocker and Mocker2 are tested too.
 * Results come through answerOf, which runs the main looper until a task answers.
 */
package com.dc.angry.google_pay

import android.app.Activity
import android.content.ComponentName
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.android.vending.billing.StoreBillingStandIn
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IPayService.NativeProductInfo
import com.dc.angry.api.service.external.IPayService.PayEx
import com.dc.angry.api.service.external.IPayService.PayExFactory
import com.dc.angry.api.service.external.IPayService.Role
import com.dc.angry.api.service.helper.PayHelperStandIn
import com.dc.angry.api.service.internal.AndroidServiceStandIn
import com.dc.angry.google_pay.mock.GoogleMock
import com.dc.angry.google_pay.mock.Mocker
import com.dc.angry.google_pay.mock.Mocker2
import com.dc.angry.google_pay.util.Google
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GooglePayTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Registers fresh services for each test instance; payServer is kept so tests can set
     * acceptance and read which orders were checked.
     */
    private val payServer = PayHelperStandIn().also {
        ServiceFinderProxy.register(Google(), GoogleMock(), it, AndroidServiceStandIn(activity))
    }
    private val gems = NativeProductInfo().apply { productId = "gems"; configPayId = "pay.gems" }

    /**
     * The purchase's JSON as GoogleMock takes it: the purchase info is a JSON string holding
     * productId, purchaseState, developerPayload and a token built from the sku.
     */
    private fun purchase(sku: String, payload: String) = JSONObject(mapOf("type" to "inapp", "sign" to "c2ln",
        "info" to JSON.toJSONString(mapOf("productId" to sku, "purchaseState" to 0, "developerPayload" to payload, "purchaseToken" to "t-$sku"))))

    /**
     * A step answers a result code with the message m<code>, plus the purchase. For example,
     * step(6, …) gives code 6 and message m6.
     */
    private fun step(code: Int, purchase: JSONObject) = JSONObject(mapOf("result" to JSONObject(mapOf("code" to code, "msg" to "m$code")), "purchase" to purchase))

    /** GoogleMock's settings: the inventory holds a purchase of sku `owned`; the purchase screen answers `pay`. */
    private fun mock(owned: String = "pay.none", payload: String = "order-7", query: Int = 0, pay: Int = 0, setupDone: Boolean = true) = JSONObject(mapOf(
        "isSetupDone" to JSONObject(mapOf("status" to setupDone)), "setup" to step(0, purchase(owned, payload)),
        "queryAsync" to step(query, purchase(owned, payload)), "startPay" to step(pay, purchase("pay.gems", "")),
        "consumeAsync" to step(0, purchase("pay.gems", ""))))

    /**
     * A null mock makes start use the Google client instead of GoogleMock.
     */
    private fun start(mock: JSONObject?) = GooglePay.start(activity, JSONObject(mapOf("publicKey" to "not-a-store-key", "mock" to mock,
        "products" to JSON.parseArray("""[{"productId":"gems","configPayId":"pay.gems"},{"productId":"coins","configPayId":"pay.coins"}]"""))))

    private fun pay(mock: JSONObject) = answerOf(start(mock).doPay(gems, Role().apply { roleId = "r1" }, JSONObject()))

    private fun payError(mock: JSONObject) = pay(mock).exceptionOrNull() as PayEx

    @Test
    fun startRunsOverGoogleMockOrOverTheStore() {
        assertTrue(start(mock()).google is GoogleMock)
        // Bound before start(null), so Google's setup reaches the store's billing component.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName("com.android.vending", "Store"), StoreBillingStandIn(activity.application))
        val task = start(null)
        assertTrue(task.google is Google && runMainLooperUntil { task.google.isSetupDone })
    }

    @Test
    fun setupStartsAutoConsumeOrdersWhichChecksEachPendingOrderOnce() {
        // setupDone false makes start call startSetup, whose success runs autoConsumeOrders over
        // the owned pay.coins order.
        start(mock(owned = "pay.coins", payload = "order-9", setupDone = false))
        assertTrue(runMainLooperUntil { payServer.checked.isNotEmpty() })
        // Thirty more rounds give a second check time to appear; the assertion then proves order-9
        // was checked exactly once.
        runMainLooperUntil(30) { payServer.checked.size > 1 }
        assertEquals(listOf("sync:order-9"), payServer.checked)
    }

    @Test
    fun doPayAnswersTheNewOrderOnceThePayServerAccepts() {
        payServer.setAccept(true)
        val order = pay(mock()).getOrThrow()
        // The pay server records an accepted order as sync:<order id>.
        assertEquals(listOf("sync:$order"), payServer.checked)
    }

    @Test
    fun doPayErrors() {
        // The owned item is the one being bought, so doPay refuses with an unconsumed-item error.
        assertEquals(PayExFactory.PAY_UNCONSUMED_ITEM, payError(mock(owned = "pay.gems")).factory)
        // Query code 6 fails the unconsumed check; the code and the step's m6 message travel on
        // the PayEx.
        with(payError(mock(query = 6))) { assertEquals(Triple(PayExFactory.PAY_QUERY_UNCONSUMED_ERROR, 6, "m6"), Triple(factory, code, info)) }
        assertEquals(PayExFactory.PAY_PURCHASE_CANCELED, payError(mock(pay = -1005)).factory)
        // Any other purchase code fails the purchase and is noticed with that code.
        with(payError(mock(pay = 7))) { assertEquals(PayExFactory.PAY_PURCHASE_ERROR to 7, factory to extra["ERR_NOTICE_CODE"]) }
        // Every step succeeds except the pay server, which this test has not set to accept, so the
        // cause reports the order unpaid.
        assertTrue(payError(mock()).cause!!.message!!.contains("unpaid"))
    }

    @Test
    fun overlappingDoPaysNoticeUnderTheirOwnRoles() {
        val task = start(mock())
        val doPay = { id: String -> task.doPay(gems, Role().apply { roleId = id }, JSONObject()) }
        var second: Result<String>? = null
        // onRound starts the second doPay on the first round and waits for it there. second then
        // stays set, so the second doPay starts only once.
        answerOf(doPay("r1"), onRound = { second = second ?: answerOf(doPay("r2")) })
        val errors = ShadowLog.getLogsForTag("Agl").map { it.msg }.filter { it.startsWith("pay notice") && " error " in it }
        // A log line reads "pay notice: role r1 error …", so the role is the fourth word; each
        // doPay errors under its own role.
        assertEquals(listOf("r1", "r2"), errors.map { it.split(" ")[3] }.sorted())
    }

    @Test
    fun checkUnconsumedOrder() {
        // An owned pay.gems answers true, nothing owned answers false, and a failing query answers
        // an error.
        assertEquals(true, answerOf(start(mock(owned = "pay.gems")).checkUnconsumedOrder("pay.gems")).getOrThrow())
        assertEquals(false, answerOf(start(mock()).checkUnconsumedOrder("pay.gems")).getOrThrow())
        val e = answerOf(start(mock(query = 6)).checkUnconsumedOrder("pay.gems")).exceptionOrNull() as PayEx
        assertEquals(PayExFactory.PAY_QUERY_UNCONSUMED_ERROR, e.factory)
    }

    @Test
    fun consumeOrderRecoversAPendingOrderByItsPayload() {
        payServer.setAccept(true)
        // With nothing owned, consumeOrder answers -1 and checks no order.
        assertEquals("-1", answerOf(start(mock()).consumeOrder(gems)).getOrThrow())
        assertEquals("order-5", answerOf(start(mock(owned = "pay.gems", payload = "order-5")).consumeOrder(gems)).getOrThrow())
        // A payload that is a JSON object is checked as old:-1 instead of by its text.
        answerOf(start(mock(owned = "pay.gems", payload = """{"order":5}""")).consumeOrder(gems)).getOrThrow()
        assertEquals(listOf("sync:order-5", "old:-1"), payServer.checked)
    }

    @Test
    fun mocker2YieldsEveryCombinationOnceLastKeyFastest() {
        val mocker = Mocker2(JSON.parseArray("""[{"key":"a","value":[1,2]},{"key":"b","value":[1,2,3]}]"""))
        val combinations = generateSequence { mocker.buildCurrent() }.map { "${it["a"]}${it["b"]}" }.toList()
        // The last key varies fastest: for a in 1 and 2, b runs through 1, 2 and 3.
        assertEquals(listOf("11", "12", "13", "21", "22", "23"), combinations)
    }

    @Test
    fun mockerGivesEveryPairOnce() {
        val values = """[{"n":1},{"n":2},{"n":3}]"""
        // replaceFirst drops {"n":3} from a's values only. So a has 1 and 2 while b has 1, 2 and
        // 3, giving the six pairs at indexes 0 to 5.
        val mocker = Mocker(JSON.parseArray("""[{"key":"a","value":$values},{"key":"b","value":$values}]""".replaceFirst(""",{"n":3}""", "")))
        val pairs = (0..5).map { mocker.getCombination(it).let { c -> "${c.getJSONObject("a")["n"]}${c.getJSONObject("b")["n"]}" } }
        assertEquals(listOf("11", "12", "13", "21", "22", "23"), pairs)
    }
}
