package com.normerex.slq.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SMS rows of a content uri (such as content://sms/inbox), newest first.
 */
public class SMSManager {
	private final Context context;
	private final Uri uri;

	public SMSManager(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/** The rows matching where, whose ? marks take args in order. */
	public List<SmsInfo> getSmsInfo(String where, String[] args) {
		List<SmsInfo> list = new ArrayList<SmsInfo>();
		Cursor c = context.getContentResolver().query(uri, new String[] { "body" }, where, args, "date desc");
		if (c != null) {
			while (c.moveToNext()) {
				SmsInfo info = new SmsInfo();
				info.smsbody = c.getString(0);
				list.add(info);
			}
			c.close();
		}
		return list;
	}

	public static class SmsInfo {
		public String smsbody;
	}
}
