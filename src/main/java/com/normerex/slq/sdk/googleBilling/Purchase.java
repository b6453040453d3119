package com.normerex.slq.sdk.googleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as Play reports it: its data (JSON) and the signature of that data. */
public class Purchase {
	String mSku, mToken, mOriginalJson, mSignature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
