// Stand-in for Play services' GoogleAuthUtil: not the real Play services.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new UnsupportedOperationException("issue 4");
	}

	public static void invalidateToken(Context context, String token) {
		throw new UnsupportedOperationException("issue 4");
	}
}
