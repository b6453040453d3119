/*
 * A button that drops any click arriving within two seconds of the last accepted one, by vetoing
 * performClick before listeners run.
 */
package com.normerex.slq.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ClickButton extends Button{
	private long lastClickTime;
	
	public ClickButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickButton(Context context) {
		super(context);
	}
	
	@Override
	public boolean performClick() {
		return isFastDoubleClick() ? false : super.performClick();
	}
	
	private boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// Only accepted clicks update lastClickTime, so the window counts from the last accepted
		// one: accepted at 10000 ms, 11500 is dropped, 12100 passes.
		if (0 < timeD && timeD < 2000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
