/*
 * Shows the Coda Pay Philippines choices and hands the picked one back as an activity result. A
 * row click turns the tapped view's tag into an int extra and finishes. A back press also notifies
 * the inherited listener when one is set. The nested handler holds the activity weakly and shows
 * or hides the soft keyboard of an input dialog.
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

public class PayCodaPhilippinesChannel extends BaseActivity {	
	static final String TAG = "PayCodaPhilippinesChannel";
	private InputDialog alert_input;
	InputMethodManager imm;
	private static final int SHOW_SOFTKEYBOARD = 2;
	private static final int HIDE_SOFTKEYBOARD = 3;
	MyHandler mHandler;

	@Override
	public int onLayoutResId() {
		return R.layout.vslq_selection_of_coda_pay_phi;
	}

	@Override	
	public void onAfterOnCreate(Bundle savedInstanceState) {
		mHandler = new MyHandler(this);
	}

	/**
	 * The view's tag must parse as an int: tag "3" gives result extra "tag" = 3, and anything else
	 * throws NumberFormatException with no result set.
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
		WeakReference<PayCodaPhilippinesChannel> mActivityReference;
		MyHandler(PayCodaPhilippinesChannel activity) {
			mActivityReference = new WeakReference<PayCodaPhilippinesChannel>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final PayCodaPhilippinesChannel act = mActivityReference.get();
			if (act != null) {
				switch (msg.what) {
				case SHOW_SOFTKEYBOARD:
					/*弹出小键盘*/
					act.imm.showSoftInput(act.alert_input.getEditView(), InputMethodManager.SHOW_FORCED);
					break;
				// Hides the keyboard before dismissing, while the edit view is still attached and
				// has a window token.
				case HIDE_SOFTKEYBOARD:
					act.imm.hideSoftInputFromWindow(act.alert_input.getEditView().getWindowToken(), 0);	  
					act.alert_input.dismiss();
					break;
				} 
			}
		}
	}
}
