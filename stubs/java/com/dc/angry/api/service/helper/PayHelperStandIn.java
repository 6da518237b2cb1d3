package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's pay server, which is not rebuilt. It makes order ids from a counter and
 * refuses every purchase as unpaid, unless a test's own call accepts them. It keeps the checks it
 * was asked for, as "sync:orderId" and "old:cpOrderId".
 */
@ServiceProvider(value = IPayHelper.class, extra = "helper/pay")
public class PayHelperStandIn implements IPayHelper {
    private final AtomicInteger orders = new AtomicInteger();
    private boolean accept;
    public final List<String> checked = new CopyOnWriteArrayList<>();

    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    @Override
    public ITask<String> createOrder(String channel, IPayService.NativeProductInfo product, IPayService.Role role, JSONObject payload, String payType, Object productManager) {
        return awaiter -> awaiter.onSuccess("order-" + orders.incrementAndGet());
    }

    @Override
    public ITask<String> checkConsumeTypeOrder(String channel, String orderId, String sku, String signature, String purchaseJson, String developerPayload, boolean consume, String path, Object productManager) {
        return check("sync:", orderId);
    }

    @Override
    public ITask<String> checkOldSDKOrder(String signature, String purchaseJson, String cpOrderId) {
        return check("old:", cpOrderId);
    }

    private ITask<String> check(String kind, String orderId) {
        return awaiter -> {
            checked.add(kind + orderId);
            if (accept) {
                awaiter.onSuccess(orderId);
            } else {
                awaiter.onError(new IllegalStateException("purchase of order " + orderId + " is unpaid"));
            }
        };
    }

    @Override
    public Throwable convertErrorForCreateOrder(Throwable e) {
        return e;
    }

    @Override
    public Throwable convertErrorForCheckOrder(Throwable e) {
        return e;
    }
}
