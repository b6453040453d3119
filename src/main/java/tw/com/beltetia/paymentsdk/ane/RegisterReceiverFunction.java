/*
 * An AIR extension function that registers a new MyReceiver on the extension's activity for
 * MYARECEIVER_ACTION and returns null to the caller.
 */
package tw.com.beltetia.paymentsdk.ane;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class RegisterReceiverFunction implements FREFunction{
	public static final String MYARECEIVER_ACTION="tw.com.beltetia.paymentsdk.ane.myreceiver";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		MyReceiver myreceiver = new MyReceiver(context);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			context.getActivity().registerReceiver(myreceiver, new IntentFilter(MYARECEIVER_ACTION),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.getActivity().registerReceiver(myreceiver, new IntentFilter(MYARECEIVER_ACTION));
		}
		
		return null;
	}
}
