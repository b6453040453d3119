/*
 * Activity that lets the user pick a payment area, then hands off to PayActivityChannel. The
 * chosen view's tag is parsed as an int and added as the "area" extra to this activity's own
 * intent, which still carries the extras set by showCharge. This screen then finishes. Pressing
 * back notifies the inherited listener's onDismiss. A weakly referencing handler shows or hides
 * the soft keyboard for an input dialog.
 */
package com.normerex.slq.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ta.annotation.TAInjectView;

import java.lang.ref.WeakReference;

import tw.com.beltetia.mycardsdk.R;

public class PayActivityArea extends BaseActivity {
	static final String TAG = "PayActivityArea";

    private InputDialog alert_input;
	InputMethodManager imm;
	MyHandler mHandler;
	/**
	 * Message codes handled by MyHandler: one shows the keyboard for the input dialog's edit view,
	 * the other hides it and closes the dialog.
	 */
	private static final int SHOW_SOFTKEYBOARD = 2;
	private static final int HIDE_SOFTKEYBOARD = 3;
	@TAInjectView(name = "item_Thailand") View item_Thailand;
	@TAInjectView(name = "item_Malysia") View item_Malysia;
	@TAInjectView(name = "item_Singapore") View item_Singapore;
	@TAInjectView(name = "item_Indonesia") View item_Indonesia;
	@TAInjectView(name = "item_gat") View item_gat;
	@TAInjectView(name = "item_Philippines") View item_Philippines;
	@TAInjectView(name = "item_seprator2") View item_seprator2;
	@TAInjectView(name = "item_seprator3") View item_seprator3;
	@TAInjectView(name = "item_seprator4") View item_seprator4;
	@TAInjectView(name = "item_seprator5") View item_seprator5;
	@TAInjectView(name = "item_seprator6") View item_seprator6;
	
	@Override
	public int onLayoutResId() {
		return R.layout.activity_pay_area;
	}

	@Override
	public void onAfterOnCreate(Bundle savedInstanceState) {
        mHandler = new MyHandler(this);
	}

	/**
	 * The view's tag must be a numeric string, otherwise parseInt throws. For example, a tag of
	 * "3" puts area=3 into the intent. The incoming intent is reused so that extras such as
	 * platform carry over, and finish keeps this screen out of the back stack.
	 */
	public void item_click(View v) {
		int tag = Integer.parseInt(v.getTag().toString());
		Intent intent = getIntent();
		
		intent.putExtra("area", tag);
		intent.setClass(this, PayActivityChannel.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown still runs, so back closes the activity after the listener has been
		// told.
		if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
			listener.onDismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    /**
     * Holds the activity through a WeakReference so that queued messages do not keep it alive.
     * Messages arriving after it has been collected are ignored.
     */
    private static class MyHandler extends Handler {
        WeakReference<PayActivityArea> mActivityReference;

        MyHandler(PayActivityArea activity) {
            mActivityReference = new WeakReference<PayActivityArea>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PayActivityArea act = mActivityReference.get();
            if (act != null) {
                switch (msg.what) {

                    case SHOW_SOFTKEYBOARD:
                        act.imm.showSoftInput(act.alert_input.getEditView(), InputMethodManager.SHOW_FORCED);
                        break;
                    case HIDE_SOFTKEYBOARD:
                        act.imm.hideSoftInputFromWindow(act.alert_input.getEditView().getWindowToken(), 0); // 强制隐藏键盘
                        act.alert_input.dismiss();
                        break;
                }
            }
        }
    }
}
