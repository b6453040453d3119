package stubs.servers;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in state shared by the SDK's account and pay servers: their settings (the app's id and
 * secrets), the sign check, and the accounts, tokens and orders they keep in memory.
 */
public class SdkStore {

	/** The servers' settings: the one app they know. */
	public static String APP_ID = "1001";
	public static String APP_CLIENT_SECRET = "client-secret-1001";
	public static String APP_SERVER_SECRET = "server-secret-1001";
	/** The app's Google Play public key (base64 X.509), which purchase signatures must verify with. */
	public static String GOOGLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkCGXAQQrJvqFTvR28OmZ1FWodcyc3ROKT1XU0yoHf7mjDaWPfOhtMZO+ko7b0iS8OSeapTiriP+semajiEXyhIEOvmRt//MxjbwwEDfxmFclZfB7qXoxkoJS/SW2U9Vua/mLUEFQyGMmXqPBO3L8Nl0CLj69jqmJCsxQrv4c8W9yjvgj5pJOqGXx1IVtjcE8Y8Dgl1h9Vsxv3y8Ficq2oWlPsa+vx0DESkINBbeiPdQRV7R4Wru5lvbEe+h1Q+ytkYjVDjadth78Aa8dAMSymj6SNMsG4rUrAAtQl1aZLVOd7Y8khwCKbnCV70fl0KOtH6ceLE88PFiPZ3pUmYmOuwIDAQAB";

	public static class Account {
		public String name, passwordMd5, email;
	}

	public static class Order {
		public String tradeNo, platform, userName;
		public final Map<String, String> fields = new TreeMap<String, String>();
		/** 0 unpaid, 1 paid, 2 failed. A new order stays unpaid; only test code changes it. */
		public volatile int payStatus;
	}

	public static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** access_token to account name. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	public static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();

	/** Whether sign is the MD5 of the other fields, sorted, as key=value&... then secretName=secret. */
	public static boolean signed(Map<String, String> form, String secretName, String secret) {
		TreeMap<String, String> sorted = new TreeMap<String, String>(form);
		String sign = sorted.remove("sign");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		sb.append(secretName).append('=').append(secret);
		return sign != null && sign.equalsIgnoreCase(md5(sb.toString()));
	}

	public static boolean signedByClient(Map<String, String> form) {
		return signed(form, "app_client_secret", APP_CLIENT_SECRET);
	}

	public static String md5(String text) {
		return Servers.hexDigest("MD5", text);
	}

	public static void reset() {
		accounts.clear();
		tokens.clear();
		orders.clear();
	}
}
