/*
 * Lets the user ask for account recovery by username. onAfterOnCreate fills the field with the
 * saved "username" preference after DES-decrypting it with the client secret. submit validates the
 * entry and then calls action.findPass. On success it reads "email" from the JSON reply, hands it
 * to a FindpassResultDialog that shares this dialog's intent and listener, and dismisses itself.
 * Tapping a link in the text view copies its URL to the clipboard.
 */
package com.normerex.slq.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.DES;
import com.normerex.slq.sdk.utils.MyToast;
import com.normerex.slq.sdk.view.UrlTextView;
import com.ta.annotation.TAInjectView;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;

/**
 * 找回密码对话框
 */
public class FindpassDialog extends BaseDialog {

    static final String TAG="FindpassDialog";

    /**
     * The click attribute sends taps on this button to submit(View).
     */
    @TAInjectView(click="submit",name="btn_register")
    Button btn;
    @TAInjectView(name="et_user")
    EditText et_user;
    @TAInjectView(name="tv_findpass")
    UrlTextView tv_email;

    public FindpassDialog(Context context, Intent intent) {
        super(context, intent);
    }

    public FindpassDialog(Context context) {
        super(context);
    }

    @Override
    public int onLayoutResId() {
        return R.layout.dialog_findpass;
    }

    @Override
    public void onAfterOnCreate() {
        TAIConfig config=TAPreferenceConfig.getPreferenceConfig(getContext());
        config.loadConfig();
        String username=config.getString("username","");
        String deUsername=username;
        // If decryption throws, deUsername keeps the raw stored string it was set to, so the field
        // still gets filled.
        try{
            DES des=new DES(BaseConfig.APP_CLIENT_SECRET);
            deUsername=des.decrypt(username);
        }catch (Exception e){
            e.printStackTrace();
        }
        et_user.setText(deUsername);

        tv_email.setOnUrlLinkListener(new UrlTextView.OnUrlLinkListener() {
            @Override
            public void onLink(String url, View view) {
                copy(url);
            }
        });
    }

    public void submit(View view){
        final String user=et_user.getText().toString();
        if(check(user)){
            action.findPass(user,new HttpActionFactory.OnActionListener() {
                @Override
                public void onSuccess(String content) {
                    try {
                        // A JSONException is only printed: this dialog stays open and no result
                        // dialog is shown.
                        JSONObject obj=new JSONObject(content);
                        // optString gives an empty string when "email" is missing, and
                        // FindpassResultDialog then keeps its layout text.
                        String email=obj.optString("email");
                        FindpassResultDialog fr=new FindpassResultDialog(mContext,intent);
                        fr.setListener(listener);
                        fr.setEmail(email);
                        fr.show();
                        dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reports only the first rule that fails. An empty entry gets a toast and never reaches the
     * AppUtil.isLetter(user,4) check. A failed isLetter check shows an error dialog instead. Only
     * a true result lets submit send the request.
     */
    public boolean check(String user){
        boolean isSuss=true;
        if(TextUtils.isEmpty(user)){
            MyToast.show(mContext,AppUtil.getString(mContext,R.string.msg_user_null));
            isSuss=false;
            TALogger.w(TAG,"账号为空");
        }else if(!AppUtil.isLetter(user,4)){
            TALogger.w(TAG,user+"---账号不合法");
            AppUtil.showDialog(mContext,AppUtil.getString(mContext,R.string.msg_user_invalid));
            isSuss=false;
        }
        return isSuss;
    }

    /**
     * Runs from the link listener with the tapped URL and confirms the copy with a toast.
     */
    public void copy(String text){
        AppUtil.copy(text,mContext);
        MyToast.show(mContext,AppUtil.getString(mContext,R.string.msg_copy_info));
    }

}
