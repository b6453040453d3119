// Stand-in for Play services' AdvertisingIdClient: not the real Play services; the id is made once and kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		// The id is kept in this app's own preferences, unlike Play services' device-wide
		// advertising id, so each app gets its own.
		SharedPreferences prefs = context.getSharedPreferences("gms_ads", Context.MODE_PRIVATE);
		synchronized (AdvertisingIdClient.class) {
			if (!prefs.contains("id"))
				prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
		}
		return new Info(prefs.getString("id", null));
	}

	public static class Info {
		private final String id;

		public Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
