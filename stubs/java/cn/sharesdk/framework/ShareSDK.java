// Stand-in for ShareSDK's entry class: not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList(Context context) {
		return new Platform[0];
	}

	public static void stopSDK(Context context) {
	}
}
