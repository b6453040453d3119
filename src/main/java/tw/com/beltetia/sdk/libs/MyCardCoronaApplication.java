package tw.com.beltetia.sdk.libs;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import tw.com.beltetia.paymentsdk.corona.MyCardSDKGetPayResult;
import tw.com.beltetia.paymentsdk.corona.MyCardSDKPayFunction;

/**
 * The application of a Corona game that takes MyCard payments. When the runtime loads, Lua gets the
 * table mycardsdk: mycardsdk:MyCardSDKPayFunction(["Beta",] isTest, authCode) and
 * mycardsdk.MyCardSDKGetPayResult(authCode).
 */
public class MyCardCoronaApplication extends PSDKApplication {
	/** The Lua state of the last payment's script, set by corona.MyCardSDK. */
	public static LuaState luastate;

	@Override
	public void onCreate() {
		super.onCreate();
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.register("mycardsdk", new NamedJavaFunction[] { new MyCardSDKPayFunction(), new MyCardSDKGetPayResult() });
				L.pop(1);
			}

			public void onStarted(CoronaRuntime runtime) {}
			public void onSuspended(CoronaRuntime runtime) {}
			public void onResumed(CoronaRuntime runtime) {}
			public void onExiting(CoronaRuntime runtime) {}
		});
	}
}
