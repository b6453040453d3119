/*
 * Runs a Google sign-in for an Activity: pickGoogleAccount checks the network and Play services,
 * shows a progress dialog and opens the account picker. The host Activity must pass its
 * onActivityResult calls to handResult, which saves the chosen email and starts a background Task.
 * The Task gets an OAuth token for the profile scope, asks the Google userinfo endpoint for the
 * user id, saves both to preferences and sends a JSON result to the NGListener on the UI thread.
 * Errors found on the background thread go through publishProgress, so their dialogs open on the
 * UI thread, and every dialog shown is kept in a list so a later success can close it.
 */
package com.normerex.slq.sdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

/**
 * 处理Google+登錄
 */
class GooglePlusTask {
	/**
	 * Request codes for startActivityForResult; handResult uses them to tell the picker result
	 * apart from the recovery results.
	 */
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	/**
	 * Error codes passed to AppUtil.showDialog; onProgressUpdate maps 5001 to 5004 to messages,
	 * while 5005 and 5006 appear only in dialogs opened directly on the UI thread.
	 */
	private static final int ERROR_1 = 5001;
	private static final int ERROR_2 = 5002;
	private static final int ERROR_3 = 5003;
	private static final int ERROR_4 = 5004;
	private static final int ERROR_5 = 5005;
	private static final int ERROR_6 = 5006;
	/**
	 * Scope string for GoogleAuthUtil.getToken; it asks only for the basic profile, which the
	 * userinfo id lookup needs.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Preference keys; onProgressUpdate clears both values, by their literal names, whenever an
	 * error is published.
	 */
	public static final String EMAIL_KEY = "google_email";
	public static final String TOKEN_KEY = "google_token";
	private static final String ID_KEY = "id";

	static final String TAG = "GooglePlusTask";

	protected Activity mActivity;

	
	/**
	 * Account name used for every token request; it is loaded from preferences in
	 * pickGoogleAccount and replaced by the account the picker returns.
	 */
	protected String mEmail;
	private CustomProgressDialog cpd;
	protected NGListener listener;
	//登录的后台任务
	protected Task task;
	
	/**
	 * Every dialog this instance opens, so onPostExecute can close leftover error dialogs after a
	 * success.
	 */
	private List<Dialog> dialogs = new ArrayList<Dialog>();

	static GooglePlusTask mInstance;
	
	private GooglePlusTask(Activity context) {
		this.mActivity = context;
		cpd = new CustomProgressDialog(mActivity);
	}
	/**
	 * A call with the Activity already kept returns the same instance; another Activity, such as a
	 * recreated one, gets a new instance, so dialogs and results use the Activity that is showing.
	 */
	public static GooglePlusTask getTask(Activity context) {
		if (mInstance == null || mInstance.mActivity != context) {
			mInstance = new GooglePlusTask(context);
		}
		return mInstance;
	}

	public void pickGoogleAccount(NGListener listener) {
		// Dismissing before showing keeps a repeated call from stacking a second progress dialog.
		cpd.dismiss();
		cpd.show();
		this.listener = listener;
		if (!AppUtil.isDeviceOnline(mActivity)) {
			dialogs.add(AppUtil.showDialog(mActivity, AppUtil.getString(mActivity, R.string.msg_net_error)));
			cpd.dismiss();
		} else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS) {
			cpd.dismiss();
			dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
					.getString(R.string.msg_googleplus_error5), ERROR_6));
		} else {
			TAIConfig config = TAPreferenceConfig.getPreferenceConfig(mActivity);
			config.loadConfig();
			mEmail = config.getString(EMAIL_KEY, "");
			String[] accountTypes = new String[] { "com.google" };
			// The fourth argument is alwaysPromptForAccount set to true, so the picker opens even
			// when the device has only one Google account.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					accountTypes, true, null, null, null, null);
			mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
		}
	}

	/**
	 * Picker OK saves the email and starts a Task; OK from either recovery activity goes through
	 * handleAuthorizeResult, which runs the Task again; other request codes are ignored.
	 */
	public void handResult(int requestCode, int resultCode, Intent data){
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				 mEmail = data
						 .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				 TALogger.d(TAG,"---->email:"+mEmail);
				 TAIConfig config = TAPreferenceConfig.getPreferenceConfig(mActivity);
				 config.loadConfig();
				 config.setString(EMAIL_KEY, mEmail);
				 task = new Task();
				 task.execute();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				cpd.dismiss();
				dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
						.getString(R.string.msg_auth_cancel), ERROR_5));
			}
		}else if (requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR
				|| requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			if (resultCode == Activity.RESULT_OK) {
				handleAuthorizeResult(resultCode, data,listener);
				return;
			}
		}

	}
	
	private void handleAuthorizeResult(int resultCode, Intent data,NGListener listener) {
		// A null Intent is treated as an authorization error and shown with ERROR_2.
		if (data == null) {
			cpd.dismiss();
			dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
					.getString(R.string.msg_auth_error), ERROR_2));
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			task = new Task();
			task.execute();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			cpd.dismiss();
			dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
					.getString(R.string.msg_auth_cancel), ERROR_5));
		}
	}

	
	/**
	 * Runs on the Task's background thread. The first token is invalidated in AccountManager and a
	 * second one is requested, so a cached token that may have expired is not reused. Returns null
	 * after publishing an error or launching a recovery activity.
	 */
	protected String fetchToken() throws IOException {
		try {
			 String token = GoogleAuthUtil.getToken(mActivity, mEmail, SCOPE);
			 AccountManager am = AccountManager.get(mActivity);
			 am.invalidateAuthToken("com.google", token);
			 return GoogleAuthUtil.getToken(mActivity, mEmail, SCOPE);
		} catch (UserRecoverableAuthException userRecoverableException) {
			// GooglePlayServicesAvailabilityException is a subclass of
			// UserRecoverableAuthException, so it must be tested first or the general branch would
			// catch it.
			if (userRecoverableException instanceof GooglePlayServicesAvailabilityException) {
				// GooglePlayServices.apk is either old, disabled, or not
				// present
				// so we need to show the user some UI in the activity to
				// recover.
				task.handerException(ERROR_1);
			} else if (userRecoverableException instanceof UserRecoverableAuthException) {
				// Unable to authenticate, such as when the user has not yet
				// granted
				// the app access to the account, but the user can fix this.
				// Forward the user to an activity in Google Play services.
				Intent intent = userRecoverableException.getIntent();
				// Both kinds of recoverable error come back with this request code; handResult
				// treats it the same as REQUEST_CODE_RECOVER_FROM_AUTH_ERROR.
				mActivity.startActivityForResult(intent,
						REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
			}
		} catch (Exception e) {
			task.handerException(ERROR_2);
		}
		return null;
	}

	/**
	 * Chains token then user id; a null from either step gives null, and the token is saved only
	 * when both succeed.
	 */
	private String fetchUserInfoFromProfileServer() throws IOException,
			JSONException {
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(mActivity);
		config.loadConfig();
		String token = fetchToken();
		if (token == null) {
			return null;
		}
		String openId = fetchUserId(token);
		if (openId == null) {
			return null;
		}

		config.setString(TOKEN_KEY, token);
		// The result is "token,openId". For example "abc,123" splits in onPostExecute into "abc"
		// and "123".
		return token + "," + openId;
	}

	/**
	 * Reads in 2048-byte chunks until read returns -1 and decodes once at the end, so a UTF-8
	 * character split across two chunks still decodes correctly.
	 */
	private static String readResponse(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = new byte[2048];
		int len = 0;
		while ((len = is.read(data, 0, data.length)) >= 0) {
			bos.write(data, 0, len);
		}
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * HTTP 200 parses the id; 401 invalidates the cached token and publishes ERROR_3, so the next
	 * attempt fetches a new one; any other status publishes ERROR_4. A MalformedURLException is
	 * only logged and gives null.
	 */
	private String fetchUserId(String token) {
		String userId = null;
		try {
			URL url = new URL(
					"https://www.googleapis.com/oauth2/v1/userinfo?access_token="
							+ token);
			// Only the host and path are logged, so the access token in the query string stays out
			// of the log.
			TALogger.d(TAG,"---->url:"+url.getHost()+url.getPath());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			int sc = con.getResponseCode();
			if (sc == HttpURLConnection.HTTP_OK) {
				InputStream is = con.getInputStream();
				String userInfo = readResponse(is);
				Log.d(TAG,"---->userInfo:"+userInfo);
				userId = getUserId(userInfo);
				is.close();
				return userId;
			} else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
				GoogleAuthUtil.invalidateToken(mActivity, token);
				task.handerException(ERROR_3);
				return null;
			} else {
				task.handerException(ERROR_4);
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			task.handerException(ERROR_4);
		} catch (JSONException e) {
			e.printStackTrace();
			task.handerException(ERROR_4);
		}
		return userId;
	}

	/**
	 * getString throws a JSONException when "id" is missing, which fetchUserId reports as ERROR_4.
	 */
	private String getUserId(String jsonResponse) throws JSONException {
		JSONObject object = new JSONObject(jsonResponse);
		return object.getString(ID_KEY);
	}

	private class Task extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Any exception from the fetch chain is logged and leaves the result null.
			String token = null;
			try {
				token = fetchUserInfoFromProfileServer(); // 获取Google的accessToken和用户ID
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token) {
			// A null or empty result means the error was already reported or a recovery activity
			// was started, so only the progress dialog is closed.
			if (!TextUtils.isEmpty(token)) {
				String accessToken = token.split(",")[0];
				String openId = token.split(",")[1];
				// 5000 is the success code written into the JSON result, together with the
				// platform name "google".
				int errorNum = 5000;
				String res = AppUtil.getJsonResult(true,
						errorNum, mActivity.getResources()
								.getString(R.string.msg_login_ok), accessToken,
						"google", openId);

				// 保存数据到本地
				TAIConfig config = TAPreferenceConfig
						.getPreferenceConfig(mActivity);
				config.loadConfig();
				config.setString("open_id", openId);
				config.setString("access_token", accessToken);
				config.setString("platform", "google");
				
				cpd.dismiss();
				
				// Closes error dialogs left over from earlier failed attempts before the result
				// reaches the listener.
				for (Dialog dialog : dialogs) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				AppUtil.clearDialog();
				// 返回登录信息给游戏
				listener.onSuccess(res);
			}else{
				cpd.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; values[0] is the code passed to handerException. The stored
			// email and token are cleared so the next attempt starts fresh.
			cpd.dismiss();
			TAIConfig config = TAPreferenceConfig
					.getPreferenceConfig(mActivity);
			config.loadConfig();
			config.setString("google_email", "");
			config.setString("google_token", "");
			switch (values[0]) {
			case ERROR_1:
				dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
						.getString(R.string.msg_googleplus_error1), ERROR_1));
				break;
			case ERROR_2:
				dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
						.getString(R.string.msg_googleplus_error2), ERROR_2));
				break;
			case ERROR_3:
				dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
						.getString(R.string.msg_googleplus_error3), ERROR_3));
				break;
			case ERROR_4:
				dialogs.add(AppUtil.showDialog(mActivity, mActivity.getResources()
						.getString(R.string.msg_googleplus_error4), ERROR_4));
				break;
			}
		}

		/**
		 * Callable from the background thread; publishProgress passes the code to onProgressUpdate
		 * on the UI thread.
		 */
		public void handerException(int errorNum) {
			publishProgress(errorNum);
		}

	}
}
