package com.normerex.slq.sdk;

/**
 * Static SDK settings: set by NGSdkManager.init and the login flow, read by every request.
 */
public class BaseConfig {
	public static String APP_ID = "";
	public static String APP_CLIENT_SECRET = "";
	public static String CHANNEL_MARK = "";
	public static String PARTNER_MARK = "";
	public static String VERSION = "";
	public static String PHONE = "";
	public static String login_platform = "";
	public static boolean debug = false;
}
