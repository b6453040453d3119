package com.normerex.slq.sdk;

import android.app.Activity;
import android.os.Bundle;

public class CodapayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 5");
	}
}
