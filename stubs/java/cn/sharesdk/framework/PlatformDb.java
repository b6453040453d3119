// Stand-in for ShareSDK's PlatformDb: not the real ShareSDK.
package cn.sharesdk.framework;

public class PlatformDb {
	public String getToken() {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getUserId() {
		throw new UnsupportedOperationException("issue 4");
	}
}
