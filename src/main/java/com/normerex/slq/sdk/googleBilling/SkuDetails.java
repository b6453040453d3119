package com.normerex.slq.sdk.googleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as Play lists them (JSON). */
public class SkuDetails {
	String mSku, mJson;

	public SkuDetails(String json) throws JSONException {
		mSku = new JSONObject(json).optString("productId");
		mJson = json;
	}
}
