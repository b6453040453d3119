/*
 * Shows the account login dialog, with username and password fields and Facebook, Google and
 * Twitter sign-in rows. On creation it loads preferences and shows a third-party row only when
 * both the stored platform list and the bundled ShareSDK.xml name that platform. It also fills the
 * fields with DES-decrypted saved credentials. A password login is validated and then handed to
 * action.login. Facebook and Twitter go through authorize, and the ShareSDK callbacks post
 * messages that handleMessage turns into stored preferences and a JSON result for listener. Google
 * sign-in goes through GooglePlusTask and forwards its data straight to listener.
 */
package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.mob.tools.utils.UIHandler;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.DES;
import com.normerex.slq.sdk.utils.MyToast;
import com.ta.annotation.TAInjectView;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tw.com.beltetia.mycardsdk.R;

public class LoginDialog extends BaseDialog implements Handler.Callback,
		PlatformActionListener {

	static final String TAG = "LoginDialog";
	/**
	 * Message codes that authorize and the ShareSDK callbacks post through UIHandler; each value
	 * selects one branch of handleMessage.
	 */
	private static final int MSG_AUTH_CANCEL = 1;
	private static final int MSG_AUTH_ERROR = 2;
	private static final int MSG_AUTH_COMPLETE = 3;
	/**
	 * Views are bound by resource name; a click value names the method of this class run on tap.
	 */
	@TAInjectView(name = "et_user")
	EditText et_user;
	@TAInjectView(name = "et_pass")
	EditText et_pass;
	@TAInjectView(click = "login", name = "btn_login")
	Button btn_login;
	@TAInjectView(click = "register", name = "btn_register")
	Button btn_register;
	@TAInjectView(click = "findpass", name = "tv_findpass")
	TextView tv_findpass;
	/**
	 * All three third-party rows call ortherlogin, which tells them apart by view id.
	 */
	@TAInjectView(click = "ortherlogin", name = "item_facebook")
	LinearLayout item_facebook;
	@TAInjectView(click = "ortherlogin", name = "item_google")
	LinearLayout item_google;
	@TAInjectView(click = "ortherlogin", name = "item_twitter")
	LinearLayout item_twitter;
	@TAInjectView(name = "item_seprator1")
	ImageView item_seprate1;
	@TAInjectView(name = "item_seprator2")
	ImageView item_seprate2;
	/**
	 * Code placed in the JSON result on third-party success: set to 6000 before Facebook and 7000
	 * before Twitter authorization, 0 until one of those runs; the Google path leaves it as is.
	 */
	int errorNum = 0;
	int id_item_facebook = R.id.item_facebook;

	public LoginDialog(Context context) {
		super(context);
	}

	public LoginDialog(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	public void onAfterOnCreate() {
		tv_findpass.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_findpass.getPaint().setAntiAlias(true);
		// ShareSDK is started here and stopped in onDestory, so its lifetime matches the dialog's.
		ShareSDK.initSDK(mContext);
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(getContext());
		config.loadConfig();
		try {

			BaseConfig.login_platform = config.getString("login_platform", "");
			List<String> configFlatforms = readConfig();
			// An empty stored list leaves every row visible whatever the asset says; e.g. list
			// "facebook,twitter" with all three tags in the asset hides the Google row and its
			// separator.
			if (!TextUtils.isEmpty(BaseConfig.login_platform)) {

				if (!BaseConfig.login_platform.contains("facebook")
						|| !configFlatforms.contains("facebook")) {
					item_facebook.setVisibility(View.GONE);
					item_seprate1.setVisibility(View.GONE);
				}
				if (!BaseConfig.login_platform.contains("google")
						|| !configFlatforms.contains("google")) {
					item_google.setVisibility(View.GONE);
					item_seprate2.setVisibility(View.GONE);
				}
				// Twitter shares item_seprate2 with Google, so that separator stays only when both
				// rows are kept.
				if (!BaseConfig.login_platform.contains("twitter") || !configFlatforms.contains("twitter")) {
					item_twitter.setVisibility(View.GONE);
					item_seprate2.setVisibility(View.GONE);
				}
			}
			// Saved credentials are DES-encrypted with APP_CLIENT_SECRET; an empty string means
			// nothing saved and the field stays blank.
			String password = config.getString("password", "");
			String username = config.getString("username", "");
			if (!password.equals("")) {
				password = new DES(BaseConfig.APP_CLIENT_SECRET)
						.decrypt(password);
				et_pass.setText(password);
			}
			if (!username.equals("")) {
				username = new DES(BaseConfig.APP_CLIENT_SECRET)
						.decrypt(username);
				et_user.setText(username);
			}
		} catch (Exception e) {
			// Any exception ends the remaining steps, so a failed password decrypt also leaves the
			// username field empty.
			e.printStackTrace();
		}
	}

	/**
	 * 读取ShareSDK的配置
	 */
	private List<String> readConfig() {
		// Walks every start tag and adds a lowercase key for a tag named exactly Facebook, Twitter
		// or GooglePlus; repeated tags add repeated keys. A missing asset or parse error is
		// caught, and the keys gathered so far are returned, possibly none.
		List<String> list = new ArrayList<String>();
		try {
			InputStream in = mContext.getAssets().open("ShareSDK.xml");
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(in,"utf-8");
			int eventType = xp.getEventType();
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xp.getName().equals("Facebook"))
						list.add("facebook");
					else if (xp.getName().equals("Twitter"))
						list.add("twitter");
					else if (xp.getName().equals("GooglePlus"))
						list.add("google");
					break;

				default:
					break;
				}
				eventType = xp.next();
			}
			in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public int onLayoutResId() {
		return R.layout.dialog_login;
	}

	/**
	 * The contract dialog gets the same intent and listener, so a result from the registration
	 * flow reaches this dialog's caller.
	 */
	public void register(View view) {
		RegisterContractDialog dialog = new RegisterContractDialog(mContext,
				intent);
		dialog.setListener(listener);
		dialog.show();

	}

	/**
	 * Only input that passes check reaches action.login, unchanged from the fields.
	 */
	public void login(View view) {
		String user = et_user.getText().toString();
		String pass = et_pass.getText().toString();
		if (check(user, pass)) {
			action.login(user, pass);
		}

	}

	public void findpass(View view) {
		FindpassDialog dialog = new FindpassDialog(mContext, intent);
		dialog.setListener(listener);
		dialog.show();
	}

	/**
	 * Checks stop at the first failure: an empty name shows a toast, a name rejected by
	 * AppUtil.isLetter with 4 shows a dialog, and an empty password shows a toast.
	 */
	public boolean check(String user, String pass) {
		boolean r = true;
		if (TextUtils.isEmpty(user)) {
			TALogger.i(TAG, "用户名为空");
			MyToast.show(mContext,
					AppUtil.getString(mContext, R.string.msg_user_null));
			r = false;
		} else if (!AppUtil.isLetter(user, 4)) {

			TALogger.i(TAG, user + "----用户名必须为4-50位字母或数字组合");
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_user_invalid));
			r = false;
		} else if (TextUtils.isEmpty(pass)) {
			TALogger.i(TAG, "密码为空");
			MyToast.show(mContext,
					AppUtil.getString(mContext, R.string.msg_pass_null));
			r = false;
		}

		return r;
	}

	public void ortherlogin(View view) {
		
		int id = view.getId();
		if (id == R.id.item_facebook) {
			errorNum = 6000;
			authorize(new Facebook(mContext));
		} else if (id == R.id.item_google) {
			// The Google path skips authorize and handleMessage: no loading indicator, nothing
			// saved to preferences, and the data goes to listener as received. mContext is cast to
			// Activity, so the dialog must be built with an Activity context.
			GooglePlusTask.getTask((Activity) mContext).pickGoogleAccount(
					new NGListener() {

						@Override
						public void onSuccess(String data) {
							System.out.println("------->>"+data);
							if (listener != null) {
								listener.onSuccess(data);
							}

						}
					});
		} else if (id == R.id.item_twitter) {
			errorNum = 7000;
			authorize(new Twitter(mContext));
		}

	}

	/**
	 * When offline, an error dialog is shown and the method returns before loading(), so there is
	 * nothing to hide.
	 */
	private void authorize(Platform plat) {

		if (plat == null) {
			return;
		}
		if (!AppUtil.isDeviceOnline(mContext)) {
			AppUtil.showDialog(mContext,
					AppUtil.getString(mContext, R.string.msg_net_error));
			return;
		}
		loading();
		TALogger.d(TAG, "platform==" + plat.getName());
		// A platform that already holds a valid session with a user id skips the network and posts
		// the completion message at once.
		if (plat.isValid()) {
			String accessToken = plat.getDb().getToken();
			String openId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(openId)) {
				Message msg = new Message();
				msg.what = MSG_AUTH_COMPLETE;
				// Packs platform, token and user id as "name,token,id", e.g. "Twitter,abc,42",
				// which handleMessage splits back into three parts.
				msg.obj = plat.getName() + "," + accessToken + "," + openId;// 平台,校验码,用户标识
				UIHandler.sendMessage(msg, this);
				return;
			}
		}
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// Requests the signed-in user's own profile; the outcome arrives in onComplete, onError or
		// onCancel with ACTION_USER_INFOR.
		plat.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// The token and user id come from the platform's stored data, not from res; other actions
		// post nothing.
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			String platName = platform.getName();
			String accessToken = platform.getDb().getToken();
			String openId = platform.getDb().getUserId();
			msg.obj = platName + "," + accessToken + "," + openId;//平台,校验码,用户标识
			System.out.println("platform:"+platName+"----openId:"+openId);
			UIHandler.sendMessage(msg, this);
		}
		System.out.println("--------->>"+res);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			// Clearing the account means the next attempt does not take the stored-session path in
			// authorize.
			platform.removeAccount();
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		hideLoading();
		switch (msg.what) {
		case MSG_AUTH_CANCEL: {
			MyToast.show(mContext, AppUtil.getString(mContext, R.string.msg_auth_cancel));
		}
			break;
		case MSG_AUTH_ERROR: {
			MyToast.show(mContext, AppUtil.getString(mContext, R.string.msg_auth_error));
		}
			break;
		case MSG_AUTH_COMPLETE: {
			String obj = (String) msg.obj;//平台,校验码,用户标识
			String platName = null;
			String accessToken = null;
			String openId = null;
			try {
				String[] res = obj.split(",");
				// An empty user id makes split drop the trailing part: "Facebook,abc," gives two
				// parts and an error dialog, while an empty token ("Facebook,,7") still gives
				// three.
				if(res.length<3){
					AppUtil.showDialog(mContext, AppUtil.getString(mContext, R.string.msg_auth_error));
				}else{
					platName = res[0];
					accessToken = res[1];
					openId = res[2];
					// With no listener, nothing is saved and no result is produced.
					if(listener != null){
						TAIConfig config = TAPreferenceConfig.getPreferenceConfig(getContext());
		                config.loadConfig();
		                config.setString("open_id", openId);
		                config.setString("platform", platName);
		                config.setString("access_token", accessToken);
		                AppUtil.clearDialog();
		                // The JSON result carries errorNum, so it reads 6000 after Facebook and
		                // 7000 after Twitter.
		                String data = AppUtil.getJsonResult(true, errorNum, AppUtil.getString(mContext, R.string.msg_login_ok), accessToken, platName, openId);
		                listener.onSuccess(data);
					}
						
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		}
		return false;
	}
	
	@Override
	protected void onDestory() {
		super.onDestory();
		// Stops the SDK started in onAfterOnCreate.
		ShareSDK.stopSDK(mContext);
	}

}
