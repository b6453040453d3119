package com.normerex.slq.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.normerex.slq.sdk.BaseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
	/** The SDK dialogs now shown and the pay screens now open (BaseDialog and BaseActivity keep them). */
	public static final List<Dialog> dialogs = new ArrayList<Dialog>();
	public static final List<Activity> activities = new ArrayList<Activity>();

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/** {"state", "errorNum", "msg", "access_token", "platform", "open_id"} of a login result. */
	public static String getJsonResult(boolean state, int errorNum, String msg, String access_token, String platform, String open_id) {
		return json("state", state, "errorNum", errorNum, "msg", msg, "access_token", access_token, "platform", platform, "open_id", open_id);
	}

	/** {"state", "errorNum", "msg", "orderMoney"} of a pay result. */
	public static String getJsonResult(boolean state, int errorNum, String msg, String money) {
		return json("state", state, "errorNum", errorNum, "msg", msg, "orderMoney", money);
	}

	private static String json(Object... pairs) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				obj.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return obj.toString();
	}

	/**
	 * Puts "sign": the MD5 of the pairs key=value joined with "&" in the map's order (a TreeMap
	 * gives key order), then "&app_client_secret=" and the client secret. A null value counts as "".
	 */
	public static void getSignParams(Map<String, String> params) {
		sign(params, "app_client_secret", BaseConfig.APP_CLIENT_SECRET);
	}

	/** As getSignParams, with "&app_server_secret=" and the game server's secret. */
	public static void getSignParamsForServer(Map<String, String> params, String app_server_secret) {
		sign(params, "app_server_secret", app_server_secret);
	}

	private static void sign(Map<String, String> params, String secretName, String secret) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('&');
		}
		sb.append(secretName).append('=').append(secret);
		params.put("sign", MD5.MD5(sb.toString()));
	}

	public static Dialog showDialog(Context context, String msg) {
		return showDialog(context, msg, 0);
	}

	/** A message dialog with an OK button; a nonzero error code is shown after the message. */
	public static Dialog showDialog(Context context, String msg, int error_code) {
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(withCode(msg, error_code))
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	public static Dialog showCustomDialog(Activity context, String msg) {
		return showCustomDialog(context, msg, false, context.getString(android.R.string.ok), null);
	}

	public static Dialog showCustomDialog(Activity context, String msg, int error_code, View.OnClickListener l) {
		return showCustomDialog(context, withCode(msg, error_code), false, context.getString(android.R.string.ok), l);
	}

	/** A message dialog whose one button, labelled btn, closes it and then runs l (when given). */
	public static Dialog showCustomDialog(Activity context, String msg, boolean cancelable, String btn, final View.OnClickListener l) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg).setCancelable(cancelable)
				.setPositiveButton(btn, null).create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (l != null) {
					l.onClick(v);
				}
			}
		});
		return dialog;
	}

	private static String withCode(String msg, int error_code) {
		return error_code == 0 ? msg : msg + " (" + error_code + ")";
	}

	public static void clearDialog() {
		for (Dialog d : new ArrayList<Dialog>(dialogs)) {
			d.dismiss();
		}
		dialogs.clear();
	}

	public static void clearActivity() {
		for (Activity a : new ArrayList<Activity>(activities)) {
			a.finish();
		}
		activities.clear();
	}

	/** min to 50 letters or digits. */
	public static boolean isLetter(String s, int min) {
		return s.matches("[A-Za-z0-9]{" + min + ",50}");
	}

	/** 6 to 20 printable characters without spaces (msg_pass_invalid). */
	public static boolean isPassword(String s) {
		return s.matches("[\\x21-\\x7E]{6,20}");
	}

	public static boolean isDeviceOnline(Context context) {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static String getMacAddress(Context context) {
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	public static void copy(String text, Context context) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** The first run of digits in s (such as a check code in an SMS), or "". */
	public static String isNumber(String s) {
		Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
		return m.find() ? m.group() : "";
	}
}
