package com.normerex.slq.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.util.TALogger;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

/**
 * Hosts the payment page in a WebView. The page reports its outcome through the "java" bridge.
 * Every outcome closes this screen and then calls the static listener.
 */
public class WebOfMolActivity extends Activity {

	private String accessToken, payUrl, tradeNo, orderMoney, orderNo,username;
	private CustomProgressDialog progressDialog;
	private WebView webView;
	private static NGListener mListener;
	private String payParams;
	private String notifyURL;

	private static final String TAG = "WebOfMolActivity";

	public WebOfMolActivity() {

	}

	/**
	 * Static, so the last listener set serves every instance. It must be set before the page can
	 * call back, because every outcome calls it without a null check.
	 */
	public static void setListener(NGListener listener) {
		WebOfMolActivity.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vxinyou_web_of_mol);
		webView = (WebView) findViewById(R.id.vxinyou_wv_mol);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		// The page calls java.onCallBack(state, errorCode, msg). On API 17 and later only methods
		// marked @JavascriptInterface are reachable from script.
		webView.addJavascriptInterface(new CallBack(), "java");

		webSettings.setDefaultTextEncodingName("utf-8");
		Intent intent = getIntent();
		payUrl = intent.getStringExtra("payUrl");
		tradeNo = intent.getStringExtra("tradeNo");
		orderNo = intent.getStringExtra("orderNo");
		orderMoney = intent.getStringExtra("orderMoney");
		notifyURL = intent.getStringExtra("notifyUrl");
		progressDialog = new CustomProgressDialog(this);
		// Not cancelable and dismissed only in onPageFinished, so the user waits until the first
		// page finishes loading.
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setMessage("loading...");

		webView.loadUrl(payUrl);
		webView.setWebViewClient(client);

	}

	private WebViewClient client = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			System.out.println("WebOfMolActivity wap pay url :" + url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			progressDialog.dismiss();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	};

	final class CallBack {

		@JavascriptInterface
		public void onCallBack(final int state, final int errorCode,
				final String msg) {

			// Bridge calls arrive off the main thread. mHandler was created with the activity on
			// the main thread, so dialogs and finish() run there.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// State 1 is only a claim from the page and is confirmed with the server.
					// State 0 fails at once, and any other state is ignored.
					if (state == 1) {

						AsyncHttpClient client = new AsyncHttpClient();
						// TreeMap keeps the keys sorted, so getSignParams always sees them in the
						// same order.
						Map<String, String> params = new TreeMap<String, String>();
						params.put("version", BaseConfig.VERSION);
						params.put("app_id", BaseConfig.APP_ID);
						params.put("trade_no", tradeNo);
						params.put("token", "");
						final CustomProgressDialog pDialog = new CustomProgressDialog(
								WebOfMolActivity.this);
						pDialog.setCancelable(false);
						pDialog.show();
						pDialog.setMessage("Order inquiry...");
						AppUtil.getSignParams(params);
						client.post("https://api.payments.example/pay/api/pay_status",
								new RequestParams(params),
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String content) {
										pDialog.dismiss();
										JSONObject obj;

										try {
											obj = new JSONObject(content);
											boolean success = obj
													.optBoolean("success");
											String message = obj
													.optString("message");
											int error_code = obj
													.optInt("error_code");
											int pay_status = obj
													.optInt("pay_status");
											// pay_status 1 gives onSuccess/8022, 0 gives
											// onProcess/9000, 2 gives onFail/8021 and 3 gives
											// onFail/9001. Any other value calls no listener and
											// leaves this screen open.
											if (success) {
												JSONObject resJson = new JSONObject();
												resJson.put("orderMoney",
														orderMoney);
												resJson.put("orderNo", orderNo);
												resJson.put("tradeNo", tradeNo);
												if (pay_status == 1) {

													resJson.put("state", true);
													resJson.put("errorNum",
															8022);
													resJson.put("msg", "支付成功");
													// The screens are closed before the listener is
													// told, so the caller never gets a result while this
													// page is still showing.
													WebOfMolActivity.this
															.finish();
													AppUtil.clearActivity();
													mListener.onSuccess(resJson
															.toString());
												} else if (pay_status == 0) {

													resJson.put("state", true);
													resJson.put("errorNum",
															9000);
													resJson.put("msg", "支付处理中");
													WebOfMolActivity.this
															.finish();
													AppUtil.clearActivity();
													mListener.onProcess(resJson
															.toString());

												} else if (pay_status == 2) {
													resJson.put("state", false);
													resJson.put("errorNum",
															8021);
													resJson.put("msg", "支付失败");
													WebOfMolActivity.this
															.finish();
													AppUtil.clearActivity();
													mListener.onFail(resJson
															.toString());

												} else if (pay_status == 3) {

													resJson.put("state", false);
													resJson.put("errorNum",
															9001);
													resJson.put("msg", "支付超时");
													WebOfMolActivity.this
															.finish();
													AppUtil.clearActivity();
													mListener.onFail(resJson
															.toString());
												}

											} else {

												JSONObject resJson = new JSONObject();
												resJson.put("orderMoney",
														orderMoney);
												resJson.put("orderNo", orderNo);
												resJson.put("tradeNo", tradeNo);
												resJson.put("state", false);
												resJson.put("errorNum", 8021);
												resJson.put("msg", "支付失败");
												WebOfMolActivity.this.finish();
												AppUtil.clearActivity();
												mListener.onFail(resJson
														.toString());

											}

										} catch (JSONException e) {
											// An unparsable response is only logged: no listener
											// call, and the screen stays open.
											e.printStackTrace();
										}

									}

									@Override
									public void onFailure(Throwable error,
											String content) {
										pDialog.dismiss();
										// On a network failure only a dialog is shown. The screen
										// stays open, so the user leaves with back, which reports
										// onDismiss.
										onError(error, content);
									}

								});

					} else if (state == 0) {

						try {
							JSONObject resJson = new JSONObject();
							resJson.put("state", false);
							resJson.put("errorNum", 8021);
							resJson.put("msg", "支付失败");
							resJson.put("orderMoney", orderMoney);
							resJson.put("orderNo", orderNo);
							resJson.put("tradeNo", tradeNo);
							WebOfMolActivity.this.finish();
							AppUtil.clearActivity();
							mListener.onFail(resJson.toString());

						} catch (JSONException e) {

							e.printStackTrace();
						}

					}
				}
			});

		}
	}

	private Handler mHandler = new Handler();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never navigates WebView history. It always asks first, and confirming reports
		// onDismiss instead of a payment result.
		boolean keyState = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WebOfMolActivity.this);
			builder.setCancelable(false);
			builder.setTitle("Tips");
			builder.setMessage("Payment didn't complete.Are you sure exit?");
			builder.setPositiveButton("Sure",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							WebOfMolActivity.this.finish();
							AppUtil.clearActivity();
							mListener.onDismiss();

						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			keyState = super.onKeyDown(keyCode, event);
		}
		return keyState;
	}

	private void onError(Throwable error, String content) {

		error.printStackTrace();
		if (!TextUtils.isEmpty(content)) {
			TALogger.w(TAG, content);
		}
		if (error instanceof UnknownHostException) {
			AppUtil.showDialog(this,
					AppUtil.getString(this, R.string.msg_net_error));
		} else if (error instanceof SocketTimeoutException) {
			AppUtil.showDialog(
					this,
					AppUtil.getString(this, R.string.msg_net_sockettimeout));
		} else if (error instanceof SocketException) {
			AppUtil.showDialog(this,
					AppUtil.getString(this, R.string.msg_net_error));
		} else {
			AppUtil.showDialog(this,
					AppUtil.getString(this, R.string.msg_net_error));
		}
	}

}
