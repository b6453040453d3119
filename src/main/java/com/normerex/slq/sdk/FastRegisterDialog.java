/*
 * A two-field sign-up dialog. BaseDialog binds the annotated fields by id name when the dialog is
 * created, and a click on btn_register calls register by reflection. register validates the input
 * with check and only then hands the name and password to the HttpActionFactory made in
 * setListener.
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

import tw.com.beltetia.mycardsdk.R;

/**
 * Registration form opened from RegisterContractDialog; a valid name and password are sent to
 * action.register, whose success reports 2000.
 */
public class FastRegisterDialog extends BaseDialog {
	/**
	 * Each name must match an id in R.id, or creating the dialog throws.
	 */
	@TAInjectView(name = "et_user")
	EditText et_user;
	@TAInjectView(name = "et_pass")
	EditText et_pass;
	/**
	 * click must name a public method of this class taking a View, so renaming register breaks the
	 * button.
	 */
	@TAInjectView(click = "register", name = "btn_register")
	Button btn_register;

	public FastRegisterDialog(Context context, Intent intent) {
		super(context, intent);
	}

	public FastRegisterDialog(Context context) {
		super(context);
	}

	@Override
	public int onLayoutResId() {
		return R.layout.dialog_fastregister;
	}

	@Override
	public void onAfterOnCreate() {
	}

	public void register(View view) {
		String user = et_user.getText().toString();
		String pass = et_pass.getText().toString();
		if (check(user, pass)) {
			// action exists only after setListener, so the listener must be set before the button
			// is pressed.
			action.register(user, pass);
		}
	}

	/**
	 * Checks run in order and stop at the first failure: an empty field gets a toast and an
	 * invalid one a dialog; e.g. an empty name with an empty password reports only the name.
	 */
	public boolean check(String user, String pass) {
		if (TextUtils.isEmpty(user)) {
			MyToast.show(mContext, AppUtil.getString(mContext, R.string.msg_user_null));
		} else if (!AppUtil.isLetter(user, 4)) {
			AppUtil.showDialog(mContext, AppUtil.getString(mContext, R.string.msg_user_invalid));
		} else if (TextUtils.isEmpty(pass)) {
			MyToast.show(mContext, AppUtil.getString(mContext, R.string.msg_pass_null));
		} else if (!AppUtil.isPassword(pass)) {
			AppUtil.showDialog(mContext, AppUtil.getString(mContext, R.string.msg_pass_invalid));
		} else {
			return true;
		}
		return false;
	}
}
