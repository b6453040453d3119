// Stand-in for Play services' GooglePlayServicesNotAvailableException: not the real Play services.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
