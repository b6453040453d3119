/*
 * Connects the game's account and payment calls to NGSdkManager and reports back through
 * sendGameMessage. initialize must run first: it reads the app's manifest meta-data into
 * mSettings, starts the SDK and the ad collector, and routes activity results to the SDK until
 * uninitialize sets mClosed. Login, logout and the user center share mAccountListener, which sorts
 * the SDK's errorNum into a game message. recharge builds an order intent whose extras
 * BaseActivity reads. userEnterGame and charLevelUp keep the server, role and level that later
 * recharge and level-up reports reuse.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.sp.core.ServiceProvider;
import com.normerex.slq.sdk.BaseConfig;
import com.normerex.slq.sdk.NGListener;
import com.normerex.slq.sdk.NGSdkManager;
import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.DES;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's provider on the account and pay SDK. Its settings are the manifest meta-data mas_*;
 * SDK results reach the game as JM_ messages carrying the SDK's JSON.
 */
public class MASServiceProvider extends ServiceProvider {
	private final AdCollect mAdCollect = new AdCollect();
	private Bundle mSettings;
	private boolean mClosed;
	private int mServerId, mRoleLevel;
	private String mRoleID = "";

	private final NGListener mAccountListener = new NGListener() {
		@Override
		public void onSuccess(String data) {
			// Unparsable data becomes an empty object, so errorNum reads 0 and the message is
			// JM_LOGIN; e.g. 3000 gives JM_CHANGE_PSWD_SUCC, 4000 JM_LOGOUT, and any other code
			// JM_LOGIN.
			int code = json(data).optInt("errorNum");
			// Only the registration code 2000 also reports the account to the ad collector, read
			// back from the SDK's stored preferences.
			if (code == 2000)
				mAdCollect.onUserRegist(storedUserName());
			sendGameMessage(MASServiceProvider.this, code == 2000 ? JM_REGISTE_SUCC : code == 3000 ? JM_CHANGE_PSWD_SUCC
					: code == 4000 ? JM_LOGOUT : JM_LOGIN, data);
		}

		@Override
		public void onFail(String data) {
			sendGameMessage(MASServiceProvider.this, JM_LOGIN_FAIL, data);
		}
	};

	/**
	 * Never throws on malformed text: the empty object it returns makes every opt* read give its
	 * default.
	 */
	private static JSONObject json(String data) {
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Needs initialize to have filled mSettings first; a missing key gives the text "null", as
	 * String.valueOf does for a null value.
	 */
	private String setting(String name) {
		return String.valueOf(mSettings.get(name));
	}

	/** The account name the SDK keeps (DES with the client secret) after a registration or login. */
	private String storedUserName() {
		// Any failure, such as unreadable stored text, gives "", so the registration is still
		// reported.
		try {
			TAIConfig config = TAPreferenceConfig.getPreferenceConfig(mActivity);
			config.loadConfig();
			return new DES(BaseConfig.APP_CLIENT_SECRET).decrypt(config.getString("username", ""));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public void initialize(String spid, Activity activity) {
		super.initialize(spid, activity);
		try {
			// Without GET_META_DATA the metaData bundle comes back null.
			mSettings = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The SDK must be initialized before any login, charge or result call reaches it.
		NGSdkManager.getInstance().init(activity, setting("mas_app_id"), setting("mas_app_client_secret"),
				setting("mas_partner_mark"), setting("mas_channel_mark"));
		mAdCollect.initialize(activity);
		mAdCollect.onGameActive();
		((MainActivity) activity).registerActivityResultHandler(new MainActivity.ActivityResultHandler() {
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				// Once uninitialize has run, results are dropped instead of reaching the SDK.
				if (mClosed)
					return;
				NGSdkManager.getInstance().handResult(requestCode, resultCode, data);
				NGSdkManager.getInstance().hanlderGoogleBillingResult(requestCode, resultCode, data);
			}
		});
	}

	@Override
	public void uninitialize() {
		// Silences the result handler registered in initialize; the registration itself is not
		// removed.
		mClosed = true;
		AppUtil.clearDialog();
		AppUtil.clearActivity();
	}

	@Override
	public void login() {
		NGSdkManager.getInstance().showLogin(mAccountListener, new Intent());
	}

	@Override
	public void logout() {
		// Reports through mAccountListener just as login does.
		NGSdkManager.getInstance().changeUser(mAccountListener);
	}

	@Override
	public void showUserCenter() {
		NGSdkManager.getInstance().modify(mAccountListener, new Intent());
	}

	/** The SDK has no forum. */
	@Override
	public void showGameBBS() {
	}

	@Override
	public void recharge(final int goldCount, final int RMBCount, final String tradeID, final String dataStr) {
		// The extras use the keys BaseActivity reads; e.g. recharge(600, 60, "T1", d) sends
		// ORDER_NAME "600" and ORDER_MONEY "60".
		Intent intent = new Intent();
		intent.putExtra("ORDER_NO", tradeID);
		intent.putExtra("ORDER_NAME", String.valueOf(goldCount));
		intent.putExtra("ORDER_MONEY", String.valueOf(RMBCount));
		intent.putExtra("NOTIFY_URL", setting("mas_notify_url"));
		intent.putExtra("EXTEND", dataStr);
		intent.putExtra("PAY_PLATFORMS", setting("mas_pay_platforms"));
		// The level from the last userEnterGame or charLevelUp, 0 before either has run.
		intent.putExtra("ROLE_LEVEL", String.valueOf(mRoleLevel));
		intent.putExtra("PUBLICKEY", setting("mas_public_key"));
		NGSdkManager.getInstance().showCharge(new NGListener() {
			@Override
			public void onSuccess(String data) {
				// Every outcome hands the SDK's JSON to the game unchanged; success and failure
				// also report to the base class, failure with msg, or "" when msg is absent.
				sendGameMessage(MASServiceProvider.this, JM_RECHARGE_RESULT, data);
				onRechargeSuccess(String.valueOf(goldCount));
			}

			@Override
			public void onProcess(String data) {
				sendGameMessage(MASServiceProvider.this, JM_RECHARGE_RESULT, data);
			}

			@Override
			public void onFail(String data) {
				sendGameMessage(MASServiceProvider.this, JM_RECHARGE_RESULT, data);
				onRechargeFail(json(data).optString("msg"));
			}
		}, intent);
	}

	@Override
	public void userEnterGame(int serverId, String roleName, String roleID, int roleLevel) {
		// Kept for charLevelUp and recharge; userEnterGameWithAccount does not set them.
		mServerId = serverId;
		mRoleID = roleID;
		mRoleLevel = roleLevel;
	}

	@Override
	public void userEnterGameWithAccount(int serverId, String roleName, String roleID, int roleLevel, String account) {
		mAdCollect.onUserLogin(serverId, account, roleID, setting("hs_sp_channel"));
	}

	@Override
	public void charLevelUp(String acount, String diviceCode, int oldlevel, int newLevel) {
		mRoleLevel = newLevel;
		// Uses the server and role from the last userEnterGame, 0 and "" before one has run.
		mAdCollect.onRoleLevelUp(mServerId, acount, mRoleID, newLevel, setting("hs_sp_channel"));
	}
}
