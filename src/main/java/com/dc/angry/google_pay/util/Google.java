/*
 * Implements the Google billing interface by delegating to an IabHelper created in initHelper.
 * initHelper must run before any other method, because every method uses the helper. Inventory
 * queries and purchase flows first cancel any pending async helper task so that the new request
 * can start. Inventory results reach the listener as a lookup from product id to purchase rather
 * than as the Inventory itself.
 */
package com.dc.angry.google_pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.google_pay.IGoogle;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;

/**
 * google支付工具类
 */
@ServiceProvider(IGoogle.class)
public class Google implements IGoogle {
    private IabHelper helper;
    
    @Override
    public void initHelper(Context context, String publicKey) {
        helper = new IabHelper(context, publicKey);
    }

    @Override
    public void queryInventory(boolean moreSkus, Action2<IabResult, Func1<Purchase, String>> listener) {
        Agl.d("查询个人购买库存");
        if (helper.asyncInProgress) {
            helper.cancelPendingTask();
            Agl.e("已取消未完成的后台任务");
        }
        // Switches to the static forwarder so that the listener never sees the Inventory type.
        helper.queryInventoryAsync(moreSkus, (result, inventory) -> Google.forwardInventory(listener, result, inventory));
    }
    
    private static void forwardInventory(Action2<IabResult, Func1<Purchase, String>> listener, IabResult result, Inventory inventory) {
        // When the inventory is null, the listener gets a null lookup and must check it before
        // use. Otherwise the method reference is bound to this inventory.
        listener.call(result, inventory != null ? inventory::getPurchase : null);
    }
    
    @Override
    public ArrayList<String> querySkus(ArrayList<String> skuList) {
        Agl.d("查询商品信息");
        return helper.querySkuDetails(skuList);
    }
    
    @Override
    public void consumePurchase(Purchase purchase, Action2<Purchase, IabResult> onConsumeFinishedListener) {
        Agl.d("消耗订单");
        // The method reference adapts Action2 to the helper's callback, keeping the order
        // Purchase, then result.
        helper.consumeAsync(purchase, onConsumeFinishedListener::call);
    }
    
    @Override
    public boolean isSetupDone() {
        return helper.isSetupDone();
    }
    
    @Override
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        helper.startSetup(listener);
        
    }
    
    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        Agl.d("开始购买");
        // Unlike queryInventory, this cancellation is logged at debug level, not error.
        if (helper.asyncInProgress) {
            helper.cancelPendingTask();
            Agl.d("已取消未完成的后台任务");
        }
        helper.launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
        
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }
    
}
