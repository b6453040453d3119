/*
 * Gives the AIR runtime the two functions this extension exposes by name. StartPayment copies its
 * arguments into extras of an intent and opens the payment screen. Any failure while reading the
 * arguments or starting the screen is printed and swallowed, and the function always returns null
 * to its caller.
 */
package tw.com.beltetia.paymentsdk.ane;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's functions: RegisterReceiverFunction, and StartPayment(authCode, isTest, other,
 * param...), whose outcome comes back as a status event.
 */
public class MyCardContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("RegisterReceiverFunction", new RegisterReceiverFunction());
		functions.put("StartPayment", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					Intent intent = new Intent(context.getActivity(), PSDKActivity.class);
					intent.putExtra("AuthCode", args[0].getAsString());
					intent.putExtra("isTest", args[1].getAsBool());
					intent.putExtra("Other", args[2].getAsString());
					// Count tells the payment screen how many ParamN extras follow. With five
					// arguments it is 2, giving Param0 and Param1.
					intent.putExtra("Count", args.length - 3);
					for (int i = 3; i < args.length; i++)
						intent.putExtra("Param" + (i - 3), args[i].getAsString());
					context.getActivity().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		return functions;
	}

	@Override
	public void dispose() {
	}
}
