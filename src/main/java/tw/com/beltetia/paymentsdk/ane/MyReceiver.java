/*
 * Forwards payment-result broadcasts to the AIR runtime as status events, using the event key
 * carried in each intent.
 */
package tw.com.beltetia.paymentsdk.ane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;

public class MyReceiver extends BroadcastReceiver {
	private FREContext freContext;
	private String eventKey="MyCardSDK_Payment_DataReceive";

	public MyReceiver(FREContext context){
		freContext = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String data = intent.getExtras().getString("data");
		eventKey = intent.getExtras().getString("data_receive_eventkey");
		
		// Cancel broadcasts carry no data extra, so an empty string is sent instead.
		if (eventKey.equals(AneEventInfo.Event_Payment_Canceled)) {
			freContext.dispatchStatusEventAsync(eventKey, "");
		}else{
			freContext.dispatchStatusEventAsync(eventKey, data);
		}
	}

}
