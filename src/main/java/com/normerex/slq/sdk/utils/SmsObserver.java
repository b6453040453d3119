package com.normerex.slq.sdk.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.List;

/**
 * 可以监听短信的Observer
 * 
 * 
 */
public class SmsObserver extends ContentObserver {

	public static final int SMS = 0x100;

	private Context mContext;
	private Handler mHandler;

	public SmsObserver(Context context, Handler handler) {
		super(handler);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Changes made through this observer's own writes are ignored.
		if (selfChange) {
			return;
		}

		Uri inboxUri = Uri.parse("content://sms/inbox");
		SMSManager smsManager = new SMSManager(mContext, inboxUri);
		// Only inbox messages whose body contains this notice phrase are considered.
		String where = "body like '%会员验证通知%'";
		List<SMSManager.SmsInfo> smsInfo = smsManager.getSmsInfo(where, null);
		if (smsInfo != null && smsInfo.size() > 0) {
			// Only the first row returned is used.
			SMSManager.SmsInfo sms = smsInfo.get(0);
			String checkcode = AppUtil.isNumber(sms.smsbody);
			// Nothing is sent when no code can be extracted. Otherwise the handler gets what=SMS
			// with the code as obj.
			if (!TextUtils.isEmpty(checkcode)) {
				mHandler.obtainMessage(SMS, checkcode).sendToTarget();
			}
		}
	}
}
