/*
 * Wraps each account and payment endpoint of a remote SDK service as a method that shows a
 * progress dialog, builds a TreeMap of request fields, signs it with AppUtil.getSignParams and
 * posts it asynchronously through one shared AsyncHttpClient. Responses arrive on anonymous
 * AsyncHttpResponseHandler callbacks that hide the dialog and then either pass the raw body to an
 * OnActionListener or parse its success, message and error_code fields. Login, register and
 * password change save the returned access token and DES-encrypted credentials to
 * TAPreferenceConfig before notifying the NGListener given to the constructor. Network failures of
 * every call except submitAbnormalOrder and googleNotify go to onError, which picks a dialog
 * message by exception type.
 */
package com.normerex.slq.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.DES;
import com.normerex.slq.sdk.utils.MD5;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;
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
 * 用于网络接口的写入的方法
 */
@SuppressWarnings("deprecation")
class HttpActionFactory {
	/**
	 * One client instance is reused for every request this object posts.
	 */
	private AsyncHttpClient http;
	/**
	 * Shared by every call, so when requests overlap the first response to arrive hides the dialog
	 * for all of them.
	 */
	protected CustomProgressDialog cpd; // 显示加载
	private Context mContext; // 上下文
	private NGListener listener; // 接口回调
	/**
	 * Read only by initCharge, which takes the ROLE_LEVEL extra from it.
	 */
	private Intent intent;
	String net_error = "";
	static final String TAG = "HttpActionFactory";

	/**
	 * The progress dialog is built from this context, so the context must be one that can host a
	 * dialog.
	 */
	public HttpActionFactory(Context context, NGListener listener, Intent intent) {
		this.mContext = context;
		this.http = new AsyncHttpClient();
		this.cpd = new CustomProgressDialog(context); // 加载对话框
		this.listener = listener;
		this.intent = intent;
		this.net_error = AppUtil.getString(context, R.string.msg_net_error);
	}

	/**
	 * 用户登录
	 * 
	 * @param user
	 * @param pass
	 */
	public void login(final String user, final String pass) {
		// A TreeMap keeps its keys sorted, so the fields reach AppUtil.getSignParams in
		// alphabetical order whatever order they are put in.
		Map<String, String> params = new TreeMap<String, String>();

		// Fails before any dialog is shown or request is sent when no NGListener was supplied.
		if (listener == null) {
			throw new RuntimeException("请实现NGListener中的onGetToken方法");
		}

		loading(AppUtil.getString(mContext,
				R.string.msg_loading_login_label));

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("username", user); // 用户名
		// Only the MD5 digest of the password is posted; the plain text stays in the callback,
		// which encrypts it for local storage on success.
		params.put("password", MD5.MD5(pass)); // 用户密码
		params.put("token", "");
		params.put("partner_mark", BaseConfig.PARTNER_MARK);
		params.put("channel_mark", BaseConfig.CHANNEL_MARK);

		// Runs after every field is in the map and before the map is wrapped in RequestParams, so
		// anything it adds to params is posted with the request.
		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/user/api/login", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// The dialog is hidden before parsing, so it also goes away when the body
						// is not valid JSON.
						hideLoading();
						try {
							JSONObject obj = new JSONObject(content);
							// For a missing key, optBoolean, optString and optInt return false, an
							// empty string and 0, so a body without success takes the error branch
							// with error code 0.
							boolean success = obj.optBoolean("success");
							String access_token = obj
									.optString("access_token");
							String msg = obj.optString("message");
							int error_code = obj.optInt("error_code");

							if (success) {
								// Code 1000 marks a login success in the JSON handed to the
								// listener; register uses 2000 and modifyPass 3000.
								String jsonRes = AppUtil.getJsonResult(
										true,
										1000,
										AppUtil.getString(mContext,
												R.string.msg_login_ok),
										access_token, "", "");

								// Saves the new session: the access token from the response, with
								// open_id and platform cleared to empty strings.
								TAIConfig config = TAPreferenceConfig
										.getPreferenceConfig(getContext());
								config.loadConfig();
								config.setString("access_token", access_token);
								config.setString("open_id", "");
								config.setString("platform", "");

								// Credentials are encrypted with DES keyed by
								// BaseConfig.APP_CLIENT_SECRET; if encryption throws, the trace is
								// printed and the flow still reaches the listener, so the token
								// stays saved even when the credentials are not.
								try {
									config.setString(
											"password",
											(new DES(
													BaseConfig.APP_CLIENT_SECRET))
													.encrypt(pass));
									config.setString(
											"username",
											(new DES(
													BaseConfig.APP_CLIENT_SECRET))
													.encrypt(user));
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (listener != null) {
									listener.onSuccess(jsonRes.toString());
									AppUtil.clearDialog();
								}
							} else {
								// A server-side failure is shown as a dialog with the server's
								// message and error code, and the listener is not called.
								AppUtil.showDialog(getContext(), msg,
										error_code);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtil.showDialog(
									getContext(),
									AppUtil.getString(getContext(),
											R.string.msg_json_error));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Transport or HTTP failure: the error dialog is shown first and the
						// progress dialog is then dismissed; the NGListener gets no callback.
						onError(error, content);
						hideLoading();
					}
				});
	}

	/**
	 * 用户注册接口
	 * 
	 * @param user
	 *            用户名
	 * @param pass
	 *            密码
	 */
	public void register(final String user, final String pass) {

		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}

		loading(AppUtil
				.getString(mContext, R.string.msg_loading_register_label));

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("username", user); // 用户名
		params.put("password", MD5.MD5(pass)); // 用户密码
		params.put("mobile", BaseConfig.PHONE);
		params.put("token", "");
		// uuid carries the device MAC address as returned by AppUtil.
		params.put("uuid", AppUtil.getMacAddress(mContext));
		params.put("partner_mark", BaseConfig.PARTNER_MARK);
		params.put("channel_mark", BaseConfig.CHANNEL_MARK);

		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/user/api/reg", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						hideLoading();
						try {
							JSONObject obj = new JSONObject(content);
							boolean success = obj.optBoolean("success");
							String access_token = obj
									.optString("access_token");
							String msg = obj.optString("message");
							int error_code = obj.optInt("error_code");

							if (success) {
								TAIConfig config = TAPreferenceConfig
										.getPreferenceConfig(getContext());
								config.loadConfig();
								config.setString("access_token", access_token);
								config.setString("open_id", "");
								config.setString("platform", "");

								try {
									config.setString(
											"password",
											(new DES(
													BaseConfig.APP_CLIENT_SECRET))
													.encrypt(pass));
									config.setString(
											"username",
											(new DES(
													BaseConfig.APP_CLIENT_SECRET))
													.encrypt(user));
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (listener != null) {
									String jsonRes = AppUtil.getJsonResult(
											true,
											2000,
											AppUtil.getString(mContext,
													R.string.msg_register_ok),
											access_token, "", "");
									// Here AppUtil.clearDialog runs before onSuccess, whereas
									// login and modifyPass call it after.
									AppUtil.clearDialog();
									listener.onSuccess(jsonRes);
								}
							} else {
								AppUtil.showDialog(getContext(), msg,
										error_code);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtil.showDialog(
									getContext(),
									AppUtil.getString(getContext(),
											R.string.msg_json_error));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						hideLoading();
						onError(error, content);
					}
				});
	}

	/**
	 * 找回密码接口
	 * 
	 * @param user
	 *            用户名
	 */

	public void findPass(final String user, final OnActionListener listenner) {

		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}

		loading(AppUtil.getString(mContext,
				R.string.msg_loading_findpass_label));

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("username", user); // 用户名
		params.put("token", "");

		AppUtil.getSignParams(params);

		// Only a successful reply reaches listenner; every failure is reported only through
		// dialogs.
		http.post("https://api.sdk-service.example/user/api/email_change_password", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						TALogger.i(TAG, content);
						hideLoading();
						try {
							JSONObject obj = new JSONObject(content);
							boolean success = obj.optBoolean("success");
							String msg = obj.optString("message");
							int error_code = obj.optInt("error_code");

							if (success) {
								// The raw response body is passed on as is rather than a result
								// built by AppUtil.getJsonResult.
								listenner.onSuccess(content);
							} else {
								AppUtil.showDialog(getContext(), msg,
										error_code);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtil.showDialog(
									getContext(),
									AppUtil.getString(getContext(),
											R.string.msg_json_error));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						onError(error, content);
						hideLoading();
					}
				});
	}

	/**
	 * 修改密码接口
	 * 
	 * @param access_token
	 * @param olepass
	 *            原始密码
	 * @param newpass
	 *            新密码
	 */
	public void modifyPass(String access_token, final String olepass,
			final String newpass) {
		Map<String, String> params = new TreeMap<String, String>();

		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}

		loading(AppUtil.getString(mContext, R.string.msg_loading_handle_label));

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		// The caller supplies the current token; on success the saved token is replaced by the one
		// in the response.
		params.put("access_token", access_token);
		params.put("old_password", MD5.MD5(olepass));
		params.put("new_password", MD5.MD5(newpass));
		params.put("token", "");

		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/user/api/change_password", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						hideLoading();
						try {
							JSONObject obj = new JSONObject(content);
							boolean success = obj.optBoolean("success");
							String access_token = obj
									.optString("access_token");
							String msg = obj.optString("message");
							int error_code = obj.optInt("error_code");

							if (success) {
								TAIConfig config = TAPreferenceConfig
										.getPreferenceConfig(getContext());
								config.loadConfig();
								config.setString("access_token", access_token);
								config.setString("open_id", "");
								config.setString("platform", "");

								// Only the password is stored again; the username saved by login
								// or register is kept.
								try {
									config.setString(
											"password",
											(new DES(
													BaseConfig.APP_CLIENT_SECRET))
													.encrypt(newpass));
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (listener != null) {
									String json = AppUtil.getJsonResult(
											true,
											3000,
											AppUtil.getString(mContext,
													R.string.msg_modify_pass_ok),
											access_token, "", "");
									listener.onSuccess(json);
									AppUtil.clearDialog();
								}
							} else {
								AppUtil.showDialog(getContext(), msg,
										error_code);
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppUtil.showDialog(
									getContext(),
									AppUtil.getString(getContext(),
											R.string.msg_json_error));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						hideLoading();
						onError(error, content);
					}
				});
	}

	/**
	 * 初始化支付
	 */
	public void initCharge(final OnActionListener action) {
		final String packageName = mContext.getPackageName();
		// getStringExtra returns null when ROLE_LEVEL is absent, and that null is then put as
		// role_level.
		final String role_level = intent.getStringExtra("ROLE_LEVEL");
		// Shows the dialog with an empty message.
		loading();

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("package_name", packageName);
		params.put("token", "");
		params.put("partner_mark", BaseConfig.PARTNER_MARK);
		params.put("channel_mark", BaseConfig.CHANNEL_MARK);
		params.put("role_level", role_level);

		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/pay/api/sdk_config", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					// The body is passed on without parsing; the action decides what the
					// sdk_config reply means.
					@Override
					public void onSuccess(String content) {
						TALogger.d(TAG, content);
						hideLoading();
						action.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						onError(error, content);
						hideLoading();
					}
				});
	}

	/**
	 * 创建订单
	 */
	public void createOrder(String order_no, String order_name,
			String order_money, String notify_url, String pay_platform,
			String pay_mode, String access_token, String extend,
			final OnActionListener action) {

		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}

		loading(AppUtil.getString(mContext, R.string.msg_loading_order_label));

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("order_no", order_no);
		params.put("order_name", order_name);
		params.put("order_money", order_money);
		params.put("notify_url", notify_url);
		params.put("pay_platform", pay_platform);
		params.put("pay_mode", pay_mode);
		params.put("access_token", access_token);
		params.put("extend", extend);
		params.put("token", "");
		// pay_platform must be non-null or equals throws. A mol order is sent in NTD with the
		// configured country, a coda order takes its currency from PayConfig, and any other
		// platform sends no currency field.
		if (pay_platform.equals("mol")) {
			params.put("currency", "NTD");
			params.put("country", PayConfig.payMolCountry);
		} else if (pay_platform.equals("coda")) {
			params.put("currency", PayConfig.payCodaCurrency);
		}
		params.put("partner_mark", BaseConfig.PARTNER_MARK);
		params.put("channel_mark", BaseConfig.CHANNEL_MARK);

		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/pay/api/order", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						TALogger.d(TAG, content);
						hideLoading();
						action.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						onError(error, content);
						hideLoading();
					}
				});
	}

	/**
	 * 卡充
	 */
	public void cardCharge(String order_no, String order_name,
			String order_money, String notify_url, String card_type,
			String card_info, String access_token,
			final OnActionListener action) {
		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}

		loading("正在提交订单...");

		// Unlike the other calls, the fields go straight into RequestParams and the signature is
		// computed here instead of by AppUtil.getSignParams.
		RequestParams params = new RequestParams();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("order_no", order_no);
		params.put("order_name", order_name);
		params.put("order_money", order_money);
		params.put("notify_url", notify_url);
		params.put("card_type", card_type);
		params.put("card_info", card_info);
		params.put("access_token", access_token);
		params.put("token", "");

		// Fields appear in a fixed, non-alphabetic order, and version and order_name are left out;
		// argument 8 is the empty token and argument 9 the client secret, which goes into the
		// hashed string but is never posted. For app_id A and order_no 7, the hashed text starts
		// app_id=A&order_no=7&order_money=.
		String sign = "app_id=%1$s&order_no=%2$s&order_money=%3$s&notify_url=%4$s&card_type=%5$s&card_info=%6$s&access_token=%7$s&token=%8$s&app_client_secret=%9$s";

		params.put("sign", MD5.MD5(
				String.format(sign, BaseConfig.APP_ID, order_no, order_money,
						notify_url, card_type, card_info, access_token, "",
						BaseConfig.APP_CLIENT_SECRET)));

		// Posts to a different host from every other call in this class.
		http.post("https://pay.sdk-payment.example/api/card_order", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						TALogger.i("ActivityCardCharge", content);
						hideLoading();
						action.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						onError(error, content);
						hideLoading();
					}
				});
	}

	/**
	 * 查询支付情况
	 */
	public void payStatus(String trade_no, final OnActionListener onAction) {
		// Calls cpd directly instead of loading, so this path has no null check on the dialog.
		cpd.show();
		cpd.setMessage(AppUtil.getString(mContext,
				R.string.msg_loading_paystatue_label));

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("trade_no", trade_no);
		params.put("token", "");

		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/pay/api/pay_status", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						TALogger.d(TAG, content);
						cpd.dismiss();
						try {
							JSONObject obj = new JSONObject(content);
							boolean success = obj.optBoolean("success");
							String msg = obj.optString("message");
							int error_code = obj.optInt("error_code");
							// pay_status becomes the code of the result JSON, and pay_money is
							// included only on success.
							int errorNum = obj.optInt("pay_status");
							String json = "";

							if (success) {
								String money = obj.optString("pay_money");
								json = AppUtil.getJsonResult(success,
										errorNum, msg, money);
								onAction.onSuccess(json);
							} else {
								// On failure the user sees the server's message and
								// onAction.onFail also receives a result with an empty amount.
								AppUtil.showDialog(mContext, msg, error_code);
								json = AppUtil.getJsonResult(success,
										errorNum, msg, "");
								onAction.onFail(json);
							}
						} catch (Exception e) {
							// A parse error is only printed; neither onSuccess nor onFail runs, so
							// the caller gets no reply.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						cpd.dismiss();
						onError(error, content);
					}
				});
	}

	/**
	 * 提交异常订单
	 */
	public void submitAbnormalOrder(String order_no, String msg) {
		if (listener == null) {
			throw new RuntimeException(
					"Must implement the onToken method in NGListener");
		}
		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("order_no", order_no);
		params.put("message", msg);
		params.put("token", "");

		AppUtil.getSignParams(params);

		// No dialog is shown, and the response is only logged on success; a failure is silently
		// ignored.
		http.post("https://api.sdk-service.example/pay/api/abnormal_order", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						TALogger.d(TAG, content);
					}

					@Override
					public void onFailure(Throwable error, String content) {

					}
				});
	}

	/**
	 * google Notify
	 */
	public void googleNotify(String origleJson, String signature,
			final OnActionListener listener) {
		// The listener parameter shadows the NGListener field, and every outcome goes to this
		// parameter.
		loading(AppUtil.getString(mContext, R.string.msg_loading_handle_label));

		Map<String, String> params = new TreeMap<String, String>();

		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("data", origleJson);
		params.put("signature", signature);

		// Only version, app_id, data and signature are signed; no token field is added.
		AppUtil.getSignParams(params);

		http.post("https://api.sdk-service.example/pay/api/async_notify/platform/google/mode/app", new RequestParams(params),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						hideLoading();
						TALogger.i(TAG, content);
						listener.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Failures skip onError, so no network dialog appears; the listener's
						// onFail receives the raw failure body.
						hideLoading();
						error.printStackTrace();
						listener.onFail(content);
					}
				});
	}

	/**
	 * 获取上下文
	 */
	private Context getContext() {
		return this.mContext;
	}

	/**
	 * 显示加载界面
	 */
	private void loading(String mes) {
		// Shows the dialog before setting its message; does nothing when cpd is null.
		if (cpd != null) {
			cpd.show();
			cpd.setMessage(mes);
		}
	}

	private void loading() {
		loading("");
	}

	/**
	 * 取消显示对话框
	 */
	private void hideLoading() {
		// The isShowing check makes a second call after the dialog is already dismissed do
		// nothing.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
	}

	/**
	 * 处理服务器错误信息
	 */
	private void onError(Throwable error, String content) {
		// The stack trace is always printed, and a non-empty response body is logged as a warning.
		error.printStackTrace();

		if (!TextUtils.isEmpty(content)) {
			TALogger.w(TAG, content);
		}

		// Only a timeout gets its own message; an unknown host, any other socket error and every
		// other error show the generic network error text.
		if (error instanceof UnknownHostException) {
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_net_error));
		} else if (error instanceof SocketTimeoutException) {
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_net_sockettimeout));
		} else if (error instanceof SocketException) {
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_net_error));
		} else {
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_net_error));
		}
	}

	/**
	 * onSuccess is abstract while onFail defaults to nothing, so callers only need to override
	 * onFail for payStatus and googleNotify, the only calls that use it.
	 */
	public static abstract class OnActionListener {
		public void onFail(String json) {

		}

		public abstract void onSuccess(String json);
	}
}
