// Stand-in for AIR's FREContext: not the real AIR runtime.
package com.adobe.fre;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host sets activity to its own; dispatched status events are recorded as "code:level". */
public abstract class FREContext {
	public Activity activity;
	public final List<String> events = new CopyOnWriteArrayList<String>();

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		events.add(code + ":" + level);
		System.out.println("[air] status event " + code + ": " + level);
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();
}
