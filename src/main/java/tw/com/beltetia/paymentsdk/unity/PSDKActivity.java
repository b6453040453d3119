package tw.com.beltetia.paymentsdk.unity;

import android.content.Intent;

import tw.com.beltetia.sdk.libs.PSDKApplication;

/** The payment screen of the Unity and Android flavours: the AIR one's flow, whose result goes back with setResult. */
public class PSDKActivity extends tw.com.beltetia.paymentsdk.ane.PSDKActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((PSDKApplication) getApplication()).endPayment();
		if (requestCode == 9999) {
			setResult(resultCode, data);
			finish();
		}
	}
}
