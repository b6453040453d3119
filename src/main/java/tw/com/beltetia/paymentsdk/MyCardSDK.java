package tw.com.beltetia.paymentsdk;

import android.app.Activity;

public class MyCardSDK {
	public MyCardSDK(Activity activity) {
		throw new UnsupportedOperationException("issue 7");
	}

	public void StartPayActivityForResult(boolean sandBoxMode, String authCode) {
		throw new UnsupportedOperationException("issue 7");
	}
}
