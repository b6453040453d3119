/*
 * A process-wide singleton that the host app drives for login, logout, account switching,
 * user-info lookup and payment entry. init stores the activity, creates the HTTP client and
 * progress dialog, writes the app identifiers into BaseConfig statics and loads the SKU list. It
 * must therefore run before showLogin, modify, exit and showCharge, which throw when no activity
 * is set. Login state is kept in the preference config keys access_token, open_id and platform:
 * showLogin reads them to either report success at once or open LoginDialog, and exit clears them.
 * Remote calls post a key-ordered parameter map, and network failures go to onError, which turns
 * the exception type into a message dialog.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.SimUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

/**
 * External SDK manager.
 */
public class NGSdkManager {
	static final String TAG = "NGSdkManager";
	/**
	 * Created lazily by getInstance without any locking, so the first call should come from a
	 * single thread.
	 */
	private static NGSdkManager sdk = null;
	/**
	 * The one Activity used by every dialog, request callback and popup. It is replaced by init or
	 * setContext.
	 */
	private Activity context;
	private AsyncHttpClient http;
	/**
	 * SKU ids read by initGoogleSku from the assets file. The vector is rebuilt on every call, so
	 * it never accumulates entries across repeated init calls.
	 */
	public Vector<String> vecSku;
	CustomProgressDialog cpd;
	/**
	 * Saved by showLogin so that changeUser and the popup button in showUser can re-run showLogin
	 * after a logout. Both stay null until showLogin has been called once.
	 */
	NGListener loginListener;
	Intent loginIntent;
	/**
	 * hanlderGoogleBillingResult forwards activity results to this only when it is non-null.
	 */
	GoogleBillingManager gm;
	
	private NGSdkManager() {

	}

	public static NGSdkManager getInstance() {
		if (sdk == null) {
			sdk = new NGSdkManager();
		}
		return sdk;
	}

	/**
	 * Order matters here: context must be assigned before the progress dialog is built and before
	 * initGoogleSku opens the assets.
	 */
	public void init(Activity context, String app_id, String app_client_secret, String partner_mark, String channel_mark) {
		http = new AsyncHttpClient();

		this.context = context;
		cpd = new CustomProgressDialog(context);
		BaseConfig.APP_ID = app_id;
		BaseConfig.APP_CLIENT_SECRET=app_client_secret;
		BaseConfig.CHANNEL_MARK = channel_mark;
		BaseConfig.PARTNER_MARK = partner_mark;
		BaseConfig.VERSION = AppUtil.getVersionName(context);
		initGoogleSku();
	}

	/**
	 * Reads the keys sku1 through sku6 and keeps only the non-empty values, in key order, so the
	 * vector holds zero to six entries. For example, if only sku1=a and sku3=c are set, the result
	 * is [a, c]. On an IOException the vector stays empty, because it is created before the file
	 * is opened.
	 */
	public void initGoogleSku(){
		try {
			vecSku = new Vector<String>();
			InputStream is = context.getResources().getAssets().open("sku.ini");
			Properties p = new Properties();
			p.load(is);
			is.close();
			for (int i = 1; i <= 6; i++) {
				String strSku = "sku" + i;
				String sku = p.getProperty(strSku, "");
				if(sku.length()>0){
					vecSku.add(sku);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts ShareSDK, calls removeAccount on every platform it lists, then stops the SDK. exit
	 * uses this so third-party sessions are dropped along with the local tokens.
	 */
	private void removeOther() {
		ShareSDK.initSDK(context);
        Platform[] platformNames = ShareSDK.getPlatformList(context);
        // 登出所有平台
        for(Platform plat : platformNames) {
        	plat.removeAccount();
        }
        ShareSDK.stopSDK(context);
	}

	public void showLogin(NGListener listener, Intent intent) {
		if (context == null) {
			throw new RuntimeException("please call init() of NGSdkManager firstly");
		}

		// The dialog is shown before branching. Each branch below dismisses it, either directly or
		// in the initConfig response callbacks.
		cpd.show();
		loginListener = listener;
		loginIntent = intent;
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(context);
		config.loadConfig();
		// The phone number is refreshed on each login attempt, because exit sets it to null.
		BaseConfig.PHONE = SimUtil.getPhoneNumber(context);

		String access_token = config.getString("access_token", "");
		String open_id = config.getString("open_id", "");
		String platform = config.getString("platform", "");
		// A stored open_id means a third-party login and takes priority over access_token. Code
		// 1000 is reported with the token, platform and open_id. A null listener gets no callback.
		if (!TextUtils.isEmpty(open_id)) {
			if (BaseConfig.debug)
				System.out.println("------00000000000000--第三方用户自动登录----");
			cpd.dismiss();
			if (listener != null) {
				String strResult = AppUtil.getJsonResult(true, 1000, AppUtil.getString(context, R.string.msg_login_ok), access_token, platform, open_id);
				listener.onSuccess(strResult);
				AppUtil.clearDialog();
			}
		} else if (TextUtils.isEmpty(access_token)) {
			if (BaseConfig.debug)
				System.out.println("------111111111111111111--本地不存在用户令牌---");
			BaseConfig.login_platform = config.getString("login_platform", "");
			if (TextUtils.isEmpty(BaseConfig.login_platform)) {
				String country = SimUtil.getCountry(context);
				initConfig(listener, intent, "", BaseConfig.PHONE, country);
			} else {
				cpd.dismiss();
				LoginDialog rd = new LoginDialog(context, intent);
				rd.setListener(listener);
				rd.show();
			}
		} else {
			if (BaseConfig.debug)
				System.out.println("------22222222222222--存在用户令牌---");
			cpd.dismiss();
			if (listener != null) {
				listener.onSuccess(AppUtil.getJsonResult(true, 1000, AppUtil.getString(context, R.string.msg_login_ok), access_token, "", ""));
				AppUtil.clearDialog();
			}
		}
	}

	/**
	 * The TreeMap keeps the parameters sorted by key when they are handed to
	 * AppUtil.getSignParams. showLogin always passes an empty token.
	 */
	private void initConfig(final NGListener listener, final Intent intent, String token, String phone, String country) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("package_name", context.getPackageName());
		params.put("token", token);
		params.put("mobile", phone);
		params.put("country", country);
		params.put("partner_mark", BaseConfig.PARTNER_MARK);
		params.put("channel_mark", BaseConfig.CHANNEL_MARK);
		AppUtil.getSignParams(params);
		RequestParams rp = new RequestParams(params);
		http.post("https://api.sdk-host.example/user/api/sdk_config", rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				cpd.dismiss();
				onError(error, content);
			}

			@Override
			public void onSuccess(String content) {
				TALogger.i(TAG, content);
				cpd.dismiss();
				try {
					JSONObject obj = new JSONObject(content);
					boolean success = obj.optBoolean("success");
					int error_code = obj.optInt("error_code");
					String msg = obj.optString("message");

					if (success) {
						// If user_config is absent, optJSONObject returns null. The resulting
						// exception is caught below and shown as the JSON error dialog.
						BaseConfig.login_platform = obj.optJSONObject("user_config").optString("login_platform");
						TAIConfig config = TAPreferenceConfig.getPreferenceConfig(context);
						config.loadConfig();
						// Persisting login_platform means the next showLogin without a token skips
						// this request and opens LoginDialog directly.
						config.setString("login_platform", BaseConfig.login_platform);
						LoginDialog rd = new LoginDialog(context, intent);
						rd.setListener(listener);
						rd.show();
					} else {
						AppUtil.showDialog(context, msg, error_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_json_error));
				}
			}

		});
	}

	/**
	 * time is Unix seconds, for example 1700000000123 ms becomes "1700000000". The map is signed
	 * with the caller-supplied server secret rather than the client secret. On success the raw
	 * response JSON is passed to the listener; on a server-side failure only a dialog is shown and
	 * the listener is not called.
	 */
	public void getUserInfo(final NGListener listener, String access_token, String app_server_secret) {
		Map<String, String> params = new TreeMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("access_token", access_token);
		params.put("time", time);
		AppUtil.getSignParamsForServer(params, app_server_secret);
		RequestParams rp = new RequestParams(params);
		http.post("https://api.sdk-host.example/user/api/info", rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				cpd.dismiss();
				onError(error, content);
			}

			@Override
			public void onSuccess(String content) {
				TALogger.i(TAG, content);
				try {
					JSONObject obj = new JSONObject(content);
					boolean success = obj.optBoolean("success");
					int error_code = obj.optInt("error_code");
					String msg = obj.optString("message");
					if (success) {
						listener.onSuccess(content);
					} else {
						AppUtil.showDialog(context, msg, error_code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_json_error));
				}
			}
		});
	}

	/**
	 * The modify dialog opens only when no open_id is stored, that is, when the user is not signed
	 * in through a third-party platform. Otherwise the call does nothing.
	 */
	public void modify(NGListener listener, Intent intent) {
		if (context == null) {
			throw new RuntimeException("please call init() of NGSdkManager at first");
		}

		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(context);
		config.loadConfig();
		String uid = config.getString("open_id", "");
		if (TextUtils.isEmpty(uid)) {
			ModifyDialog md = new ModifyDialog(context, intent);
			md.setListener(listener);
			md.show();
		}
	}

	/**
	 * Logout has three paths. With an open_id, local keys including the Google ones are cleared
	 * and third-party accounts removed, with no server call. With no token, the keys are cleared
	 * and success is reported. Otherwise the server logout runs, and the keys are cleared in its
	 * response callback. Every path reports code 4000. token is sent as given, and the callers in
	 * this class pass an empty string.
	 */
	private void exit(final NGListener listener, String token) {
		if (context == null) {
			throw new RuntimeException("please call init() of NGSdkManager firstly");
		}
		cpd.show();
		cpd.setMessage(AppUtil.getString(context, R.string.msg_loading_change_label));
		BaseConfig.PHONE = null;
		final TAIConfig config = TAPreferenceConfig.getPreferenceConfig(context);
		config.loadConfig();
		String access_token = config.getString("access_token", "");
		String open_id = config.getString("open_id", "");
		if (!open_id.equals("")) {
			config.setString("access_token", "");
			config.setString("open_id", "");
			config.setString("platform", "");
			config.setString("google_email", "");
			config.setString("google_token", "");
			removeOther();
			String strResult=AppUtil.getJsonResult(true, 4000, AppUtil.getString(context, R.string.msg_logout_ok), "", "", "");
			listener.onSuccess(strResult);
			cpd.dismiss();
		} else if (access_token.equals("")) {
			config.setString("access_token", "");
			config.setString("open_id", "");
			config.setString("platform", "");
			String strResult=AppUtil.getJsonResult(true, 4000, AppUtil.getString(context, R.string.msg_logout_ok), "", "", "");
			listener.onSuccess(strResult);
			cpd.dismiss();
		} else {
			Map<String, String> params = new TreeMap<String, String>();
			params.put("version", BaseConfig.VERSION);
			params.put("app_id", BaseConfig.APP_ID);
			params.put("access_token", access_token);
			params.put("token", token);
			AppUtil.getSignParams(params);
			RequestParams rp = new RequestParams(params);
			http.post("https://api.sdk-host.example/user/api/logout", rp, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(Throwable error, String content) {
					cpd.dismiss();
					onError(error, content);
				}

				@Override
				public void onSuccess(String content) {
					TALogger.i(TAG, content);
					cpd.dismiss();
					// The response only has to parse as JSON: the success flag does not change the
					// outcome, so local state is cleared even if the server rejects the logout.
					// Clearing and the callback both happen only when a listener is present.
					try {
						JSONObject obj = new JSONObject(content);
						obj.optBoolean("success");
						obj.optInt("error_code");
						obj.optString("message");
						if (listener != null) {
							String strResult=AppUtil.getJsonResult(true, 4000, AppUtil.getString(context, R.string.msg_logout_ok), "", "", "");
							config.setString("access_token", "");
							config.setString("open_id", "");
							config.setString("platform", "");
							config.setString("google_email", "");
							config.setString("google_token", "");
							removeOther();
							listener.onSuccess(strResult);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_json_error));
					}
				}
			});
		}
	}

	/**
	 * 切換帳號
	 */
	public void changeUser(final NGListener listener) {
		// Logs out, then re-opens login using the listener and intent saved by the last showLogin.
		// After that, the logout JSON is forwarded to the caller.
		exit(new NGListener() {
			
			@Override
			public void onSuccess(String json) {
				showLogin(loginListener, loginIntent);
				listener.onSuccess(json);
			}
		}, "");
	}
	
	/**
	 * Forwards activity results to GooglePlusTask so that a Google sign-in started from the login
	 * dialog can complete.
	 */
	public void handResult(int requestCode, int resultCode, Intent data){
		GooglePlusTask mgr = GooglePlusTask.getTask(context);
		mgr.handResult(requestCode, resultCode, data);
	}
	
	/**
	 * API中介SDK頁面
	 */
	public void showCharge(final NGListener listener, final Intent intent) {
		if (context == null) {
			throw new RuntimeException("please call init() of NGSdkManager firstly");
		}
		
		// The PAY_PLATFORMS extra is stored in a static for the payment screens. The same intent
		// object is later forwarded to PayActivityArea, with the server-chosen platform added as
		// an extra.
		PayConfig.payPlatforms = intent.getStringExtra("PAY_PLATFORMS");
		final HttpActionFactory hf = new HttpActionFactory(context, listener, intent);
		hf.initCharge(new HttpActionFactory.OnActionListener() {

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					boolean success = obj.optBoolean("success");
					String msg = obj.optString("message");
					int error_code = obj.optInt("error_code");
					if (success) {
						JSONObject objData = obj.optJSONObject("pay_config");
						String platform=objData.optString("platform");
						// The listener is handed over statically, because the new activity is
						// started by intent and cannot receive it any other way.
						PayActivityArea.setListener(listener);
						intent.setClass(context, PayActivityArea.class);
						intent.putExtra("platform", platform);
						context.startActivity(intent);
					} else {
						AppUtil.showDialog(context, msg, error_code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_json_error));
				}
			}
		});
	}

	/**
	 * Both outcomes of the status query are passed straight to the listener, which is therefore
	 * required up front.
	 */
	public void payStatus(String trade_no,final NGListener listener) {
			if (context == null) {
				throw new RuntimeException("please call init() of NGSdkManager firstly");
			}
			if (listener == null) {
				throw new RuntimeException("Must implement the onToken method in NGListener");
			}

			final HttpActionFactory hf = new HttpActionFactory(context, listener, null);
			hf.payStatus(trade_no, new HttpActionFactory.OnActionListener() {

				@Override
				public void onSuccess(String content) {
					listener.onSuccess(content);
				}

				@Override
				public void onFail(String json) {
					listener.onFail(json);
				}
			});
	}


	/**
	 * channel - mycard
	 */
	public void myCardPay(Intent intent, NGListener listener) {
	}

	/**
	 *channel - google
	 */
	public void googlePay(Intent intent, NGListener listener) {

	}
	
	/**
	 * 监听Google支付是否成功
	 */
	public void hanlderGoogleBillingResult(int requestCode, int resultCode, Intent data){
		if(gm!= null)
		gm.onActivityResult(requestCode, resultCode,data);
	}
	
	@SuppressWarnings("deprecation")
	public void showUser(final String user, final NGListener listener, final boolean showbtn) {
		if (context == null) {
			throw new RuntimeException("please call init() of NGSdkManager firstly");
		}
		if(!context.isFinishing()){
			View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow, null);
			Button btn = (Button) contentView.findViewById(R.id.btn_login);
			TextView tv_info=(TextView) contentView.findViewById(R.id.tv_findpass);
			tv_info.setText(AppUtil.getString(context, R.string.msg_wellcom)+user);
			final PopupWindow pop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			if (!showbtn) {
				// INVISIBLE rather than GONE keeps the button's space, so the popup size stays the
				// same whether or not the button is shown.
				btn.setVisibility(View.INVISIBLE);
			}
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
					exit(new NGListener() {
						
						@Override
						public void onSuccess(String json) {
							showLogin(loginListener, loginIntent);
							listener.onSuccess(json);
						}
					}, "");
				}
			});
			
			pop.setBackgroundDrawable(null);
			pop.setAnimationStyle(R.style.popAnimation);
			pop.showAtLocation(context.getWindow().getDecorView(), Gravity.TOP, 0, 0);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(pop!=null && pop.isShowing()){
						pop.dismiss();
					}
				}
			}, 2000);
			
		}
	}

	/**
	 * Swaps only the activity. The progress dialog made in init stays bound to the activity given
	 * there.
	 */
	public void setContext(Activity ctx){
		this.context=ctx;
	}
	
	/**
	 * Only SocketTimeoutException gets its own message. Unknown host, other socket errors and
	 * every other failure all show the generic network error.
	 */
	private void onError(Throwable error, String content) {
		TALogger.w(TAG, content);
		error.printStackTrace();
		if (error instanceof UnknownHostException) {
			AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_net_error));
		} else if (error instanceof SocketTimeoutException) {
			AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_net_sockettimeout));
		} else if (error instanceof SocketException) {
			AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_net_error));
		} else {
			AppUtil.showDialog(context, AppUtil.getString(context, R.string.msg_net_error));
		}
	}
	
	/**
	 * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so it
	 * runs on a new worker thread. The Handler, created on the calling thread, delivers the id
	 * back there. When an exception occurs or no info is returned, the listener is never called.
	 */
	public static void getGoogleId(final Context context,final NGListener listener){
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==0){
					String google_id=(String) msg.obj;
					if(listener!= null){
						listener.onSuccess(google_id);
					}
				}
			}
		};
		new Thread(){
			public void run() {
				super.run();
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(context);
						if(adInfo!=null){
							Message msg=new Message();
							msg.what=0;
							msg.obj = adInfo.getId();
							handler.sendMessage(msg);
						}
					
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}
			};
		}.start();
	}
}
