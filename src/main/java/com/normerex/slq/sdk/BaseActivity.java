package com.normerex.slq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.normerex.slq.sdk.utils.AppUtil;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

/**
 * Base of the pay screens: reads the order from the intent's extras and the token stored at
 * login, shows the layout of onLayoutResId, binds the @TAInjectView fields, then runs
 * onAfterOnCreate. While open it is listed for AppUtil.clearActivity.
 */
public abstract class BaseActivity extends Activity {
	protected static NGListener listener;
	protected HttpActionFactory action;
	protected String order_no, order_name, order_money, notify_url, pay_platform, access_token, extend;

	public static void setListener(NGListener l) {
		listener = l;
	}

	public abstract int onLayoutResId();

	public abstract void onAfterOnCreate(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.activities.add(this);
		Intent it = getIntent();
		order_no = it.getStringExtra("ORDER_NO");
		order_name = it.getStringExtra("ORDER_NAME");
		order_money = it.getStringExtra("ORDER_MONEY");
		notify_url = it.getStringExtra("NOTIFY_URL");
		extend = it.getStringExtra("EXTEND");
		TAIConfig config = TAPreferenceConfig.getPreferenceConfig(this);
		config.loadConfig();
		access_token = config.getString("access_token", "");
		action = new HttpActionFactory(this, listener, it);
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
