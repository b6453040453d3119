/*
 * Shows a password-change dialog that reads the old and new passwords, fetches the saved access
 * token from preferences and, if check passes, passes all three to action.modifyPass.
 */
package com.normerex.slq.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.utils.MyToast;
import com.ta.annotation.TAInjectView;
import com.ta.util.TALogger;
import com.ta.util.config.TAIConfig;
import com.ta.util.config.TAPreferenceConfig;

import tw.com.beltetia.mycardsdk.R;

public class ModifyDialog extends BaseDialog {

    static final String TAG = "ModifyDialog";
    @TAInjectView(name="et_code")
    EditText et_code;
    @TAInjectView(name="et_pass")
    EditText et_pass;
    /**
     * The button is bound by the view name btn_register but runs modify.
     */
    @TAInjectView(click="modify",name="btn_register")
    Button btn_modify;

    public ModifyDialog(Context context, Intent intent) {
        super(context, intent);
    }

    public ModifyDialog(Context context) {
        super(context);
    }

    @Override
    public int onLayoutResId() {
        return R.layout.dialog_modify;
    }

    @Override
    public void onAfterOnCreate() {

    }

    public void modify(View view) {
        String oldPass = et_code.getText().toString();
        String newPass = et_pass.getText().toString();

        // The token is reloaded on every tap; when none is saved it is an empty string and is
        // still sent if check passes.
        TAIConfig config = TAPreferenceConfig.getPreferenceConfig(getContext());
        config.loadConfig();
        String access_token = config.getString("access_token","");

        if (check(oldPass, newPass)) {
            action.modifyPass(access_token, oldPass, newPass);
        }
    }

    /**
     * Checks stop at the first failure: an empty old or new password shows a toast, and a new
     * password rejected by AppUtil.isPassword shows a dialog.
     */
    public boolean check(String oldPass, String newPass) {
        boolean r = true;
        if (TextUtils.isEmpty(oldPass)) {
            MyToast.show(mContext,AppUtil.getString(mContext,R.string.msg_oldpass_hint));
            TALogger.i(TAG, "旧密码为空");
            r = false;
        } else if (TextUtils.isEmpty(newPass)) {
            MyToast.show(mContext,AppUtil.getString(mContext,R.string.msg_newpass_hint));
            TALogger.i(TAG, "密码为空");
            r = false;
        } else if (!AppUtil.isPassword(newPass)) {
            TALogger.i(TAG, "---密码不合法");
            AppUtil.showDialog(mContext,AppUtil.getString(mContext,R.string.msg_pass_invalid));
            r = false;
        }

        return r;
    }

}
