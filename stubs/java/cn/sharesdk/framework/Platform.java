// Stand-in for ShareSDK's Platform: not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.Context;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	public Platform(Context context) {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getName() {
		throw new UnsupportedOperationException("issue 4");
	}

	public PlatformDb getDb() {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean isValid() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void SSOSetting(boolean disable) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void showUser(String account) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void removeAccount() {
		throw new UnsupportedOperationException("issue 4");
	}
}
