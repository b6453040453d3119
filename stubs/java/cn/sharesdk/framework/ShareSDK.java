// Stand-in for ShareSDK's entry class: not the real ShareSDK. It keeps no state, so init and stop have nothing to do.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList(Context context) {
		return new Platform[] { new Facebook(context), new Twitter(context) };
	}

	public static void stopSDK(Context context) {
	}
}
