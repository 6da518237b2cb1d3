package com.dc.angry.google_pay

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.google_pay.mock.GoogleMock
import com.dc.angry.utils.log.Agl

/**
 * The module's start: picks the store client, sets it up and makes the pay task over it.
 */
object GooglePay {
    /**
     * config holds "publicKey", "products" (NativeProductInfo as JSON) and, to run over GoogleMock
     * instead of the store, "mock": GoogleMock's settings.
     */
    @JvmStatic
    fun start(context: Context, config: JSONObject): GooglePayTask {
        // With no "mock" key the store client is looked up by type; with one, GoogleMock is found
        // under "-1" and given those settings.
        val mock = config.getJSONObject("mock")
        val google = if (mock == null) {
            ServiceFinderProxy.findService(IGoogle::class.java)
        } else {
            // This cast throws ClassCastException if the "-1" lookup yields anything other than
            // GoogleMock.
            ServiceFinderProxy.findService("-1", IGoogle::class.java).also { (it as GoogleMock).init(mock) }
        }
        google.initHelper(context, config.getString("publicKey"))
        val task = GooglePayTask(google, GoogleProductManager(config.getJSONArray("products")))
        // If setup is already done, start does not begin autoConsumeOrders.
        if (!google.isSetupDone) {
            google.startSetup { r ->
                if (r.isSuccess) task.autoConsumeOrders() else Agl.e("google setup failed: ${r.message}")
            }
        }
        return task
    }
}
