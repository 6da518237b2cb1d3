package com.dc.angry.google_pay.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A purchase as the store gives it: its JSON, read with fastjson, and the store's signature of it.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mInfo;

    /**
     * Throws fastjson's JSONException when the purchase info is not JSON.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // The JSON is parsed once, here. itemType is not kept.
        mInfo = JSON.parseObject(jsonPurchaseInfo);
    }

    public String getSku() {
        // This answers null when the JSON has no productId.
        return mInfo.getString("productId");
    }

    public int getPurchaseState() {
        // fastjson's getIntValue answers 0 when purchaseState is missing.
        return mInfo.getIntValue("purchaseState");
    }

    public String getDeveloperPayload() {
        return mInfo.getString("developerPayload");
    }

    public String getToken() {
        return mInfo.getString("purchaseToken");
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Signature checks need this exact string, not mInfo written back out.
     */
    public String getOriginalJson() {
        return mOriginalJson;
    }
}
