/*
 * Lua-callable function that starts a payment through the Corona MyCardSDK and returns no values
 * to Lua.
 */
package tw.com.beltetia.paymentsdk.corona;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class MyCardSDKPayFunction implements NamedJavaFunction {

	@Override
	public String getName() {
		return "MyCardSDKPayFunction";
	}

	@Override
	public int invoke(LuaState L) {

		MyCardSDK mycardsdk = null;
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        try {
            System.out.println("value[2] = " + L.checkString(2));
            System.out.println("value[3] = " + L.checkString(3));

            // When argument 2 is "Beta", every later argument shifts by one. Argument 3 is then
            // the test flag, argument 4 is the auth code, and "Beta" becomes the Other extra.
            // Otherwise argument 2 is the flag and argument 3 the auth code.
            if (L.checkString(2).equals("Beta")) {
            	mycardsdk = new MyCardSDK(activity, L, L.checkString(2));
            	mycardsdk.startPayment(Boolean.valueOf(L.checkString(3)), L.checkString(4));
            } else {
        		mycardsdk = new MyCardSDK(activity, L);
        		mycardsdk.startPayment(Boolean.valueOf(L.checkString(2)), L.checkString(3));
        	}
			
		} catch (Exception e) {
			// A missing or non-string argument throws here and is only printed, so Lua sees no
			// error and no payment starts.
			e.printStackTrace();
		}

		return 0;
	}
}
