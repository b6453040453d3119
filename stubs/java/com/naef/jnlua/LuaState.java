// Stand-in for JNLua's LuaState: not the real JNLua. A real Lua state on LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/** The stack of the running call: a Java function sees its arguments at 1..n. */
public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	/** Compiles the chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments on top; pushes nresults results (all for -1). */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--)
			args[i] = stack.remove(stack.size() - 1);
		Varargs results = stack.remove(stack.size() - 1).invoke(LuaValue.varargsOf(args));
		int n = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= n; i++)
			stack.add(results.arg(i));
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void pushString(String s) {
		stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public String checkString(int index) {
		return stack.get(index > 0 ? index - 1 : stack.size() + index).checkjstring();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++)
			stack.remove(stack.size() - 1);
	}

	/** Sets the table moduleName of the functions as a global and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable table = new LuaTable();
		for (final NamedJavaFunction function : functions) {
			table.set(function.getName(), new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					List<LuaValue> caller = stack;
					stack = new ArrayList<LuaValue>();
					try {
						for (int i = 1; i <= args.narg(); i++)
							stack.add(args.arg(i));
						int n = function.invoke(LuaState.this);
						return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
					} finally {
						stack = caller;
					}
				}
			});
		}
		globals.set(moduleName, table);
		stack.add(table);
	}
}
