// Stand-in for ThinkAndroid's config interface: not the real ThinkAndroid.
package com.ta.util.config;

public interface TAIConfig {
	void loadConfig();

	String getString(String key, String defValue);

	void setString(String key, String value);
}
