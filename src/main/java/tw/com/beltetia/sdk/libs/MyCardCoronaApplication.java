package tw.com.beltetia.sdk.libs;

import com.naef.jnlua.LuaState;

/** The application of a Corona game that takes MyCard payments. */
public class MyCardCoronaApplication extends PSDKApplication {
	/** The Lua state of the last payment's script, set by corona.MyCardSDK. */
	public static LuaState luastate;
}
