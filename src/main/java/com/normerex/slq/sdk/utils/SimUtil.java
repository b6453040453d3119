package com.normerex.slq.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 获取sim卡的相关信息
 * 
 */
public class SimUtil {
	/**
	 * 获取手机号
	 * 
	 * 
	 * @return sim卡的手机号码
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This can be null when the number is unavailable; that case returns "".
		String phone = tm.getLine1Number();
		// Removes every "+86", not just a leading one; "+8613800000000" becomes "13800000000".
		return (null == phone) ? ("") : (phone.replace("+86", ""));
	}

	/**
	 * 获取国家
	 * 
	 * 
	 * @return sim卡的国家
	 */
	public static String getCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This can be empty when no SIM is present.
		return tm.getSimCountryIso();
	}
}
