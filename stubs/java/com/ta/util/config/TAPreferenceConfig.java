// Stand-in for ThinkAndroid's preference config: not the real ThinkAndroid; plain SharedPreferences.
package com.ta.util.config;

import android.content.Context;
import android.content.SharedPreferences;

public class TAPreferenceConfig implements TAIConfig {
	private final Context context;
	private SharedPreferences prefs;

	private TAPreferenceConfig(Context context) {
		this.context = context;
	}

	public static TAPreferenceConfig getPreferenceConfig(Context context) {
		return new TAPreferenceConfig(context);
	}

	@Override
	public void loadConfig() {
		prefs = context.getSharedPreferences("ta_config", Context.MODE_PRIVATE);
	}

	@Override
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	@Override
	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
