/*
 * Runs the Google in-app purchase flow and recovers purchases left unconsumed, turning the
 * callback-based IGoogle calls and ITask/IAwait results into suspend functions. doPay runs a fixed
 * sequence: load products, stop if an unconsumed purchase already exists for the same pay id,
 * create a server order through the pay helper, launch the purchase flow, then verify with the
 * server and consume. The recovery paths (autoConsumeOrders and consumeOrder(info)) find leftover
 * purchases and pass each one to resolveOrderId, which chooses the old-SDK or the current
 * verification route from the shape of developerPayload. The pay helper and Android service are
 * looked up lazily and cached in two fields, and IGoogle billing calls are mostly started on the
 * Main dispatcher while the surrounding work runs on Default.
 */
package com.dc.angry.google_pay

import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.IPayTask
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.api.service.external.IPayService.NativeProductInfo
import com.dc.angry.api.service.external.IPayService.PayExFactory
import com.dc.angry.api.service.helper.IPayHelper
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.base.task.api.IDisposable
import com.dc.angry.google_pay.exception.GoogleQueryException
import com.dc.angry.google_pay.util.IabHelper
import com.dc.angry.google_pay.util.IabResult
import com.dc.angry.google_pay.util.Purchase
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.StringUtils
import com.dc.angry.utils.log.Agl
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements IPayTask with Purchase as the order type; google performs the billing calls and
 * productMgr supplies the configured products and their pay ids.
 */
class GooglePayTask(val google: IGoogle, private val productMgr: IGoogleProductManager) :
    IPayTask<Purchase> {
    /**
     * Both fields start null, are filled on first use by getAndroidService and getPayHelper, and
     * are reused afterwards.
     */
    private var mAndroidService: IAndroidService? = null
    private var payHelper: IPayHelper? = null

    /**
     *  查询未消耗的订单
     */
    override suspend fun queryUnconsumedOrder(payId: String?): Purchase? {
        // The continuation is resumed exactly once: from the inventory callback, or from the catch
        // if queryInventory throws before calling back. A failed query becomes
        // GoogleQueryException with the response code and message. On success the query lookup is
        // called with payId, and a null result means no unconsumed purchase.
        return suspendCoroutine { ct ->
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    google.queryInventory(
                        true
                    ) { r, query ->
                        if (r.isFailure) {
                            ct.resumeWithException(GoogleQueryException(r.responseCode, r.message))
                        } else {
                            ct.resume(query?.call(payId))
                        }
                    }
                } catch (e: Throwable) {
                    ct.resumeWithException(e)
                }
            }
        }
    }

    /**
     *  自动上报未消耗的订单
     */
    override fun autoConsumeOrders() {
        // Fire-and-forget: there is no result for the caller, and every failure is only logged.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                productMgr.loadProducts(0)
                // Keyed by product info, so each configured product contributes at most one
                // purchase.
                val unconsumedOrders = HashMap<NativeProductInfo, Purchase>()
                // Suspends until the inventory callback has filled the map. A failed or null
                // result still resumes with Unit, which leaves the map empty so nothing is
                // consumed.
                suspendCoroutine<Unit> { ct ->
                    launch(Dispatchers.Main) {
                        try {
                            google.queryInventory(true) { r, query ->
                                if (r?.isSuccess == true) {
                                    productMgr.getProductInfos().forEach { p ->
                                        val purchase = query?.call(p.configPayId)
                                        purchase?.let {
                                            unconsumedOrders[p] = it
                                        }
                                    }
                                }
                                ct.resume(Unit)
                            }
                        } catch (e: Throwable) {
                            ct.resumeWithException(e)
                        }
                    }
                }
                // Each order is resolved on its own, so a failure for one is logged and the loop
                // continues with the rest.
                unconsumedOrders.forEach { (productInfo, order) ->
                    try {
                        resolveOrderId(order, productInfo)
                    } catch (e2: Throwable) {
                        Agl.d(ExHandleUtils.exMsg(e2))
                    }
                }
            } catch (e: Throwable) {
                Agl.d(ExHandleUtils.exMsg(e))
            }
        }
    }


    /**
     *  执行收货
     */
    internal suspend fun syncAndConsumeOrder(
        orderId: String,
        purchase: Purchase,
        payInfo: NativeProductInfo,
        consume: Boolean,
        payNotice: GooglePayNotice? = null
    ): String {
        // awaitTask suspends until the helper's task completes. A helper error propagates as an
        // exception before consumeOrder is reached, so the purchase stays unconsumed.
        var syncPayId =
            awaitTask(
                getPayHelper().checkConsumeTypeOrder(
                    "google",
                    orderId,
                    purchase.sku,
                    purchase.signature,
                    purchase.originalJson,
                    purchase.developerPayload,
                    consume,
                    "sync/SyncGoogle",
                    productMgr
                ))
        // An empty result is replaced by "-1", so callers always receive a non-empty string.
        if (TextUtils.isEmpty(syncPayId)) {
            syncPayId = "-1"
        }

        // Only doPay passes consume=false together with a notice. Recovery calls pass true and no
        // notice, so they report no verify step.
        if (!consume) {
            payNotice?.noticeVerifyFinished(syncPayId)
        }
        // Consumption happens only after the server check has returned.
        consumeOrder(purchase)
        return syncPayId
    }

    /**
     *  旧的SDK，执行收货
     */
    internal suspend fun consumeOldSdkOrder(
        purchase: Purchase,
        cpOrderId: String,
        productId: String
    ): String {
        var syncRoleId =
            awaitTask(
                getPayHelper().checkOldSDKOrder(
                    purchase.signature,
                    purchase.originalJson,
                    cpOrderId
                ))
        // Same normalisation as the current-SDK path: an empty result becomes "-1".
        if (TextUtils.isEmpty(syncRoleId)) {
            syncRoleId = "-1"
        }

        consumeOrder(purchase)
        return syncRoleId

    }

    /**
     * This function always resumes, with null if consumePurchase throws, and the IabResult is
     * discarded. As a result, a consume failure never reaches the callers.
     */
    override suspend fun consumeOrder(purchase: Purchase) {
        suspendCoroutine<IabResult?> { ct ->
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    google.consumePurchase(purchase) { _: Purchase?, result: IabResult? ->
                        ct.resume(result)
                    }
                } catch (t: Throwable) {
                    ct.resume(null)
                }
            }
        }
    }


    /**
     * The returned task delivers cpOrderId on success. Every failure goes to awaiter.onError,
     * wrapped as PAY_UNKNOWN unless it is already a PayEx.
     */
    override fun doPay(
        productInfo: NativeProductInfo,
        roleInfo: IPayService.Role,
        payload: JSONObject
    ): ITask<String> {

        // hookMap provides the product and an awaiter. The coroutine completes the awaiter later,
        // so the task finishes asynchronously.
        return Tasker.just(productInfo).hookMap { p1, p2 ->
            val product = p1 as NativeProductInfo
            val awaiter = p2 as IAwait<String>

            CoroutineScope(Dispatchers.Default).launch {
                val payNotice = GooglePayNotice()
                try {
                    //初始化通知
                    payNotice.setRoleId(roleInfo.roleId)
                    payNotice.noticeStart()

                    productMgr.loadProducts(0)

                    //查询未消耗的订单，避免重复下单
                    val unconsumedOrder = try { queryUnconsumedOrder(product.configPayId) } catch (e: Throwable) {
                        val excep = e as? GoogleQueryException
                        throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(e, excep?.code, excep?.info)
                    }
                    // An existing unconsumed purchase for this pay id is reported and then aborts
                    // the payment with PAY_UNCONSUMED_ITEM, before any server order is created.
                    unconsumedOrder?.let {
                        //上报：有未消耗的订单
                        payNotice.noticeUnconsumedOrder(it)
                        throw PayExFactory.PAY_UNCONSUMED_ITEM.create()
                    }

                    payNotice.noticeCreateOrder()
                    // The helper converts order-creation errors before they are rethrown, and the
                    // converted exception then reaches the outer catch.
                    val cpOrderId = try {
                        awaitTask(getPayHelper().createOrder(
                            "google",
                            product,
                            roleInfo,
                            payload,
                            "110",
                            productMgr
                        ))
                    }catch(e: Throwable){
                        throw getPayHelper().convertErrorForCreateOrder(e)
                    }

                    payNotice.noticeOrderCreated(cpOrderId)
                    payNotice.noticePurchaseStart()
                    // cpOrderId is passed as the last argument of launchPurchaseFlow, and
                    // resolveOrderId later uses developerPayload as the order id when recovering a
                    // purchase.
                    val purchase =
                        launchPurchase(product.configPayId, cpOrderId)
                    payNotice.noticePurchaseFinished()
                    payNotice.noticeVerifyStart()
                    try {
                        // The synced id returned here is ignored; the success value reported is
                        // cpOrderId.
                        syncAndConsumeOrder(cpOrderId, purchase, product, false, payNotice)
                    }catch(e: Throwable){
                        throw getPayHelper().convertErrorForCheckOrder(e)
                    }

                    awaiter.onSuccess(cpOrderId)


                } catch (ex: Throwable) {
                    // The notice records the raw exception before it is wrapped.
                    payNotice.noticeError(ex)
                    awaiter.onError(if (ex is IPayService.PayEx) ex else PayExFactory.PAY_UNKNOWN.create(ex))
                }
            }
        }.toTask()
    }

    /**
     *  拉起内购支付
     */
    internal suspend fun launchPurchase(productId: String?, orderId: String): Purchase {
        // launchPurchaseFlow is called on the calling thread rather than through a Main launch;
        // from doPay, that is the Default dispatcher.
        return suspendCoroutine { ct ->
            try {
                google.launchPurchaseFlow(
                    getAndroidService().getActivity(),
                    productId,
                    9999,
                    { r, query ->
                        if (r.isSuccess && query.purchaseState == 0) {
                            ct.resume(query)
                        } else {
                            val code =
                                if (r.responseCode == IabHelper.IABHELPER_USER_CANCELLED) {
                                    PayExFactory.PAY_PURCHASE_CANCELED
                                } else PayExFactory.PAY_PURCHASE_ERROR
                            ct.resumeWithException(code.create(null, r.responseCode, r.message).apply {
                                extra["ERR_NOTICE_CODE"] = r.responseCode
                            })
                        }
                    },
                    orderId
                )
            } catch (e: Throwable) {
                // A synchronous throw from launchPurchaseFlow becomes PAY_PURCHASE_ERROR with code
                // 932 and the throwable as cause.
                ct.resumeWithException(PayExFactory.PAY_PURCHASE_ERROR.create(e, 932, null))
            }
        }
    }

    /**
     * Resolves to true when an unconsumed purchase exists for payId. Only Exception is caught
     * here, not every Throwable.
     */
    override fun checkUnconsumedOrder(payId: String): ITask<Boolean> {
        return Tasker.empty<Unit>().hookMap { p1, p2 ->
            val awaiter = p2 as IAwait<Boolean>
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    productMgr.loadProducts(0)

                    val unconsumedOrder = try{ queryUnconsumedOrder(payId) }catch (e: Exception){
                        val excep = e as? GoogleQueryException
                        throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(e, excep?.code, excep?.info)
                    }

                    awaiter.onSuccess(unconsumedOrder != null)

                } catch (e: Exception) {
                    awaiter.onError(if (e is IPayService.PayEx) e else PayExFactory.PAY_UNKNOWN.create(e))
                }
            }

        }.toTask()
    }

    /**
     *  找回丢单应该收货
     */
    override fun consumeOrder(info: NativeProductInfo): ITask<String> {
        // The ITask is built by hand, so each await call starts a new coroutine and repeats the
        // whole recovery.
        return object : ITask<String> {
            override
            fun await(awaiter: IAwait<String>) {

                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        productMgr.loadProducts(0)

                        val unconsumedOrder = try { queryUnconsumedOrder(info.configPayId) }catch (e: Exception){
                            val excep = e as? GoogleQueryException
                            throw PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(e, excep?.code, excep?.info)
                        }
                        // When no leftover purchase exists, the result is success with "-1" rather
                        // than an error.
                        if (unconsumedOrder == null) {
                            awaiter.onSuccess("-1")
                            return@launch
                        }
                        val cpOrderId = try {
                            resolveOrderId(unconsumedOrder, info)
                        }catch(e: Throwable){
                            throw getPayHelper().convertErrorForCheckOrder(e)
                        }
                        awaiter.onSuccess(cpOrderId)

                    } catch (e: Exception) {
                        awaiter.onError(if (e is IPayService.PayEx) e else PayExFactory.PAY_UNKNOWN.create(e))
                    }
                }
            }
        }
    }

    /**
     * Example: a payload that parses as JSON goes to the old-SDK check with cpOrderId "-1". Any
     * other payload, such as an order id string, is used directly as orderId in
     * syncAndConsumeOrder with consume=true.
     */
    internal suspend fun resolveOrderId(unconsumedOrder: Purchase, info: NativeProductInfo): String {
        // 获取cpOrderId
        val developerPayload = unconsumedOrder.developerPayload
        if (StringUtils.isValidJson(developerPayload)) {
            return consumeOldSdkOrder(unconsumedOrder, "-1", info.productId)
        }
        return syncAndConsumeOrder(developerPayload, unconsumedOrder, info, true)
    }

    /**
     *  等待ITask的结果
     */
    internal suspend fun <T> awaitTask(task: ITask<T>): T {
        // Suspends until the task calls onSuccess or onError. The task must complete exactly once,
        // because a second resume of the same continuation throws IllegalStateException.
        return suspendCoroutine { ct ->
            task.await(object : IAwait<T> {
                override fun onSuccess(tr: T) {
                    ct.resume(tr)
                }

                override fun onError(e: Throwable) {
                    ct.resumeWithException(e)
                }

                // The disposable is ignored, so the task cannot be cancelled through this bridge.
                override fun onSubscribe(disposable: IDisposable) {
                }
            })
        }
    }

    /**
     * Looked up under "helper/pay". If the finder returns null, the !! throws
     * NullPointerException, and the lookup is tried again on the next call.
     */
    private fun getPayHelper(): IPayHelper {
        if (payHelper == null) {
            payHelper = ServiceFinderProxy.findService("helper/pay", IPayHelper::class.java)
        }
        return payHelper!!
    }


    /**
     * Same lazy lookup as getPayHelper, but located by interface type only.
     */
    private fun getAndroidService(): IAndroidService {
        if (mAndroidService == null) {
            mAndroidService =
                ServiceFinderProxy.findService(IAndroidService::class.java)
        }
        return mAndroidService!!
    }


}
