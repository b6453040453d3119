package com.normerex.slq.sdk.googleBilling;

import java.util.List;

public class Inventory {
	public Purchase getPurchase(String sku) {
		throw new UnsupportedOperationException("issue 6");
	}

	public List<Purchase> getAllPurchases() {
		throw new UnsupportedOperationException("issue 6");
	}

	public SkuDetails[] getAllSkuDetails() {
		throw new UnsupportedOperationException("issue 6");
	}
}
