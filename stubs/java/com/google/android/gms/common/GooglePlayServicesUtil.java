// Stand-in for Play services' GooglePlayServicesUtil: not the real Play services; this stand-in is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
