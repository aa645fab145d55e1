/*
 * Keeps one purchase per SKU: a later purchase with the same SKU replaces the earlier one, and an
 * absent SKU gives null.
 */
package com.dorratec.sniperTerrorist3d;

import java.util.HashMap;
import java.util.Map;

// The purchases owned, by SKU. Sent to Unity as JSON.
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
