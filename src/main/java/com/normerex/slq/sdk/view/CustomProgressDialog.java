/*
 * A centered dialog that cannot be cancelled by touching outside it and shows one line of text;
 * the text can be set before or after its view is built.
 */
package com.normerex.slq.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import tw.com.beltetia.mycardsdk.R;

public class CustomProgressDialog extends Dialog{
	TextView tv_mes;
	String text = "加载中...";
	
	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
	}
	
	public CustomProgressDialog(Context context, String textt) {
		this(context);
		// A null or empty text keeps the default message.
		if (!TextUtils.isEmpty(textt)) {
			text = textt;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customprogressdialog);
		tv_mes = (TextView) findViewById(R.id.customprogressdialog_tv);
		tv_mes.setText(text);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		this.setCanceledOnTouchOutside(false);
	}
	
	public void setMessage(String text) {
		if (!TextUtils.isEmpty(text)) {
			this.text = text;
			// Before onCreate, tv_mes is still null, so the text is only stored; onCreate applies
			// it when it inflates the layout.
			if (tv_mes != null) {
				tv_mes.setText(text);
			}
		}
	}
}
