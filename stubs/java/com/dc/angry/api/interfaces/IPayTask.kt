package com.dc.angry.api.interfaces

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.base.task.ITask

/**
 * Stand-in for the host SDK's contract of a store payment module over purchases of type T.
 */
interface IPayTask<T> {
    suspend fun queryUnconsumedOrder(payId: String?): T?

    fun autoConsumeOrders()

    suspend fun consumeOrder(purchase: T)

    fun doPay(productInfo: IPayService.NativeProductInfo, roleInfo: IPayService.Role, payload: JSONObject): ITask<String>

    fun checkUnconsumedOrder(payId: String): ITask<Boolean>

    fun consumeOrder(info: IPayService.NativeProductInfo): ITask<String>
}
