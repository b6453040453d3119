package tw.com.beltetia.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import tw.com.beltetia.paymentsdk.unity.PSDKActivity;

/** MyCard payments for Android apps: the result comes to the activity's onActivityResult, request code 9999. */
public class MyCardSDK {
	private final Activity activity;

	public MyCardSDK(Activity activity) {
		this.activity = activity;
	}

	public void StartPayActivityForResult(boolean sandBoxMode, String authCode) {
		Intent intent = new Intent(activity, PSDKActivity.class);
		intent.putExtra("AuthCode", authCode);
		intent.putExtra("isTest", sandBoxMode);
		activity.startActivityForResult(intent, 9999);
	}
}
