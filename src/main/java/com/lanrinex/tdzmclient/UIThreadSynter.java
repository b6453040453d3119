/*
 * Runs a Runnable on the activity's UI thread and blocks the caller, polling every 10 ms, until it
 * finishes; the volatile flag set in finally also releases the caller when the task throws.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.os.SystemClock;

public class UIThreadSynter {
	
	public UIThreadSynter(Activity activity)
	{
		mActivity = activity;
	}
	
	public void run(final Runnable runable) {
		final SyncRunSignal signal = new SyncRunSignal();
		mActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				try {
					runable.run();
				} finally {
					signal.isSet = true;
				}
			}
		});
		
		while (signal.isSet == false) {
			SystemClock.sleep(10);
		}
	}
	
	private class SyncRunSignal {
		public volatile boolean isSet = false;
	}
	
	private Activity mActivity;
}
