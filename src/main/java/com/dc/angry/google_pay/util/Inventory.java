package com.dc.angry.google_pay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases that an inventory query found, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Purchases are keyed by sku, so a later purchase of the same sku replaces the earlier
        // one.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
