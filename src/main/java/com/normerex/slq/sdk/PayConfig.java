/*
 * Public static payment settings shared process-wide; the strings start empty and both short codes
 * start at 360.
 */
package com.normerex.slq.sdk;

public class PayConfig {
	public static String payPlatforms = "";
	public static String payMolCountry = "";
	public static String payCodaCurrency = "";
	public static short payCodaCountryCode = 360;
	public static short payCodaCurrencyCode = 360;
}
