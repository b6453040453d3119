// Stand-in for ShareSDK's entry class: not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
		throw new UnsupportedOperationException("issue 4");
	}

	public static Platform[] getPlatformList(Context context) {
		throw new UnsupportedOperationException("issue 4");
	}

	public static void stopSDK(Context context) {
		throw new UnsupportedOperationException("issue 4");
	}
}
