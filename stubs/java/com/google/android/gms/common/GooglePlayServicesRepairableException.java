// Stand-in for Play services' GooglePlayServicesRepairableException: not the real Play services.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
