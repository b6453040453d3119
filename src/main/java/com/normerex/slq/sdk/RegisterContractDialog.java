/*
 * Dialog that shows the contract page from the app's assets in a web view, with cancel and accept
 * buttons. Cancel only dismisses. Accept dismisses and opens a FastRegisterDialog built from the
 * same context and intent, passing the listener on.
 */
package com.normerex.slq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ta.annotation.TAInjectView;

import tw.com.beltetia.mycardsdk.R;

public class RegisterContractDialog extends BaseDialog implements View.OnClickListener{
	@TAInjectView(name="cb")
	WebView webview;
	@TAInjectView(name="btn_register")
	Button btn_cancel;
	@TAInjectView(name="btn_login")
	Button btn_ok;
	public RegisterContractDialog(Context context, Intent it) {
		super(context, it);
	}
	public RegisterContractDialog(Context context){
		super(context);
	}
	@Override
	public void onAfterOnCreate(){
		// A transparent background lets the drawable set next show behind the page.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setBackgroundResource(R.drawable.input_box_);
		webview.loadUrl("file:///android_asset/contract.html");
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}
	@Override
	public int onLayoutResId(){
		return R.layout.dialog_registercontract;
	}
	@Override
	public void onClick(View v) {
		// Matched by identity against the injected buttons: btn_cancel is bound from id
		// btn_register and btn_ok from btn_login.
		if(v == btn_cancel){
			dismiss();
		}else if(v == btn_ok){
			dismiss();
			FastRegisterDialog fastRegister = new FastRegisterDialog(mContext, intent);
			fastRegister.setListener(listener);
			fastRegister.show();
		}
	}
	
	
	
}
