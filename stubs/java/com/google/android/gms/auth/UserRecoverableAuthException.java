// Stand-in for Play services' UserRecoverableAuthException: not the real Play services.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	public Intent getIntent() {
		throw new UnsupportedOperationException("issue 4");
	}
}
