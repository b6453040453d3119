// Stand-in for Play services' AdvertisingIdClient: not the real Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new UnsupportedOperationException("issue 4");
	}

	public static class Info {
		public String getId() {
			throw new UnsupportedOperationException("issue 4");
		}
	}
}
