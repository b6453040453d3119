/*
 * Posts the order fields from the intent extras as a form, then shows the returned HTML in a
 * WebView built in code. PAGE is used as the base URL, so the page's relative links resolve
 * against it. The result code tells the caller how the screen ended.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

/**
 * Shows Coda's payment page for the order PayActivityChannel gives. Leaving the page answers 66
 * (the order is then queried); a page that could not be had answers 55.
 */
public class CodapayActivity extends Activity {
	static final String PAGE = "https://api.payments.example/coda/pay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		setContentView(webView);
		Intent it = getIntent();
		RequestParams params = new RequestParams();
		params.put("key", it.getStringExtra("codaKey"));
		params.put("tradeNo", it.getStringExtra("tradeNo"));
		// A short extra missing from the intent defaults to 0 and is sent as "0".
		params.put("countryCode", String.valueOf(it.getShortExtra("countryCode", (short) 0)));
		params.put("currencyCode", String.valueOf(it.getShortExtra("currencyCode", (short) 0)));
		params.put("orderName", it.getStringExtra("orderName"));
		params.put("orderMoney", it.getStringExtra("orderMoney"));
		params.put("orderNo", it.getStringExtra("orderNo"));
		new AsyncHttpClient().post(PAGE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The body is loaded as it came; only a failed request closes the screen.
				webView.loadDataWithBaseURL(PAGE, content, "text/html", "utf-8", null);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The caller sees 55 in onActivityResult; setResult has to come before finish to
				// take effect.
				setResult(55);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling, so the caller gets 66 instead of a plain cancel.
		setResult(66);
		finish();
	}
}
