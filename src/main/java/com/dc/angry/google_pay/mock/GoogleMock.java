/*
 * Implements the Google billing interface by replaying canned answers from a JSON settings object
 * instead of contacting a billing service. init must run before any query method, because each
 * method reads one named section of settings ("isSetupDone", "setup", "startPay", "queryAsync",
 * "consumeAsync") and a null settings object throws. Every listener is called synchronously on the
 * caller's thread, before the method returns. initHelper, querySkus and handleActivityResult only
 * return fixed values.
 */
package com.dc.angry.google_pay.mock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.google_pay.IGoogle;
import com.dc.angry.google_pay.util.IabHelper;
import com.dc.angry.google_pay.util.IabResult;
import com.dc.angry.google_pay.util.Purchase;

import java.util.ArrayList;

@ServiceProvider(value = IGoogle.class, extra = "-1", initialType = InitialType.CLOSE)
public class GoogleMock implements IGoogle {
    /**
     * Holds the canned responses. It is null until init is called.
     */
    private JSONObject settings;

    @Override
    public void initHelper(Context context, String publicKey) {

    }

    public void init(JSONObject settings) {
        this.settings = settings;
    }

    /**
     * Returns the configured purchase only for its own sku, else null.
     */
    private static Purchase selectPurchase(Purchase purchase, String productId) {
        // The match is an exact, case-sensitive equals. For example, sku "coin" with productId
        // "coin" returns the purchase, and "Coin" returns null.
        return purchase.getSku().equals(productId) ? purchase : null;
    }

    @Override
    public ArrayList<String> querySkus(ArrayList<String> skuList) {
        // Returns null rather than an empty list, so callers must check the result.
        return null;
    }

    @Override
    public boolean isSetupDone() {
        // With {"isSetupDone":{"status":true}} this returns true. A missing status unboxes null
        // and throws.
        JSONObject jo = settings.getJSONObject("isSetupDone");
        return jo.getBoolean("status");
    }

    @Override
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        JSONObject jo = settings.getJSONObject("setup");
        // fastjson's getIntValue yields 0 when "code" is absent, so a section with only a message
        // still produces a result.
        listener.onIabSetupFinished(new IabResult(jo.getIntValue("code"), jo.getString("msg")));
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        // The activity, sku, request code and extra data are ignored, so every sku gets the same
        // configured purchase.
        JSONObject jo = settings.getJSONObject("startPay");
        JSONObject jp = jo.getJSONObject("purchase");
        JSONObject jr = jo.getJSONObject("result");

        try {
            // If building the Purchase throws, the trace is printed and the listener is never
            // called, so the caller waits forever.
            Purchase purchase = new Purchase(jp.getString("type"), jp.getString("info"), jp.getString("sign"));
            listener.onIabPurchaseFinished(new IabResult(jr.getIntValue("code"), jr.getString("msg")), purchase);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always claims the result as handled, because no real purchase activity is involved.
        return true;
    }

    @Override
    public void queryInventory(boolean moreSkus, Action2<IabResult, Func1<Purchase, String>> listener) {
        JSONObject qAsync = settings.getJSONObject("queryAsync");
        JSONObject jp = qAsync.getJSONObject("purchase");
        JSONObject jr = qAsync.getJSONObject("result");
        try {
            Purchase p = new Purchase(jp.getString("type"), jp.getString("info"), jp.getString("sign"));
            // The lookup function returns the purchase for its own product id only.
            listener.call(new IabResult(jr.getIntValue("code"), jr.getString("msg")), p0 -> selectPurchase(p, p0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void consumePurchase(Purchase purchase, Action2<Purchase, IabResult> listener) {
        JSONObject cAsync = settings.getJSONObject("consumeAsync");
        JSONObject jp = cAsync.getJSONObject("purchase");
        JSONObject jr = cAsync.getJSONObject("result");
        try {
            // The purchase passed in is ignored, and the listener receives the one configured
            // under "consumeAsync".
            listener.call(new Purchase(jp.getString("type"), jp.getString("info"), jp.getString("sign")), new IabResult(jr.getIntValue("code"), jr.getString("msg")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
