package com.normerex.slq.sdk.googleBilling;

public class IabResult {
	public int getResponse() {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getMessage() {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean isSuccess() {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean isFailure() {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getJson() {
		throw new UnsupportedOperationException("issue 6");
	}

	public int getError_code() {
		throw new UnsupportedOperationException("issue 6");
	}
}
