// Stand-in for ShareSDK's Twitter platform: not the real ShareSDK.
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
	public Twitter(Context context) {
		super(context);
	}
}
