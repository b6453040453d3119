// Stand-in for JNLua's NamedJavaFunction: not the real JNLua.
package com.naef.jnlua;

public interface NamedJavaFunction {
	String getName();

	/** Called with the arguments at 1..n; returns how many values it pushed as results. */
	int invoke(LuaState L);
}
