/*
 * Shows the result of account recovery. onAfterOnCreate writes the email passed in through
 * setEmail into the link-aware text view and makes a tapped link copy its URL with a toast. The
 * button's click attribute routes to know, which dismisses the dialog.
 */
package com.normerex.slq.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.MyToast;
import com.normerex.slq.sdk.view.UrlTextView;
import com.ta.annotation.TAInjectView;

import tw.com.beltetia.mycardsdk.R;

/**
 * 找回密码结果对话框
 */
public class FindpassResultDialog extends BaseDialog {

    @TAInjectView(click="know",name="btn_register")
    Button btn;
    @TAInjectView(name="tv_findpass")
    UrlTextView tv_email;
    String email;

    /**
     * The field is read only in onAfterOnCreate, so a value set after that never reaches the text
     * view.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public FindpassResultDialog(Context context, Intent intent) {
        super(context, intent);
    }

    public FindpassResultDialog(Context context) {
        super(context);
    }

    @Override
    public int onLayoutResId() {
        return R.layout.dialog_findpass_result;
    }

    @Override
    public void onAfterOnCreate() {
        // A null or empty email leaves the text that the layout defines.
        if(!TextUtils.isEmpty(email)){
            tv_email.setText(email);
        }
        tv_email.setOnUrlLinkListener(new UrlTextView.OnUrlLinkListener() {
            @Override
            public void onLink(String url, View view) {
                copy(url);
            }
        });
    }

    public void know(View view){
        dismiss();
    }

    public void copy(String url){
        AppUtil.copy(url,mContext);
        MyToast.show(mContext,AppUtil.getString(mContext,R.string.msg_copy_info));
    }


}
