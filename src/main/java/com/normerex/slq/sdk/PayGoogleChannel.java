/*
 * Lists six Google Play coin packs and returns the tapped one as an activity result. onCreate
 * reads the "area" extra and writes NT or USD prices into the six injected labels. A row click
 * sends back the row view's numeric tag and finishes. A back press also notifies the inherited
 * listener when one is set. The nested handler weakly references the activity and shows or hides
 * an input dialog's soft keyboard.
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

public class PayGoogleChannel extends BaseActivity {
	static final String TAG = "PayGoogleChannel";
	@TAInjectView(name = "item_googlewallet_tv1")
	TextView item_googlewallet_tv1;
	@TAInjectView(name = "item_googlewallet_tv2")
	TextView item_googlewallet_tv2;
	@TAInjectView(name = "item_googlewallet_tv3")
	TextView item_googlewallet_tv3;
	@TAInjectView(name = "item_googlewallet_tv4")
	TextView item_googlewallet_tv4;
	@TAInjectView(name = "item_googlewallet_tv5")
	TextView item_googlewallet_tv5;
	@TAInjectView(name = "item_googlewallet_tv6")
	TextView item_googlewallet_tv6;
	MyHandler mHandler;
	private InputDialog alert_input;
	InputMethodManager imm;
	private static final int SHOW_SOFTKEYBOARD = 2;
    private static final int HIDE_SOFTKEYBOARD = 3;
	/**
	 * Pricing region from the launching intent, compared only against epat_gangaotai.
	 */
	private int area=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Read after super.onCreate has run. A missing "area" extra reads as 0, which takes the
		// USD branch unless epat_gangaotai is itself 0.
		area = getIntent().getIntExtra("area", 0);
		// Only Hong Kong, Macau and Taiwan get the NT labels, and any other value gets USD. Both
		// sets list the same six coin amounts, 60 to 5,940.
		if(area == PayActivityChannel.EPayAreaType.epat_gangaotai){
			item_googlewallet_tv1.setText("60 Game Coins for NT30");
			item_googlewallet_tv2.setText("300 Game Coins for NT150");
			item_googlewallet_tv3.setText("960 Game Coins for NT480");
			item_googlewallet_tv4.setText("1,980 Game Coins for NT990");
			item_googlewallet_tv5.setText("3,000 Game Coins for NT1,500");
			item_googlewallet_tv6.setText("5,940 Game Coins for NT2,970");
		}else {
			item_googlewallet_tv1.setText("60 Game Coins for USD1");
			item_googlewallet_tv2.setText("300 Game Coins for USD5");
			item_googlewallet_tv3.setText("960 Game Coins for USD16");
			item_googlewallet_tv4.setText("1,980 Game Coins for USD33");
			item_googlewallet_tv5.setText("3,000 Game Coins for USD50");
			item_googlewallet_tv6.setText("5,940 Game Coins for USD99");
		}
	}

	@Override
	public int onLayoutResId() {
		return R.layout.vslq_selection_of_google_pay;
	}

	@Override
	public void onAfterOnCreate(Bundle savedInstanceState) {
		mHandler = new MyHandler(this);
	}
	

	
	/**
	 * Returns the tapped row's tag as an int: tag "4" gives extra "tag" = 4 with RESULT_OK, and a
	 * non-numeric tag throws NumberFormatException.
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
		// Only the back key with a listener present triggers onDismiss; every key still goes to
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
		WeakReference<PayGoogleChannel> mActivityReference;
		MyHandler(PayGoogleChannel activity) {
			mActivityReference = new WeakReference<PayGoogleChannel>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is dropped; the weak reference keeps
			// queued messages from holding it alive.
			final PayGoogleChannel act = mActivityReference.get();
			if (act != null) {
				switch (msg.what) {
				case SHOW_SOFTKEYBOARD:
					/*弹出小键盘*/
					act.imm.showSoftInput(act.alert_input.getEditView(), InputMethodManager.SHOW_FORCED);
					break;
				case HIDE_SOFTKEYBOARD:
					// The keyboard is hidden first, using the edit view's window token while the
					// dialog is still shown, and then the dialog is dismissed.
					act.imm.hideSoftInputFromWindow(act.alert_input.getEditView().getWindowToken(), 0);	  
					act.alert_input.dismiss();
					break;
				} 
			}
		}
	}
}
