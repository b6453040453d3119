// Stand-in for ShareSDK's PlatformDb: not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {
	final SharedPreferences prefs;

	PlatformDb(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}
}
