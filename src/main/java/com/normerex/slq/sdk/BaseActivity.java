package com.normerex.slq.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.normerex.slq.sdk.utils.AppUtil;

/**
 * Base of the pay screens: shows the layout of onLayoutResId, binds the @TAInjectView fields,
 * then runs onAfterOnCreate. While open it is listed for AppUtil.clearActivity.
 */
public abstract class BaseActivity extends Activity {
	protected static NGListener listener;
	protected HttpActionFactory action;
	protected String order_no, order_name, order_money, notify_url, pay_platform, access_token, extend;

	public static void setListener(NGListener l) {
		throw new UnsupportedOperationException("issue 5");
	}

	public abstract int onLayoutResId();

	public abstract void onAfterOnCreate(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.activities.add(this);
		setContentView(onLayoutResId());
		BaseDialog.inject(this, getWindow().getDecorView());
		onAfterOnCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtil.activities.remove(this);
	}
}
