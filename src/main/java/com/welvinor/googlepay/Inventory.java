/*
 * A map of owned purchases that IabHelper fills directly, through package access, while querying.
 */
package com.welvinor.googlepay;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    /**
     * Holds one purchase per SKU; a later put replaces the earlier one.
     */
    final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** The owned purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
