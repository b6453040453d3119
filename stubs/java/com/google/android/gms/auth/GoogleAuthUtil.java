// Stand-in for Play services' GoogleAuthUtil: not the real Play services. It issues one token per account at a time.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleAuthUtil {
	/** The tokens handed out and not invalidated, with their account. */
	public static final Map<String, String> issued = new ConcurrentHashMap<String, String>();

	public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		if (accountName == null)
			throw new GoogleAuthException("no account");
		for (Map.Entry<String, String> e : issued.entrySet())
			if (e.getValue().equals(accountName))
				return e.getKey();
		String token = "ya29." + UUID.randomUUID();
		issued.put(token, accountName);
		return token;
	}

	public static void invalidateToken(Context context, String token) {
		issued.remove(token);
	}
}
