/*
 * Runs a list of InitTerm steps one at a time on the looper of the constructing thread. runNext
 * posts the next step; the step calls complete() to send message 1, and handleMessage turns that
 * into runNext. InitTerm.reportError sends message 2, carrying a title and text, to the error
 * reporter.
 */
package com.lanrinex.sg2d.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class SG2DAppIniter extends Handler {

	private ArrayList<InitTerm> mInitList;
	private int mRunIndex;
	private SG2DErrorReporter mErrorReporter;
	
	public SG2DAppIniter(SG2DErrorReporter errReporter) {
		// Binds to the calling thread's looper, so posts and messages run on that thread.
		super(Looper.myLooper());
		mErrorReporter = errReporter;
		mInitList = new ArrayList<SG2DAppIniter.InitTerm>();
	}
	
	public boolean completed() {
		return mRunIndex >= mInitList.size();
	}
	
	public void addInitializer(InitTerm term) {
		mInitList.add(term);
		term.mIniter = this;
	}
	
	public void runNext() {
		if (mRunIndex < mInitList.size()) {
			final InitTerm term = mInitList.get(mRunIndex);
			// The index advances before the step runs, so completed() turns true once the last
			// step is posted, not when it finishes.
			mRunIndex++;
			// The term runs later from the looper, so what it throws is reported there.
			post(new Runnable() {
				public void run() {
					try {
						term.run();
					} catch (Throwable throwable) {
						mErrorReporter.reportError("AppIniter", throwable.getMessage());
					}
				}
			});
		}
	}
	
	@Override
    public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			runNext();
			break;
		case 2:
			String[] forSetView = (String[])msg.obj;
			mErrorReporter.reportError(forSetView[0], forSetView[1]);
			break;
		}
	}
	
	public static abstract class InitTerm implements Runnable {
		
		/**
		 * Set by addInitializer; complete() needs it, so a term must be added before it runs.
		 */
		private SG2DAppIniter mIniter;

		public void complete() {
			mIniter.sendEmptyMessage(1);
		}
		
		public void reportError(String title, String msg) {
			String[] forSetView = new String[] {title, msg};
			Message msgSend = Message.obtain();
			msgSend.what = 2;
			msgSend.obj = forSetView;
			if (mIniter != null) {
				mIniter.sendMessage(msgSend);
			}
		}
		
	}
	
}
