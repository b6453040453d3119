package com.normerex.slq.sdk;

import android.app.Activity;
import android.view.View;

import com.normerex.slq.sdk.utils.AppUtil;

import tw.com.beltetia.mycardsdk.R;

/** The panel shown when the server could not confirm a Google purchase after the retries; its button goes on. */
public class LineViewManager {
	Activity mContext;

	public LineViewManager(Activity context) {
		mContext = context;
	}

	public void show(View.OnClickListener listener) {
		AppUtil.showCustomDialog(mContext, AppUtil.getString(mContext, R.string.msg_billing_later), false,
				mContext.getString(android.R.string.ok), listener);
	}
}
