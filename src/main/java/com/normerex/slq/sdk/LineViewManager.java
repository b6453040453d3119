package com.normerex.slq.sdk;

import android.app.Activity;
import android.view.View;

public class LineViewManager {
	public LineViewManager(Activity context) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void show(View.OnClickListener listener) {
		throw new UnsupportedOperationException("issue 6");
	}
}
