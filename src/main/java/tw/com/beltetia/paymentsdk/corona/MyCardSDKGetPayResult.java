/*
 * Lua-callable function that looks up a stored payment result by the string in argument 1 and
 * pushes it back, returning one value to Lua. A new PayResultHelper is opened for each call and
 * closed after the lookup.
 */
package tw.com.beltetia.paymentsdk.corona;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import tw.com.beltetia.paymentsdk.baseLib.PayResultHelper;

public class MyCardSDKGetPayResult implements NamedJavaFunction {
    
    private PayResultHelper payResultHelper;

    @Override
    public String getName() {
        return "MyCardSDKGetPayResult";
    }

    @Override
    public int invoke(LuaState L) {

        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        System.out.println("value[1] = " + L.checkString(1));

        payResultHelper = new PayResultHelper(activity);
        L.pushString(payResultHelper.getPayResult(L.checkString(1)));
        payResultHelper.close();

        return 1;
    }
}
