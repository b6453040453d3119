// Stand-in for ShareSDK's Platform: not the real ShareSDK. Its sign-in is kept in the app's preferences.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;
	private final PlatformDb db;
	private PlatformActionListener listener;

	public Platform(Context context) {
		db = new PlatformDb(context.getSharedPreferences("sharesdk_" + getName(), Context.MODE_PRIVATE));
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getToken() != null && db.getUserId() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	/** Signs the user in, off the main thread, and reports the user's details with ACTION_USER_INFOR. */
	public void showUser(String account) {
		new Thread() {
			@Override
			public void run() {
				if (!isValid())
					db.prefs.edit().putString("userId", String.valueOf(100000 + new Random().nextInt(900000)))
							.putString("token", UUID.randomUUID().toString()).commit();
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", db.getUserId());
				if (listener != null)
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
			}
		}.start();
	}

	public void removeAccount() {
		db.prefs.edit().clear().commit();
	}
}
