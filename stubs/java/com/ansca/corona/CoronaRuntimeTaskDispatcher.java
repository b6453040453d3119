// Stand-in for Corona's task dispatcher: not the real Corona host. send runs the task at once.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		runtime = new CoronaRuntime(luaState);
	}

	public void send(CoronaRuntimeTask task) {
		task.executeUsing(runtime);
	}
}
