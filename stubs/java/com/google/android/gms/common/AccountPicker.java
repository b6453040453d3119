// Stand-in for Play services' AccountPicker: not the real Play services.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
	/** The chooser's answer is RESULT_OK with the picked name in AccountManager.KEY_ACCOUNT_NAME. */
	public static Intent newChooseAccountIntent(Account selected, ArrayList<Account> allowable, String[] accountTypes,
			boolean alwaysPrompt, String description, String authTokenType, String[] features, Bundle options) {
		return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT").putExtra("allowableAccountTypes", accountTypes);
	}
}
