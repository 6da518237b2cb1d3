/*
 * Logs each step of a pay flow at debug level, tagged with the role that setRoleId last stored.
 */
package com.dc.angry.google_pay

import com.dc.angry.api.service.external.IPayService
import com.dc.angry.google_pay.util.Purchase
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.log.Agl

/**
 * Reports each step of one doPay call, with the role that pays.
 */
class GooglePayNotice {
    private var role: String? = null

    fun setRoleId(roleId: String?) {
        role = roleId
    }

    /**
     * Writes "pay notice: role <role> <step> <detail>". GooglePayTest splits that line on spaces
     * and reads the role as the fourth word, so changing the prefix breaks that test.
     */
    private fun notice(step: String, detail: Any? = "") = Agl.d("pay notice: role $role $step $detail")

    fun noticeStart() = notice("start")

    fun noticeUnconsumedOrder(purchase: Purchase) = notice("unconsumed order", purchase.sku)

    fun noticeCreateOrder() = notice("create order")

    fun noticeOrderCreated(orderId: String) = notice("order created", orderId)

    fun noticePurchaseStart() = notice("purchase start")

    fun noticePurchaseFinished() = notice("purchase finished")

    fun noticeVerifyStart() = notice("verify start")

    fun noticeVerifyFinished(orderId: String) = notice("verify finished", orderId)

    /**
     * Logs the PayEx's ERR_NOTICE_CODE extra when it is present, otherwise ExHandleUtils' message
     * for the error.
     */
    fun noticeError(e: Throwable) =
        notice("error", (e as? IPayService.PayEx)?.extra?.get("ERR_NOTICE_CODE") ?: ExHandleUtils.exMsg(e))
}
