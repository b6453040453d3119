/*
 * Shows a one-field input dialog in the CustomProgressDialog style, with OK and cancel buttons
 * whose click handlers the caller attaches. Pressing the keyboard's Go or Done action triggers the
 * OK button, and a touch outside the dialog does not close it.
 */
package com.normerex.slq.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.beltetia.mycardsdk.R;

class InputDialog extends Dialog {
	EditText et;
	Button btn_ok;
	Button btn_cancel;

	public InputDialog(Context context, int theme) {
		// The theme argument is ignored; both constructors use R.style.CustomProgressDialog.
		super(context, R.style.CustomProgressDialog);
	}

	public InputDialog(Context cont) {
		super(cont, R.style.CustomProgressDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_dialog);
		// The views are looked up only here, so the two button setters and getEditView work only
		// after the dialog has been created, for example by show().
		et = (EditText) findViewById(R.id.cb);
		btn_ok = (Button) findViewById(R.id.btn_login);
		btn_cancel = (Button) findViewById(R.id.btn_register);
		setCanceledOnTouchOutside(false);
		onActionDone();
	}

	public void setOkBtnListener(View.OnClickListener l) {
		btn_ok.setOnClickListener(l);
	}

	public void setCancelBtnListener(View.OnClickListener l) {
		btn_cancel.setOnClickListener(l);
	}

	public void onActionDone() {
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					btn_ok.performClick();
					// Returning true consumes Go or Done so the editor takes no further default
					// action; any other action returns false.
					return true;
				}
				return false;
			}
		});
	}

	public EditText getEditView() {
		return this.et;
	}
}
