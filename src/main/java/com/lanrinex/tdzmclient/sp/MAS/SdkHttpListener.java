/*
 * Callbacks for SdkHttpTask: the response body, or notice of cancellation.
 */
package com.lanrinex.tdzmclient.sp.MAS;

public interface SdkHttpListener {
	public void onResponse(String response);

	public void onCancelled();
}
