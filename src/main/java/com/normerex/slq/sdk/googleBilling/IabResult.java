package com.normerex.slq.sdk.googleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/** The outcome of a billing call: Play's response code (0 is success) or IabHelper's own negative code, and a message. */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/** {"error_code", "message"} of this result. */
	public String getJson() {
		try {
			return new JSONObject().put("error_code", mResponse).put("message", mMessage).toString();
		} catch (JSONException e) {
			return mMessage;
		}
	}

	public int getError_code() {
		return mResponse;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (" + mResponse + ")";
	}
}
