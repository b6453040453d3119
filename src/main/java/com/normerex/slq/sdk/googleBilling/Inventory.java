/*
 * Holds the results of one inventory query in two sku-keyed maps that keep insertion order.
 * getPurchase gives null for a sku the query did not find. The list and array getters build new
 * collections, so changing them leaves the maps as they are.
 */
package com.normerex.slq.sdk.googleBilling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and the product details a query found, by sku. */
public class Inventory {
	Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public SkuDetails[] getAllSkuDetails() {
		return mSkuDetails.values().toArray(new SkuDetails[0]);
	}
}
