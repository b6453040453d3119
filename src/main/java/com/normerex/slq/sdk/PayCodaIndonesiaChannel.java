/*
 * Shows the Coda Pay Indonesia choices and returns the picked one to the caller as an activity
 * result. On creation it may hide rows 5 to 7, depending on the "tag" extra. A row click reads the
 * tapped view's tag and finishes with it. A back press first tells the inherited listener, if one
 * is set, that the screen is being dismissed. The nested handler holds the activity weakly and
 * shows or hides the soft keyboard for an input dialog.
 */
package com.normerex.slq.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ta.annotation.TAInjectView;

import java.lang.ref.WeakReference;

import tw.com.beltetia.mycardsdk.R;

public class PayCodaIndonesiaChannel extends BaseActivity {	
	static final String TAG = "PayCodaIndonesiaChannel";
	private InputDialog alert_input;
	InputMethodManager imm;
	/**
	 * The annotation name, not the field name, picks the layout view: item_coda_seprator_5 is
	 * bound from item_seprator_codapay_5.
	 */
	@TAInjectView(name = "item_coda_ind5")
	View item_coda_ind5;
	@TAInjectView(name = "item_coda_ind6")
	View item_coda_ind6;
	@TAInjectView(name = "item_coda_ind7")
	View item_coda_ind7;
	@TAInjectView(name = "item_seprator_codapay_5")
	View item_coda_seprator_5;
	@TAInjectView(name = "item_seprator_codapay_6")
	View item_coda_seprator_6;
	@TAInjectView(name = "item_coda_ind5_view")	
	TextView item_coda_ind5_view;
	private static final int SHOW_SOFTKEYBOARD = 2;
	private static final int HIDE_SOFTKEYBOARD = 3;
	MyHandler mHandler;

	@Override
	public int onLayoutResId() {
		return R.layout.vslq_selection_of_coda_pay_ind;
	}

	@Override	
	public void onAfterOnCreate(Bundle savedInstanceState) {
		mHandler = new MyHandler(this);
		// A missing "tag" extra reads as 0 and leaves every row visible. Only Telkomsel hides rows 5
		// to 7 and their separators.
		int tag = getIntent().getIntExtra("tag", 0);
		if(tag==PayActivityChannel.EPayChannelType.epct_coda_telkomsel)
		{
			item_coda_ind5.setVisibility(View.GONE);
			item_coda_seprator_5.setVisibility(View.GONE);
			item_coda_ind6.setVisibility(View.GONE);
			item_coda_seprator_6.setVisibility(View.GONE);
			item_coda_ind7.setVisibility(View.GONE);
		}
	}

	/**
	 * The tapped view's tag must be a numeric string. A tag of "5" returns extra "tag" = 5 with
	 * RESULT_OK, while a non-numeric tag throws NumberFormatException before any result is set.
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
		// Both branches defer to the superclass; only a back press with a listener set also calls
		// onDismiss first.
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
		WeakReference<PayCodaIndonesiaChannel> mActivityReference;
		MyHandler(PayCodaIndonesiaChannel activity) {
			mActivityReference = new WeakReference<PayCodaIndonesiaChannel>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final PayCodaIndonesiaChannel act = mActivityReference.get();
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
