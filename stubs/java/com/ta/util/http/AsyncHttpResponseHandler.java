// Stand-in for ThinkAndroid's response handler: not the real ThinkAndroid.
package com.ta.util.http;

public class AsyncHttpResponseHandler {
	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}
}
