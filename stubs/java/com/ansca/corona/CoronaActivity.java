// Stand-in for Corona's activity: not the real Corona host.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

/** Creates the Lua runtime and tells the runtime listeners that it loaded and started. */
public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;

	/** The host runs its Lua scripts on this runtime's state. */
	public CoronaRuntime getRuntime() {
		return runtime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime(new LuaState());
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
			listener.onLoaded(runtime);
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
			listener.onStarted(runtime);
	}
}
