// Stand-in (see IabHelper): what the store says is owned; nothing, unless a test adds a purchase itself.
package com.sytevel.cars.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    /** For tests only: makes the stand-in store own this purchase. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    /** For tests only: the stand-in store owns nothing again. */
    public static synchronized void clearOwnedPurchases() {
        owned.clear();
    }

    public synchronized Purchase getPurchase(String sku) {
        return owned.get(sku);
    }
}
