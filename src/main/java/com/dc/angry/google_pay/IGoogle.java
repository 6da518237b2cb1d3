package com.dc.angry.google_pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.google_pay.util.IabHelper;
import com.dc.angry.google_pay.util.IabResult;
import com.dc.angry.google_pay.util.Purchase;

import java.util.ArrayList;

/**
 * The store client that GooglePayTask runs over: Google, or GoogleMock with canned answers.
 */
public interface IGoogle {
    /**
     * GooglePay.start calls this before isSetupDone and startSetup. The key checks purchase
     * signatures.
     */
    void initHelper(Context context, String publicKey);

    /**
     * The listener gets the result and a lookup of the owned purchase by sku, null on failure.
     */
    void queryInventory(boolean moreSkus, Action2<IabResult, Func1<Purchase, String>> listener);

    /**
     * In GoogleTest this answers one store details JSON per sku, in the order asked.
     */
    ArrayList<String> querySkus(ArrayList<String> skuList);

    void consumePurchase(Purchase purchase, Action2<Purchase, IabResult> listener);

    boolean isSetupDone();

    void startSetup(IabHelper.OnIabSetupFinishedListener listener);

    /**
     * requestCode must be what handleActivityResult later receives, e.g. 9999. extraData goes to
     * the store with the purchase.
     */
    void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData);

    /**
     * This answers true only when the result belongs to the pending purchase.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
