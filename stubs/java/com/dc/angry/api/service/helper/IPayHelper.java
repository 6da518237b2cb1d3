package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.task.ITask;

/**
 * Stand-in for the host SDK's client of the game's pay server. The product manager is the
 * module's own, so it is passed as an Object.
 */
public interface IPayHelper {
    ITask<String> createOrder(String channel, IPayService.NativeProductInfo product, IPayService.Role role, JSONObject payload, String payType, Object productManager);

    ITask<String> checkConsumeTypeOrder(String channel, String orderId, String sku, String signature, String purchaseJson, String developerPayload, boolean consume, String path, Object productManager);

    ITask<String> checkOldSDKOrder(String signature, String purchaseJson, String cpOrderId);

    Throwable convertErrorForCreateOrder(Throwable e);

    Throwable convertErrorForCheckOrder(Throwable e);
}
