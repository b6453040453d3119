// Stand-in for Play services' GooglePlayServicesUtil: not the real Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		throw new UnsupportedOperationException("issue 4");
	}
}
