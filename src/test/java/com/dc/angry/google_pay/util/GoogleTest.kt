/*
 * Tests Google over IabHelper in Robolectric, with StoreBillingStandIn bound as the store's
 * billing component; each helper waits on the main looper for the async answer. The key given to
 * initHelper does not verify the signatures used here, so those purchases are refused.
 */
package com.dc.angry.google_pay.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.android.vending.billing.StoreBillingStandIn
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.google_pay.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreBillingStandIn(app)
    private val google = Google()
    private val purchaseJson = """{"productId":"pay.gems","purchaseState":0,"developerPayload":"order-1","purchaseToken":"token-1"}"""

    /**
     * Answers the setup result once the listener has been called; it binds nothing itself.
     */
    private fun setup(google: Google): IabResult {
        var result: IabResult? = null
        google.initHelper(app, "not-a-store-key")
        google.startSetup { result = it }
        runMainLooperUntil { result != null }
        return result!!
    }

    private fun bindStoreAndSetup() {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.android.vending", "Store"), store)
        assertTrue(setup(google).isSuccess && google.isSetupDone)
    }

    /**
     * Queries with moreSkus true and returns the result and the lookup, which is null on failure.
     */
    private fun queryInventory(google: Google = this.google): Pair<IabResult, Func1<Purchase, String>?> {
        var answer: Pair<IabResult, Func1<Purchase, String>?>? = null
        google.queryInventory(true) { r, lookup -> answer = r to lookup }
        runMainLooperUntil { answer != null }
        return answer!!
    }

    @Test
    fun setupIsUnavailableWithNothingBoundAndSucceedsOverTheStore() {
        // A fresh Google set up before anything is bound gets code 3 and stays not set up.
        val unbound = Google()
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setup(unbound).responseCode)
        assertFalse(unbound.isSetupDone)
        bindStoreAndSetup()
    }

    @Test
    fun emptyInventoryAndSkuDetails() {
        bindStoreAndSetup()
        val (result, lookup) = queryInventory()
        assertTrue(result.isSuccess)
        // With nothing owned, the query succeeds and the lookup returns null for any sku.
        assertNull(lookup!!.call("pay.gems"))
        val details = google.querySkus(arrayListOf("pay.gems", "pay.coins"))
        // The details come back in the order they were asked for.
        assertEquals(listOf("pay.gems", "pay.coins"), details.map { com.alibaba.fastjson.JSON.parseObject(it).getString("productId") })
    }

    @Test
    fun purchaseScreenClosedUnpaidGivesUserCancelled() {
        bindStoreAndSetup()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: IabResult? = null
        google.launchPurchaseFlow(activity, "pay.gems", 9999, { r, _ -> result = r }, "order-1")
        // A result for another request code is not taken, and the pending purchase still answers
        // the right code.
        assertFalse(google.handleActivityResult(1, Activity.RESULT_CANCELED, null))
        assertTrue(google.handleActivityResult(9999, Activity.RESULT_CANCELED, null))
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, result!!.responseCode)
    }

    @Test
    fun purchaseWhoseSignatureFailsIsRefused() {
        bindStoreAndSetup()
        // One stored purchase whose signature fails makes the whole query fail, with no lookup.
        store.addPurchase(purchaseJson, "c2lnbmF0dXJl")
        val (result, lookup) = queryInventory()
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result.responseCode)
        assertNull(lookup)

        var flow: Pair<IabResult, Purchase?>? = null
        google.launchPurchaseFlow(Robolectric.buildActivity(Activity::class.java).setup().get(), "pay.coins", 9999, { r, p -> flow = r to p }, "order-2")
        val data = Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
        // RESULT_OK with both extras still fails verification, giving -1003 and no purchase.
        assertTrue(google.handleActivityResult(9999, Activity.RESULT_OK, data))
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED to null, flow!!.first.responseCode to flow!!.second)
    }

    @Test
    fun consumingATokenTheStoreDoesNotHoldGivesItsError() {
        bindStoreAndSetup()
        var result: IabResult? = null
        google.consumePurchase(Purchase("inapp", purchaseJson, "c2lnbmF0dXJl")) { _, r -> result = r }
        runMainLooperUntil { result != null }
        // The store's own code for a token it does not hold is passed through unchanged.
        assertEquals(8, result!!.responseCode)
    }

    @Test
    fun oneOperationAtATimeAndCancelPendingTask() {
        bindStoreAndSetup()
        var firstAnswered = false
        google.queryInventory(true) { _, _ -> firstAnswered = true }
        // A consume while the first query is pending is refused at once.
        assertThrows(IllegalStateException::class.java) {
            google.consumePurchase(Purchase("inapp", purchaseJson, "")) { _, _ -> }
        }
        assertTrue(queryInventory().first.isSuccess)
        runMainLooperUntil(20) { firstAnswered }
        // The second query answered, while the first one's answer never arrived within 20 more
        // rounds.
        assertFalse(firstAnswered)
    }
}
