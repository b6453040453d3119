/*
 * Shows the MyCard payment choices and returns the picked one to the caller as an activity result.
 * A row click parses the tapped view's tag as an int, puts it under "tag" with RESULT_OK and
 * finishes. A back press also calls onDismiss on the inherited listener when one is set. The
 * nested handler weakly holds the activity and shows or hides an input dialog's soft keyboard.
 */
package com.normerex.slq.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

import tw.com.beltetia.mycardsdk.R;

public class PayMycardChannel extends BaseActivity {	
	static final String TAG = "PayMycardChannel";
	private InputDialog alert_input;
	InputMethodManager imm;
	private static final int SHOW_SOFTKEYBOARD = 2;
    private static final int HIDE_SOFTKEYBOARD = 3;
	MyHandler mHandler;

	@Override
	public int onLayoutResId() {
		return R.layout.vslq_selection_of_mycard_pay;
	}

	@Override	
	public void onAfterOnCreate(Bundle savedInstanceState) {
		mHandler = new MyHandler(this);
	}

	/**
	 * The tag must be a numeric string: "1" returns extra "tag" = 1, and a non-numeric tag throws
	 * NumberFormatException before any result is set.
	 */
	public void item_click(View v){
		int tag = Integer.parseInt(v.getTag().toString());
		Intent it = new Intent();
		it.putExtra("tag", tag);
		setResult(RESULT_OK, it);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a listener set notifies it first; every key, back included, is still passed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
			listener.onDismiss();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private static class MyHandler extends Handler {
		WeakReference<PayMycardChannel> mActivityReference;
		MyHandler(PayMycardChannel activity) {
			mActivityReference = new WeakReference<PayMycardChannel>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final PayMycardChannel act = mActivityReference.get();
			if (act != null) {
				switch (msg.what) {
				case SHOW_SOFTKEYBOARD:
					/*弹出小键盘*/
					act.imm.showSoftInput(act.alert_input.getEditView(), InputMethodManager.SHOW_FORCED);
					break;
				case HIDE_SOFTKEYBOARD:
					act.imm.hideSoftInputFromWindow(act.alert_input.getEditView().getWindowToken(), 0);	  
					act.alert_input.dismiss();
					break;
				} 
			}
		}
	}
}
