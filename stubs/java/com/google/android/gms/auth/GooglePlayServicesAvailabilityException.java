// Stand-in for Play services' GooglePlayServicesAvailabilityException: not the real Play services.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
}
