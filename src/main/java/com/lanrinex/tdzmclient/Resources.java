/*
 * Exposes the launcher icon drawable id as a static field.
 */
package com.lanrinex.tdzmclient;

public class Resources {
	public static int DefaultIcon = R.drawable.icon48;
}
