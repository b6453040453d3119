/*
 * Reports game events (first activation, registration, login and role level-up) to a fixed HTTP
 * endpoint. Each event method gathers device facts (a carrier name from the SIM subscriber ID,
 * Android release, network type, model and MAC), URL-encodes the free-text ones and builds a
 * query-style string. sendData passes that string to a background thread, which appends the Google
 * advertising ID and hands it to sendToPHP. sendToPHP Base64-encodes it, signs it and posts it
 * through the shared LoginInfoTask. initialize must run first, because it supplies the Activity
 * used for file and HTTP access and creates that task.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.sp.MAS.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

public class AdCollect {	
	private static final String XINYOU_NOTIFY_URL_ADAPI = "http://adreport.example/payment/report_transit.php";
	/**
	 * Sent as gid in every event report.
	 */
	private static final String XINYOU_ADAPI_GAME_ID = "10008";
	/**
	 * Appended to the Base64 payload before hashing to form the sign parameter, so the receiving
	 * server must hash with the same value to verify it.
	 */
	private static final String KEY = "YOUR_SIGN_KEY";
	
	private Activity mActivity = null;
	private LoginInfoTask mHttpTask = null;
	private String mGoogleAdID = null;
	private volatile String mData = "";
	
	/**
	 * onGameActive compares the whole file text with mRecordMsg, so a missing file, an empty file
	 * or any other content counts as not yet recorded.
	 */
	private final String mRecordFile = "adCollectRecord.txt";
	private final String mRecordMsg = "firstInstall=false;";
	
	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits, with single digits
	 * padded by a leading 0. For example, {0x0A, 0xFF} gives "0aff", and a 32-byte SHA-256 hash
	 * becomes 64 characters.
	 */
	private String byte2hex(byte[] b) // 二进制转字符串
	{
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++) {
			String stmp = Integer.toHexString(b[i] & 0xFF);
			if (stmp.length() == 1) {
				sb = sb.append("0").append(stmp);
			} else {
				sb = sb.append(stmp);
			}
		}
		return String.valueOf(sb);
	}

	/**
	 * Hashes the platform-default-charset bytes of data. On any exception it logs the error and
	 * returns the empty string, which is then sent as the sign.
	 */
	private String sha256(String data) {
		String digest = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
			byte[] hash = messageDigest.digest(data.getBytes());
			digest = byte2hex(hash);
		} catch (Exception ex) {
			System.out.println(ex.toString());
			ex.printStackTrace();
		}
		return digest;
	}

	/**
	 * Every report therefore sends is_crack=0.
	 */
	private static String isCrack() {
		return "0";
	}

	/**
	 * Uses MainActivity.singleton rather than mActivity. A null subscriber ID or a prefix not
	 * listed here yields "unknow". The carrier names are non-ASCII text, which is why callers
	 * URL-encode this value.
	 */
	private String getNetISPCode() {
		TelephonyManager telManager = (TelephonyManager) MainActivity.singleton
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取SIM卡的IMSI码，根据其前缀判断运营商
		String imsi = telManager.getSubscriberId();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				return "中国移动";
			} else if (imsi.startsWith("46001")) {
				return "中国联通";
			} else if (imsi.startsWith("46003")) {
				return "中国电信";
			}
		}
		return "unknow";
	}

	/**
	 * Wi-Fi gives "WIFI", and the listed mobile subtypes map to "2G", "3G" or "4G", so an LTE
	 * connection gives "4G". Any other subtype, any other connection type, or no active network
	 * gives "".
	 */
	private String getNetworkType() {
		String NetWorkType = "";
		ConnectivityManager connMgr = (ConnectivityManager) MainActivity.singleton
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int type = networkInfo.getType();
			int subType = networkInfo.getSubtype();
			if (ConnectivityManager.TYPE_WIFI == type) {
				NetWorkType = "WIFI";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (subType) {
				case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
					NetWorkType = "3G";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
				case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
					NetWorkType = "2G";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
					NetWorkType = "3G";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
					NetWorkType = "4G";
					break;
				default:
					NetWorkType = "";
				}
			}
		}
		return NetWorkType;
	}

	private String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * Walks every network interface and keeps the hex of the last one that reports a hardware
	 * address, so the result depends on interface order. For example, the bytes 0x02, 0x00, 0xAB
	 * give "0200ab". If no interface reports an address, or listing the interfaces throws
	 * SocketException, the result is "".
	 */
	private String getMacAddress() {
		String macSerial = "";
		try {
			Enumeration<NetworkInterface> e = NetworkInterface
					.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				byte[] macArr = ni.getHardwareAddress();
				if (macArr != null) {
					// Reset for each interface so that two addresses are never concatenated.
					macSerial = "";
					for (int i = 0; i < macArr.length; i++) {
						String t = Integer
								.toHexString(macArr[i] >= 0 ? macArr[i] : macArr[i] + 256);
						if (t.length() < 2)
							macSerial += "0" + t;
						else
							macSerial += t;
					}
					Log.d("###", macSerial);
				}
			}
		} catch (SocketException ex) {
		}
		return macSerial;
	}

	/**
	 * A blocking call into Play services, so it is only made from sendData's background thread.
	 * Any of the caught failures leaves the result as "".
	 */
	private String getGoogleAdID() {
		String ID = "";
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.singleton);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		if (adInfo != null)
			ID = adInfo.getId();
		return ID;
	}

	/**
	 * Must be called before any event method. Repeated calls replace the Activity but keep the
	 * existing LoginInfoTask.
	 */
	void initialize(Activity activity) {
		this.mActivity = activity;
		if (mHttpTask == null) {
			mHttpTask = new LoginInfoTask();
		}
	}

	/**
	 * The payload is Base64 of the pack's default-charset bytes. The sign is the hex SHA-256 of
	 * that Base64 text followed by KEY, so the server can recompute it. Responses are only logged.
	 */
	private void sendToPHP(String pack) {
		String data = Base64.encode(pack.getBytes());
		String sign = sha256(data + KEY);

		final ArrayList<NameValuePair> keyValueArray = new ArrayList<NameValuePair>();
		keyValueArray.add(new BasicNameValuePair("data", data));
		keyValueArray.add(new BasicNameValuePair("sign", sign));
		// LoginInfoTask cancels its previously tracked request, so when two events are sent close
		// together only the later one may complete.
		mHttpTask.doRequest(mActivity, new SdkHttpListener() {
			@Override
			public void onResponse(String response) {
				if (response.length() > 0) {
					Log.d("AdCollect", response);
				}
			}

			@Override
			public void onCancelled() {}
		}, XINYOU_NOTIFY_URL_ADAPI, keyValueArray);
	}

	/**
	 * The ad ID is cached in mGoogleAdID after the first lookup. A failed lookup stores "" rather
	 * than null, so it is not looked up again.
	 */
	private void sendData(final String data) {
		mData = data;
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (mGoogleAdID == null)
					mGoogleAdID = getGoogleAdID();
				sendToPHP(data + "&google_adid=" + mGoogleAdID);
			}
		}.start();
	}

	/**
	 * Overwrites the file in private mode. Any failure is ignored, so the marker may not be
	 * written, and the next onGameActive then reports again.
	 */
	private void writeFileData(String fileName, String message) {
		try {
			FileOutputStream fout = mActivity.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			byte[] bytes = message.getBytes();
			try (fout) {
				fout.write(bytes);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole file with a single read sized by available() and decodes it as UTF-8. A
	 * missing file or any error returns "".
	 */
	private String readFileData(String fileName) {
		String res = "";
		try {
			FileInputStream fin = mActivity.openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * The marker is written as soon as the send thread is started, without waiting for a response,
	 * so later calls skip the report whatever the request's outcome.
	 */
	public void onGameActive() {
		if (!readFileData(mRecordFile).equals(mRecordMsg))

		{
			String is_crack, gid, net_isp, os_ver, netconn_type, machine_version, mac;
			is_crack = isCrack();
			gid = XINYOU_ADAPI_GAME_ID;
			net_isp = getNetISPCode();
			os_ver = Build.VERSION.RELEASE;
			netconn_type = getNetworkType();
			machine_version = getDeviceName();
			mac = getMacAddress();
			// Only free-text fields are encoded; is_crack, gid and netconn_type are fixed ASCII
			// values.
			try {
				net_isp = URLEncoder.encode(net_isp, "utf-8");
				os_ver = URLEncoder.encode(os_ver, "utf-8");
				machine_version = URLEncoder.encode(machine_version, "utf-8");
				mac = URLEncoder.encode(mac, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// On Wi-Fi with an unmatched SIM the result starts
			// do=active&is_crack=0&gid=10008&net_isp=unknow and ends
			// &netconn_type=WIFI&machine_version=…&mac=…&os=android&adid=0. sendData then appends
			// &google_adid=.
			String strAdapiInput = "do=active";
			strAdapiInput += "&is_crack=" + is_crack;
			strAdapiInput += "&gid=" + gid;
			strAdapiInput += "&net_isp=" + net_isp;
			strAdapiInput += "&os_ver=" + os_ver;
			strAdapiInput += "&netconn_type=" + netconn_type;
			strAdapiInput += "&machine_version=" + machine_version;
			strAdapiInput += "&mac=" + mac;
			strAdapiInput += "&os=" + "android";
			strAdapiInput += "&adid=" + "0";
			sendData(strAdapiInput);
			writeFileData(mRecordFile, mRecordMsg);
		}
	}

	/**
	 * Sends the same device fields as activation, plus the encoded user name and a fixed uid of 0.
	 * It is sent on every call, with no marker check.
	 */
	public void onUserRegist(String user_name) {
		String is_crack, gid, net_isp, os_ver, netconn_type, machine_version, mac;
		is_crack = isCrack();
		gid = XINYOU_ADAPI_GAME_ID;
		net_isp = getNetISPCode();
		os_ver = Build.VERSION.RELEASE;
		netconn_type = getNetworkType();
		machine_version = getDeviceName();
		mac = getMacAddress();
		try {
			user_name = URLEncoder.encode(user_name, "utf-8");
			net_isp = URLEncoder.encode(net_isp, "utf-8");
			os_ver = URLEncoder.encode(os_ver, "utf-8");
			machine_version = URLEncoder.encode(machine_version, "utf-8");
			mac = URLEncoder.encode(mac, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String strAdapiInput = "do=reg";
		strAdapiInput += "&is_crack=" + is_crack;
		strAdapiInput += "&gid=" + gid;
		strAdapiInput += "&user_name=" + user_name;
		strAdapiInput += "&uid=" + "0";
		strAdapiInput += "&net_isp=" + net_isp;
		strAdapiInput += "&os_ver=" + os_ver;
		strAdapiInput += "&netconn_type=" + netconn_type;
		strAdapiInput += "&machine_version=" + machine_version;
		strAdapiInput += "&mac=" + mac;
		strAdapiInput += "&os=" + "android";
		strAdapiInput += "&adid=" + "0";

		sendData(strAdapiInput);
	}

	/**
	 * Unlike user_name, role_id and platform are inserted as given without URL encoding. server_id
	 * is written in decimal.
	 */
	public void onUserLogin(int server_id, String user_name, String role_id,
			String platform) {
		String is_crack, gid, net_isp, os_ver, netconn_type, machine_version, mac;
		is_crack = isCrack();
		gid = XINYOU_ADAPI_GAME_ID;
		net_isp = getNetISPCode();
		os_ver = Build.VERSION.RELEASE;
		netconn_type = getNetworkType();
		machine_version = getDeviceName();
		mac = getMacAddress();
		try {
			user_name = URLEncoder.encode(user_name, "utf-8");
			net_isp = URLEncoder.encode(net_isp, "utf-8");
			os_ver = URLEncoder.encode(os_ver, "utf-8");
			machine_version = URLEncoder.encode(machine_version, "utf-8");
			mac = URLEncoder.encode(mac, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String strAdapiInput = "do=login";
		strAdapiInput += "&is_crack=" + is_crack;
		strAdapiInput += "&gid=" + gid;
		strAdapiInput += "&user_name=" + user_name;
		strAdapiInput += "&uid=" + "0";
		strAdapiInput += "&role_id=" + role_id;
		strAdapiInput += "&server_id=" + server_id;
		strAdapiInput += "&platform=" + platform;
		strAdapiInput += "&net_isp=" + net_isp;
		strAdapiInput += "&os_ver=" + os_ver;
		strAdapiInput += "&netconn_type=" + netconn_type;
		strAdapiInput += "&machine_version=" + machine_version;
		strAdapiInput += "&mac=" + mac;
		strAdapiInput += "&os=" + "android";
		strAdapiInput += "&adid=" + "0";

		sendData(strAdapiInput);
	}

	/**
	 * Sends level and server_id in decimal, and netconn_type and mac as the only device fields.
	 */
	public void onRoleLevelUp(int server_id, String user_name, String role_id,
			int level, String platform) {
		String is_crack, gid, net_isp, os_ver, netconn_type, machine_version, mac;
		is_crack = isCrack();
		gid = XINYOU_ADAPI_GAME_ID;
		net_isp = getNetISPCode();
		os_ver = Build.VERSION.RELEASE;
		netconn_type = getNetworkType();
		machine_version = getDeviceName();
		mac = getMacAddress();
		try {
			user_name = URLEncoder.encode(user_name, "utf-8");
			net_isp = URLEncoder.encode(net_isp, "utf-8");
			os_ver = URLEncoder.encode(os_ver, "utf-8");
			machine_version = URLEncoder.encode(machine_version, "utf-8");
			mac = URLEncoder.encode(mac, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String strAdapiInput = "do=update_level";
		strAdapiInput += "&is_crack=" + is_crack;
		strAdapiInput += "&gid=" + gid;
		strAdapiInput += "&server_id=" + server_id;
		strAdapiInput += "&user_name=" + user_name;
		strAdapiInput += "&level=" + level;
		strAdapiInput += "&role_id=" + role_id;
		strAdapiInput += "&platform=" + platform;
		strAdapiInput += "&netconn_type=" + netconn_type;
		strAdapiInput += "&mac=" + mac;
		strAdapiInput += "&os=" + "android";
		strAdapiInput += "&adid=" + "0";

		sendData(strAdapiInput);
	}

}
