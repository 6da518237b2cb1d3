/*
 * Runs the module end to end under Robolectric, from a JSON config named by the config system
 * property. It binds the store's billing component and registers the services that GooglePay.start
 * looks up. It then runs runJobs once, or once per combination that Mocker2 builds from the
 * config's mocks.
 */
package com.dc.angry.google_pay

import android.app.Activity
import android.content.ComponentName
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.android.vending.billing.StoreBillingStandIn
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IPayService.NativeProductInfo
import com.dc.angry.api.service.external.IPayService.PayEx
import com.dc.angry.api.service.external.IPayService.Role
import com.dc.angry.api.service.helper.PayHelperStandIn
import com.dc.angry.api.service.internal.AndroidServiceStandIn
import com.dc.angry.base.task.ITask
import com.dc.angry.google_pay.mock.GoogleMock
import com.dc.angry.google_pay.mock.Mocker2
import com.dc.angry.google_pay.util.Google
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The host's part, for the README's start command: runs every job of the module over the config
 * file given as -Dconfig, once, or once for each combination of its "mocks".
 */
@RunWith(RobolectricTestRunner::class)
class GooglePayExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Binding to the store's package then reaches StoreBillingStandIn, so startSetup over
        // Google connects.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName("com.android.vending", "Store"), StoreBillingStandIn(activity.application))
        // Registered before GooglePay.start, which finds its IGoogle through ServiceFinderProxy.
        ServiceFinderProxy.register(Google(), GoogleMock(), PayHelperStandIn(), AndroidServiceStandIn(activity))
        val config = JSON.parseObject(File(System.getProperty("config")).readText())
        // Without mocks the jobs run once, with the config as it is.
        val mocks = config.getJSONArray("mocks") ?: return runJobs(activity, config)
        val mocker = Mocker2(mocks)
        // The sequence ends at the first null from buildCurrent.
        generateSequence { mocker.buildCurrent() }.forEach {
            println("mock: $it")
            // fluentPut overwrites the mock key on the same config object each round.
            runJobs(activity, config.fluentPut("mock", it))
        }
    }

    private fun runJobs(activity: Activity, config: JSONObject) {
        val task = GooglePay.start(activity, config)
        // Setup, then the autoConsumeOrders that it starts, before the game's own calls.
        runMainLooperUntil(50) { task.google.isSetupDone }
        // done is always false here, so this always runs all 30 rounds, about 300 ms, letting the
        // work that setup's callback started answer first.
        runMainLooperUntil(30) { false }
        val role = Role().apply { roleId = config.getString("role") }
        val products = config.getJSONArray("products").toJavaList(NativeProductInfo::class.java)
        for (p in products) {
            show("checkUnconsumedOrder ${p.configPayId}", task, task.checkUnconsumedOrder(p.configPayId))
            show("doPay ${p.productId}", task, task.doPay(p, role, config.getJSONObject("payload")))
            show("consumeOrder ${p.productId}", task, task.consumeOrder(p))
        }
        println("querySkus: " + task.google.querySkus(ArrayList(products.map { it.configPayId })))
    }

    /**
     * answerOf calls the lambda on every looper round, so a cancelled result for 9999 is handed
     * back repeatedly while the job waits.
     */
    private fun show(job: String, task: GooglePayTask, answer: ITask<*>) {
        // The store's purchase screen is closed unpaid, and its result handed back as a game does.
        val result = answerOf(answer) { task.google.handleActivityResult(9999, Activity.RESULT_CANCELED, null) }
        // A PayEx prints its factory, code and info, or its cause when info is null; any other
        // error prints as it is.
        println("$job: " + result.fold({ "answer $it" }) { e -> if (e is PayEx) "error ${e.factory} code ${e.code} info ${e.info ?: e.cause}" else "error $e" })
    }
}
