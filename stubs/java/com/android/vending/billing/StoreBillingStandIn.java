/*
 * Answers billing calls from a map of purchases that tests add, and ignores the API version and
 * package name on every call.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the store's billing service, which is not rebuilt. It answers unpaid: it holds no
 * purchase unless a test's own call adds one, and its purchase screen is closed by the user unpaid.
 */
public class StoreBillingStandIn extends IInAppBillingService.Stub {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private final Context context;
    /** Held purchases by token: {purchase data, signature}. */
    private final Map<String, String[]> held = new ConcurrentHashMap<>();

    public StoreBillingStandIn(Context context) {
        this.context = context;
    }

    public void addPurchase(String purchaseData, String signature) {
        held.put(JSON.parseObject(purchaseData).getString("purchaseToken"), new String[]{purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each detail carries only productId and type, without the price and title the store
            // returns.
            details.add(JSON.toJSONString(Map.of("productId", sku, "type", type)));
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (String[] purchase : held.values()) {
            if (sku.equals(JSON.parseObject(purchase[0]).getString("productId"))) {
                return answer(ITEM_ALREADY_OWNED);
            }
        }
        Bundle answer = answer(OK);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        // Every held purchase is listed whatever the type, and no INAPP_PURCHASE_ITEM_LIST is
        // added as the store gives.
        for (String[] purchase : held.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return held.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
