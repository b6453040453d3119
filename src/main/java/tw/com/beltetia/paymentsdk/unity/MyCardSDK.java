/*
 * Unity-facing activity that exposes static entry points for starting a payment and showing a
 * dialog, and forwards results to a Unity GameObject. The instance registers itself in a static
 * field in onCreate, and the static methods launch PSDKActivity from it. Settings from
 * SetIsTestServer and SetOtherSetting persist in statics and apply to later payments. Results
 * arrive through onActivityResult or through MyCardSDKActivityResult. Both send PayCompleted with
 * the raw result, or PayCancel, to the GameObject named in the last StartPayment call.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;

public class MyCardSDK extends UnityPlayerActivity {

	private static boolean isTestServer = true;
	/**
	 * Replaced on each runPayment; every result message goes to this name.
	 */
	private static String gameObjectName = null;

	private static String otherSetting = "NULL";

	/**
	 * Set in onCreate, so the static methods that use it need an instance created first.
	 */
	static Activity activity;

	public static void StartPayment(String gameObject, String AuthCode) {

		runPayment(gameObject, AuthCode);
	}

	public static void StartPayment(String gameObject, String AuthCode, String param) {

		runPayment(gameObject, AuthCode, param);

	}

	public static void SetIsTestServer(String strBoolean) {

		// Only "true" in any letter case gives true; any other text, or null, gives false.
		isTestServer = Boolean.valueOf(strBoolean);
	}

	public static void SetOtherSetting(String setting) {

		otherSetting = setting;
	}

	/**
	 * The dialog is built and shown on the registered activity's UI thread, and its OK button only
	 * dismisses it.
	 */
	public static void ShowDialog(final String title, final String content) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(content);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				alertDialog.show();
			}
		});
	}

	/**
	 * strArray holds the GameObject name, the auth code and, optionally, a JSON array of objects
	 * whose Param fields become the numbered extras.
	 */
	private static void runPayment(String... strArray) {

		gameObjectName = strArray[0];

		StringBuilder sb = new StringBuilder();
		sb.append("MyCardSDK GameObject：").append(strArray[0]);

		Intent intent = new Intent();
		intent.setClass(MyCardSDK.activity, PSDKActivity.class);

		if (strArray.length != 0) {
			intent.putExtra("AuthCode", strArray[1]);
			intent.putExtra("isTest", isTestServer);
			intent.putExtra("Other", otherSetting);

			if (strArray.length > 2) {

				try {
					// For example, [{"Param":"a"},{"Param":"b"}] gives Count 2, Param0 "a" and
					// Param1 "b". If the text does not parse, Count is never set, so PSDKActivity
					// forwards no parameters, but the payment still launches.
					JSONArray jArray = new JSONArray(strArray[2]);

					intent.putExtra("Count", jArray.length());
					for (int i = 0; i < jArray.length(); i++) {
						intent.putExtra("Param" + i, jArray.getJSONObject(i).optString("Param"));
					}

				} catch (Exception e) {

					sb = new StringBuilder();
					sb.append("MyCardSDK StartPayment: ").append(e.getMessage().toString());
				}
			}

			// Started from the registered activity, so the result returns to its onActivityResult.
			activity.startActivityForResult(intent, 9999);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		StringBuilder result = new StringBuilder();
		result.append("requestCode = ").append(requestCode);

		result = new StringBuilder();
		result.append("resultCode = ").append(resultCode);

		if (requestCode == 9999) {

			if (resultCode == RESULT_OK) {

				result = new StringBuilder();
				result.append("PaySdkResult = ").append(data.getStringExtra("PaySdkResult"));

				// The raw PaySdkResult text is passed through unparsed and unstored.
				UnityPlayer.UnitySendMessage(gameObjectName, "PayCompleted", data.getStringExtra("PaySdkResult"));

			} else {

				// Any result other than RESULT_OK is reported as a cancel with a fixed message.
				UnityPlayer.UnitySendMessage(gameObjectName, "PayCancel", "Pay Cancel");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		MyCardSDK.activity = this;
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Static copy of the same result routing, callable with a result received elsewhere. It
	 * depends on gameObjectName having been set by an earlier StartPayment.
	 */
	public static void MyCardSDKActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == 9999) {

			if (resultCode == RESULT_OK) {

				UnityPlayer.UnitySendMessage(gameObjectName, "PayCompleted", data.getStringExtra("PaySdkResult"));

			} else {

				UnityPlayer.UnitySendMessage(gameObjectName, "PayCancel", "Pay Cancel");
			}
		}
	}
}
