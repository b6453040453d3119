// Stand-in for Corona's runtime task: not the real Corona host.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
