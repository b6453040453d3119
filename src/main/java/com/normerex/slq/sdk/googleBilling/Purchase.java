package com.normerex.slq.sdk.googleBilling;

public class Purchase {
	public String getOriginalJson() {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getSignature() {
		throw new UnsupportedOperationException("issue 6");
	}
}
